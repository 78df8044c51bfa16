/*
 * Runs a firmware update on the device held by BluetoothRegulator through the Nordic DFU library,
 * picking the firmware package by device model. The library's progress callbacks drive an
 * indeterminate-then-determinate progress bar and a status line that fades to new text at set
 * percentages; the callback is registered in onResume and removed in onPause. On completion the
 * connection is cycled and the screen finishes with RESULT_OK after a delay, and on error it shows
 * a toast and finishes with RESULT_CANCELED. Leaving with back needs a second press within a time
 * window.
 */
package com.velrazo.croberts.mantis.activities;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrazo.croberts.mantis.DFUService;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.BleDevice;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.util.DisplayUtil;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/** Runs a firmware (DFU) update on the connected device and shows its progress */
public class DFUActivity
        extends BaseActivity {
    /**
     * Back-press window: the first press arms it, confirmation follows 1 s later, and both flags
     * clear 6 s after the first press. Presses at 0 s and 0.5 s stay, a press at 2 s leaves, and a
     * press at 7 s arms again.
     */
    private boolean backPressArmed = false;
    private Handler handler = new Handler();
    private TextView subtitleView;
    private boolean backPressConfirmed = false;
    private ProgressBar progressBar;
    /**
     * Counts onEnablingDfuMode calls; it is 0 only before the first call.
     */
    private int retryCount = 0;

    private final DfuProgressListener dfuCallback = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.i("jdoe", "DFU: CONNECTING");
            // Indeterminate until the first progress percentage arrives.
            progressBar.setIndeterminate(true);
        }
        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Log.i("jdoe", "DFU Enabling DFU");

            //on a repeated enable-DFU callback, reconnect to the device
            if(retryCount > 0) {
                BluetoothRegulator bleManager = BluetoothRegulator.getInstance();
                // The device is captured before disconnecting so the delayed reconnect targets the
                // same one.
                final BluetoothDevice device = bleManager.device;
                bleManager.disconnect();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothRegulator.getInstance().connect(device);
                    }
                }, 500);

                retryCount = 0;
            }
            retryCount++;
        }
        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.i("jdoe", "DFU Firmware Validating");
        }
        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.i("jdoe", "DFU Device Disconnecting");
        }
        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.i("jdoe", "DFU Error: " + message);
            // The user is told, and the screen leaves as a cancelled update does.
            DisplayUtil.showToast("Update failed: " + message);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        @Override
        public void onDfuCompleted(String deviceAddress) {
            super.onDfuCompleted(deviceAddress);
            Log.i("jdoe", "DFU COMPLETED!!!");

            // Disconnects, waits 5000 ms, reconnects, and only then reports success.
            final BluetoothRegulator bleManager = BluetoothRegulator.getInstance();
            bleManager.disconnect();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bleManager.connect(bleManager.device);
                    finishWithSuccess();
                }
            }, 5000);
        }
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // Status text changes only on these exact percentages; if a value such as 16 never
            // arrives, that message is not shown.
            progressBar.setIndeterminate(false);
            progressBar.setProgress(percent);

            //update subtitle text
            if(percent == 1) {
                showStatusText(R.string.dfu_update_2);
            }
            if(percent == 16) {
                showStatusText(R.string.dfu_update_3);
            }
            if(percent == 32) {
                showStatusText(R.string.dfu_update_4);
            }
            if(percent == 48) {
                showStatusText(R.string.dfu_update_5);
            }
            if(percent == 55) {
                showStatusText(R.string.dfu_update_6);
            }
            if(percent == 70) {
                showStatusText(R.string.dfu_update_7);
            }
            if(percent == 85) {
                showStatusText(R.string.dfu_update_8);
            }
            if(percent == 99) {
                showStatusText(R.string.dfu_update_9);
            }
        }
        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Log.i("jdoe", "DFU: Starting");
            progressBar.setIndeterminate(true);
        }
    };
    private void finishWithSuccess() {
        // Does nothing when the screen is already closing, for example after an error or a
        // confirmed back press.
        if(isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
    private void showStatusText(int id) {
        // Fades out over 500 ms, swaps the text when the fade-out ends, then fades in over 500 ms,
        // so one change takes about 1 s.
        final String text = getString(id);
        AlphaAnimation fadeOut = new AlphaAnimation(1f,0f);
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                subtitleView.setText(text);
                AlphaAnimation fadeIn = new AlphaAnimation(0f,1f);
                fadeIn.setDuration(500);
                subtitleView.startAnimation(fadeIn);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        subtitleView.startAnimation(fadeOut);
    }

    @Override
    public void onBackPressed() {
        if(!backPressArmed) {
            DisplayUtil.showToast("Press back button again to leave update");
            backPressArmed = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressConfirmed = true;
                }
            }, 1000);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressArmed = false;
                    backPressConfirmed = false;
                }
            }, 6000);
        }

        // The first press only arms the window, so it never reaches this branch before the 1 s
        // confirmation.
        if(backPressConfirmed) {
            setResult(Activity.RESULT_CANCELED);
            handler.removeCallbacks(null);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_dfu);

        subtitleView = findViewById(R.id.subtitle_field);

        progressBar = findViewById(R.id.progress_bar);
        // Keeps the screen on while this view is shown during the update.
        progressBar.setKeepScreenOn(true);

        //start the firmware update
        final BluetoothDevice device = BluetoothRegulator.getInstance().device;
        // The update targets the device by address and keeps its bond.
        DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress());
        starter.setDeviceName(device.getName());
        starter.setKeepBond(true);
        // The library's notification channel is only created on API 26 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            DfuServiceInitiator.createDfuNotificationChannel(this);
        // X10 devices get their own package; every other device gets the X3 package.
        if(BleDevice.getInstance().isX10())
            starter.setZip(R.raw.x10_dfu_package);
        else
            starter.setZip(R.raw.x3_dfu_package);
        starter.start(this, DFUService.class);

        //disconnect, then reconnect shortly after
        BluetoothRegulator bleManager = BluetoothRegulator.getInstance();
        // Right after the service starts, the link is dropped and reopened to the same device 300
        // ms later.
        bleManager.disconnect();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothRegulator.getInstance().connect(device);
            }
        }, 300);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Progress events that arrive while paused are not shown; registration resumes in
        // onResume.
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        DfuServiceListenerHelper.registerProgressListener(this, dfuCallback);
    }
}
