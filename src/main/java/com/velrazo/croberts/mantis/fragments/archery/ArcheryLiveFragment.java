/*
 * Draws the live trace from sensor readings and flags whether the sensor's mount angles are within
 * the limits set by MountHelperDialog. On resume the fragment joins DataController's listeners and
 * takes EventLogger's single live-listener slot. Every reading updates smoothed pitch and roll.
 * These go to the trace view, or to the cant dialog's view while that dialog is open. Every fourth
 * reading adds a trace point and refreshes the help button and the drawing on the main thread. The
 * cant dialog stores an adjustment in ArcherySettings, which becomes the trace view's rollAngle
 * when the dialog closes or the fragment resumes.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.Calibrator;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryCantView;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryLiveView;
import com.velrazo.croberts.mantis.heatmap.EventLogger;
import com.velrazo.croberts.mantis.heatmap.HolsterPoint;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.archerytrace.ArcherySettings;
import com.velrazo.croberts.mantis.archerytrace.ArrowPoint;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Smoother;

/**
 * Shows the live trace and the mount orientation of the sensor.
 * A double tap on the trace opens the cant adjustment dialog.
 */
public class ArcheryLiveFragment extends Fragment implements EventLogger.LiveListener, DataController.DataListener {
    /**
     * Thins the trace to every fourth reading, and resets to 0 after 400 so it stays small.
     */
    private int frameCount = 0;
    private ArcheryLiveView traceView;
    /**
     * Time of the first tap of a possible double tap.
     */
    private long lastTouchTime;
    /**
     * Set by a first tap and cleared when the double tap fires.
     */
    private boolean touchArmed = false;
    /**
     * Non-null only while the cant dialog is open; it decides which view receives the smoothed
     * angles.
     */
    private ArcheryCantView cantView = null;
    /**
     * Pitch is smoothed as a trend over reading timestamps, while roll is a plain average of
     * samples.
     */
    private Smoother pitchAverage = new Smoother();
    private Smoother rollAverage = new Smoother();
    private ImageView mountHelpButton;

    /**
     * A zero adjustment shows "No Adjustments"; any other value is formatted with
     * DisplayUtil.decimalFormat.
     */
    private void showAdjustment(TextView label) {
        double adjust = ArcherySettings.getInstance().getCantAdjust();

        if(adjust != 0) {
            label.setText("Adjusted " + DisplayUtil.decimalFormat.format(adjust));
        } else {
            label.setText("No Adjustments");
        }
    }

    private void showAdjustDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        View calibrateView = inflater.inflate(R.layout.view_adjust_cant, null);
        AlertDialog dialog = builder.setView(calibrateView).show();

        cantView = calibrateView.findViewById(R.id.view_cant);
        TextView label = calibrateView.findViewById(R.id.label_adjust);

