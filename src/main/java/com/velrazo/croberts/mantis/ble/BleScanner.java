/*
 * Scans for Bluetooth LE devices whose names start with "mantis", using BluetoothAdapter callbacks
 * below API 21 and BluetoothLeScanner from API 21 on. init must run first to obtain the adapter
 * and, on newer APIs, the scanner and callback. startScan clears the list and arms a timeout. The
 * first device found cancels that timeout and arms a one-second timer, so other devices can still
 * be gathered before finishScan stops scanning, sorts them strongest first and hands them to the
 * listener. A model string is derived from each device's advertising data.
 */
package com.velrazo.croberts.mantis.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;

import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.util.Logger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BleScanner {

    private BluetoothLeScanner leScanner;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Static, so it is shared by every instance. Each timeout with nothing found adds 3000 ms up
     * to a 12000 ms cap, so 10000 becomes 12000 after the first empty scan; nothing shown lowers
     * it again.
     */
    private static long scanTimeoutMs = 10000;
    private Handler stopHandler = new Handler();
    private Handler scanHandler = new Handler();
    private ScanCallback scanCallback;
    private String tag = "BluetoothScanner";
    private ArrayList<BleDevice> devices = new ArrayList<>();
    private ScanListener scanListener;
    /**
     * Holds one of the State constants. startScan sets SCANNING; FINISHED is reached only through
     * a setState call from elsewhere.
     */
    private int state = State.SETUP;

    public static class State {
        public static final int SETUP = 1;
        public static final int SCANNING = 2;
        public static final int FINISHED = 6;
    }

    /**
     * On older APIs the model is read from the first line of the raw scan record decoded as UTF-8.
     * A missing record, or a first line matching none of the checks and lacking "X2", gives "V1".
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            if (!isMantisDevice(device)) return;

            Logger.logInfo(tag, "onLeScan");

            String model = "X2";

            if (scanRecord != null) {
                String record = new String(scanRecord, Charset.forName("UTF-8"));
                String firstLine = record.split("\n")[0];

                // The first match wins, e.g. a line containing both "X3" and "X8" yields "X3".
                if (firstLine.contains("X3")) {
                    model = "X3";
                } else if (firstLine.contains("X7")) {
                    model = "X7";
                } else if (firstLine.contains("X8")) {
                    model = "X8";
                } else if (firstLine.contains("X10")) {
                    model = "X10";
                } else if (firstLine.contains("D1")) {
                    model = "DFMX";
                } else if (!firstLine.contains("X2")) {
                    model = "V1";
                }
            } else {
                model = "V1";
            }

            onDeviceFound(device, rssi, model);
        }
    };

    private void onDeviceFound(final BluetoothDevice device, int rssi, String model) {
        AppSettings.getDebugLog().setSerialNumber(null);
        Logger.logInfo(tag, "foundDevice: " + device.getName());

        // Any find cancels the no-result timeout, so that timeout only reports scans that found
        // nothing.
        stopHandler.removeCallbacksAndMessages(null);

        BleDevice bleDevice = new BleDevice(device, rssi, model);
        devices.add(bleDevice);

        // Only the first device arms the one-second finish timer; later finds are just added to
        // the list.
        if (devices.size() == 1) {
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishScan();
                }
            }, 1000);
        }
    }

    private boolean isMantisDevice(BluetoothDevice device) {
        String name = device.getName();
        // The name must be longer than five characters and start with "mantis" ignoring case. A
        // repeated address is rejected, so each device appears once per scan.
        if (name == null || name.length() <= 5 || !name.substring(0, 6).equalsIgnoreCase("mantis")) return false;

        for (BleDevice bleDevice : devices) {
            if (bleDevice.getAddress().equals(device.getAddress())) {
                return false;
            }
        }

        return true;
    }

    private void finishScan() {
        stopScanning();

        // Sorted by descending RSSI, e.g. -50 comes before -70, so index 0 is the strongest
        // signal.
        Collections.sort(devices, new DeviceRssiComparator());

        if (scanListener != null) scanListener.onDevicesUpdated(devices);
    }

    private void stopScanning() {
        Logger.logInfo(tag, "stopScanning");

        // Uses the same API split as startScan, so the stop call matches the mechanism that began
        // the scan.
        if (Build.VERSION.SDK_INT < 21) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        } else {
            try {
                leScanner.stopScan(scanCallback);
            } catch (IllegalStateException ex) {
                // An IllegalStateException from stopScan is logged instead of propagating to the
                // handler callback.
                Logger.logError(tag, ""+ex, ex);
            }
        }
    }

    /**
     * Ends a scan early: its timers are cancelled, so no result is reported.
     */
    void stopScan() {
        stopHandler.removeCallbacksAndMessages(null);
        scanHandler.removeCallbacksAndMessages(null);
        // Stopping is skipped when init found no adapter, since neither scanning path could have
        // started.
        if (hasAdapter()) stopScanning();
    }

    public void clearDevices() {
        devices.clear();
    }

    public ArrayList<BleDevice> getDevices() {
        return devices;
    }

    /**
     * Zero bytes are dropped and every other byte becomes a char; the result must match exactly,
     * e.g. 'X','1','0',0 gives "X10". Anything else, or null, gives "V1".
     */
    public String parseModel(byte[] scanRecord) {
        if (scanRecord == null) return "V1";

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < scanRecord.length; i++) {
            if (scanRecord[i] != 0) {
                builder.append((char) scanRecord[i]);
            }
        }

        String model = "V1";

        if (builder.toString().equals("X2")) {
            model = "X2";
        } else if (builder.toString().equals("X3")) {
            model = "X3";
        } else if (builder.toString().equals("X7")) {
            model = "X7";
        } else if (builder.toString().equals("X8")) {
            model = "X8";
        } else if (builder.toString().equals("X10")) {
            model = "X10";
        } else if (builder.toString().equals("D1")) {
            model = "DFMX";
        }

        return model;
    }

    public boolean isFinished() {
        return State.FINISHED == state;
    }

    public boolean hasAdapter() {
        return bluetoothAdapter != null;
    }

    public void init(BluetoothManager manager) {
        bluetoothAdapter = manager.getAdapter();
        if (bluetoothAdapter == null) return;

        if (Build.VERSION.SDK_INT >= 21) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    Logger.logInfo(tag, "Error Code: " + errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    final BluetoothDevice dev = result.getDevice();
                    if (!isMantisDevice(dev)) return;

                    // The manufacturer ID used to look up the data that parseModel reads.
                    int key = Integer.parseInt("0761", 16);

                    String model = "V1";
                    // Without a scan record the model stays "V1".
                    if (result.getScanRecord() != null) {
                        byte[] customData = result.getScanRecord().getManufacturerSpecificData(key);
                        model = parseModel(customData);
                    }

                    onDeviceFound(dev, result.getRssi(), model);
                }
            };
        }
    }

    public void setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    public void setState(int state) {
        this.state = state;

        // The listener is notified on every call, even when the state is unchanged.
        if (scanListener != null) {
            scanListener.onStateChanged(state);
        }
    }

    void startScan() {
        Logger.logInfo(tag, "scan");
        // Each scan starts from an empty list, which is the same instance that getDevices and the
        // listener receive.
        devices.clear();

        if (Build.VERSION.SDK_INT < 21) {
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            leScanner.startScan(scanCallback);
        }

        // Runs only if nothing was found, because onDeviceFound cancels it; finishScan then
        // reports an empty list, and only then is the next timeout lengthened.
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo(tag, "We did not find any mantis :(");
                finishScan();

                scanTimeoutMs += 3000;
                if (scanTimeoutMs > 12000) scanTimeoutMs = 12000;
            }
        }, scanTimeoutMs);

        setState(State.SCANNING);
    }

    private class DeviceRssiComparator implements Comparator<BleDevice> {

        @Override
        public int compare(BleDevice o1, BleDevice o2) {
            // Orders by descending RSSI; equal signals compare as 0, and Collections.sort keeps
            // such devices in the order they were found.
            if(o1.getRssi() > o2.getRssi()) {
                return -1;
            } else if(o1.getRssi() < o2.getRssi()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public interface ScanListener {

        void onStateChanged(int state);
        void onDevicesUpdated(ArrayList<BleDevice> devices);
    }
}
