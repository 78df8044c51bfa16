/*
 * Drives a sensor from scan to ready. startScan makes the fragment the scanner's listener and
 * starts a scan through BluetoothRegulator. Scan-state and device-list callbacks redraw the status
 * text and one tappable row per device, and a tap asks the regulator to connect. Once connected it
 * listens to the Calibrator, shows its progress, and passes calibration and disconnection on to
 * RecordingState. Scanner and calibrator callbacks reach the views through runOnUi, and the
 * connection listener is registered again on every resume.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.BleDevice;
import com.velrazo.croberts.mantis.ble.BleScanner;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.ble.Calibrator;
import com.velrazo.croberts.mantis.heatmap.RecordingState;

import java.util.ArrayList;

/**
 * The connect screen over the training tabs: it scans for sensors, lists those found, connects to
 * the one tapped, shows the calibration while the sensor is held still, and tells RecordingState
 * when the sensor is calibrated and ready, or gone. Its host hides it when the sensor is ready and
 * shows it again on a disconnect.
 */
public class ConnectFragment extends Fragment implements BleScanner.ScanListener, BluetoothRegulator.ConnectionListener,
        Calibrator.CalibratorListener {

    // the scanner's last state, 0 before the first scan
    public int scanState = 0;

    private TextView statusView;
    private LinearLayout deviceList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect, container, false);
        statusView = view.findViewById(R.id.status);
        deviceList = view.findViewById(R.id.device_list);
        view.findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        BluetoothRegulator.getInstance().setConnectionListener(this);
        // Scans on its own only while scanState is still 0, so once the scanner has reported a
        // state the user must press the scan button; a hidden fragment or an existing connection
        // also skips the scan.
        if (scanState == 0 && isShowing() && !BluetoothRegulator.getInstance().isConnected()) {
            startScan();
        }
    }

    public boolean isShowing() {
        return !isHidden();
    }

    public void hideStatus() {
        statusView.setText("");
        deviceList.removeAllViews();
    }

    public void startScan() {
        BleScanner scanner = BluetoothRegulator.getInstance().getScanner();
        // The scanner's adapter is set up lazily from the system BluetoothManager; the second
        // check catches a device where that still leaves no adapter, and stops before the list is
        // cleared or a scan begins.
        if (!scanner.hasAdapter()) {
            scanner.init((BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE));
        }
        if (!scanner.hasAdapter()) {
            statusView.setText(R.string.bluetooth_unavailable);
            return;
        }
        deviceList.removeAllViews();
        scanner.setScanListener(this);
        BluetoothRegulator.getInstance().startScan();
    }

    @Override
    public void onStateChanged(final int state) {
        // Stored on the callback's own thread before the UI post, so onResume sees the latest
        // state even when the post is dropped.
        scanState = state;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (state == BleScanner.State.SCANNING) {
                    statusView.setText(R.string.scanning);
                } else if (state == BleScanner.State.FINISHED) {
                    statusView.setText(R.string.connected_waiting);
                } else if (state != BleScanner.State.SETUP) {
                    statusView.setText(R.string.connecting);
                }
            }
        });
    }

    @Override
    public void onDevicesUpdated(final ArrayList<BleDevice> devices) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The whole list is rebuilt on each update, so a device gone from the scan loses
                // its row; an empty list shows the no-sensor text instead of the prompt.
                deviceList.removeAllViews();
                statusView.setText(devices.isEmpty() ? R.string.no_sensor_found : R.string.choose_sensor);
                for (final BleDevice device : devices) {
                    TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_device, deviceList, false);
                    row.setText(device.getDevice().getName());
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the rows first leaves no other device to tap while this one
                            // connects.
                            deviceList.removeAllViews();
                            BluetoothRegulator.getInstance().connectProfile(device);
                        }
                    });
                    deviceList.addView(row);
                }
            }
        });
    }

    @Override
    public void onConnected() {
        // Calibration callbacks are taken only once connected; showing 0% switches the status from
        // scan text to calibration text.
        Calibrator.getInstance().setListener(this);
        onProgress(0);
    }

    @Override
    public void onReset() {
        onProgress(0);
    }

    @Override
    public void onProgress(final int percent) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                statusView.setText(getString(R.string.calibrating, percent));
            }
        });
    }

    @Override
    public void onCalibrated() {
        // Hands RecordingState the controller's current session as it stands at this moment.
        RecordingState.getInstance().notifyDeviceReady(DataController.getInstance().currentSession);
    }

    @Override
    public void onDisconnected() {
        RecordingState.getInstance().notifyDisconnected(true);
    }

    private void runOnUi(Runnable runnable) {
        // A callback that arrives after the fragment has left its activity is dropped rather than
        // run.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