        calibrateView.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving needs a calibrated sensor. It stores the opposite of the current averaged
                // cant so that the present tilt becomes the zero point; for example, a cant of 3.0
                // is saved as -3.0.
                if(Calibrator.getInstance().isCalibrated()) {
                    ArcherySettings.getInstance().setCantAdjust(-cantView.cant);
                    cantView.cantOffset = -cantView.cant;
                    showAdjustment(label);
                }
            }
        });

        calibrateView.findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset clears both the stored adjustment and the dialog's offset.
                ArcherySettings.getInstance().setCantAdjust(0);
                cantView.cantOffset = 0;
                showAdjustment(label);
            }
        });

        calibrateView.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing cantView sends the readings back to the trace view.
                cantView = null;

                if(traceView != null) {
                    // The trace picks up the saved adjustment only here and in onResume.
                    traceView.rollAngle = (float) ArcherySettings.getInstance().getCantAdjust();
                }

                dialog.dismiss();
            }
        });
        // Back or a touch outside closes the dialog as Done does, so the trace follows again.
        dialog.setOnCancelListener(d -> calibrateView.findViewById(R.id.button_done).performClick());

        // Render
        cantView.cantOffset = ArcherySettings.getInstance().getCantAdjust();
        // Label text follows the stored value, not the unsaved cant.
        showAdjustment(label);
    }

    private void showMountHelper() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Any helper that is already showing is removed in the same transaction, so only one is
        // open at a time.
        Fragment prev = getChildFragmentManager().findFragmentByTag("mount_helper");

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        MountHelperDialog dialog = new MountHelperDialog();
        dialog.pitch = this.traceView.pitchAngle;
        // yawAngle holds the roll average, as filled in by onSensorReading.
        dialog.yaw = this.traceView.yawAngle;
        dialog.show(ft, "mount_helper");
    }


    @Override
    public void onRecordingStarted() {
        onRefresh();
    }

    @Override
    public void onRecordingStopped() {
        onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archery_live, container, false);
        mountHelpButton = view.findViewById(R.id.button_mount_help);
        mountHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMountHelper();
            }
        });

        traceView = view.findViewById(R.id.traceView);
        traceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A first tap records the time and returns false so the trace view still gets the
                // event. A second tap within 300 ms opens the dialog and consumes it, as are all
                // events that are not a down press.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (touchArmed && System.currentTimeMillis() - lastTouchTime <= 300) { // DOUBLE TOUCH
                        touchArmed = false;
                        showAdjustDialog();
                    } else {
                        touchArmed = true;
                        lastTouchTime = System.currentTimeMillis();

                        return false;
                    }
                }

                return true;
            }
        });

        return view;
    }

    @Override
    public void onStatus(String s) {
        // Ignored
    }

    @Override
    public boolean isSensorReady() {
        // Always reports ready to EventLogger.
        return true;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onSensorReading(HolsterPoint reading, int sensorId) {
        pitchAverage.updateTrend(reading.pitch, reading.time);
        rollAverage.addSample(reading.roll);

        // While the dialog is open, its view gets the roll as cant with pitch zeroed, and the
        // trace angles stay as they were.
        if(cantView != null) {
            cantView.pitch = 0;
            cantView.cant = (float) rollAverage.getAverage();
        } else {
            traceView.pitchAngle = (float) pitchAverage.getAverage();
            traceView.yawAngle = (float) rollAverage.getAverage();
        }

        if(frameCount % 4 == 0) {
            // The point takes raw yaw and pitch, while the help-button check below uses the
            // smoothed angles.
            traceView.addShot(new ArrowPoint(reading.yaw, reading.pitch));
            Activity activity = getActivity();
            // Without an activity the UI refresh is skipped, but the counter is not advanced for
            // this reading.
            if(activity == null) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows a red cross when pitch magnitude exceeds MAX_PITCH or yaw falls
                    // outside ±MAX_YAW, and a white check otherwise.
                    if(Math.abs(traceView.pitchAngle) > MountHelperDialog.MAX_PITCH || !(traceView.yawAngle >= -MountHelperDialog.MAX_YAW && traceView.yawAngle <= MountHelperDialog.MAX_YAW)) {
                        mountHelpButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_rounded_red));
                        mountHelpButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_close_white_24dp));
                    } else {
                        mountHelpButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_rounded_white));
                        mountHelpButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_check_white_36dp));
                    }


                    // Only the visible target is redrawn.
                    if(cantView != null) {
                        cantView.invalidate();
                    } else {
                        traceView.invalidate();
                    }
                }
            });
        }

        frameCount++;
        if(frameCount > 400) frameCount = 0;
    }

    @Override
    public void onSessionUpdated(Shot shot) {}

    @Override
    public void onPause() {
        super.onPause();
        DataController.getInstance().listeners.remove(this);
        // The logger holds a single listener, so clearing it stops the readings until the next
        // resume.
        EventLogger.getInstance().listener = null;
    }

    @Override
    public void onReset() {
        onRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the stored cant in case it changed while the fragment was paused.
        if(traceView != null) {
            traceView.rollAngle = (float) ArcherySettings.getInstance().getCantAdjust();
        }

        DataController.getInstance().listeners.add(this);
        EventLogger.getInstance().listener = this;
        onRefresh();
    }
}
