package com.velrazo.croberts.mantis.ble;

import android.bluetooth.BluetoothDevice;

import com.velrazo.croberts.mantis.heatmap.DeviceInfo;
import com.velrazo.croberts.mantis.util.AppPreferences;

/**
 * A sensor found by the scanner: the Bluetooth device, its signal strength and the model read from
 * its advertisement ("V1", "X2", "X3", "X7", "X8", "X10" or "DFMX"). The model decides which
 * packets and features the sensor has. The device chosen for connecting is the current one;
 * getInstance and getCurrent both return it.
 */
public class BleDevice {
    private static final String LAST_DEVICE_NAME = "last_device_name";
    private static final String LAST_DEVICE_MODEL = "last_device_model";

    private static BleDevice current;

    private BluetoothDevice device;
    private int rssi;
    private String model;

    public BleDevice(BluetoothDevice device, int rssi, String model) {
        this.device = device;
        this.rssi = rssi;
        this.model = model;
    }

    /**
     * The device set by connectProfile. Before one is set (for example when a device is connected
     * directly by address), a device without a BluetoothDevice stands in, with the model of the
     * last sensor that sent data.
     */
    public static BleDevice getCurrent() {
        if (current == null) {
            current = new BleDevice(null, 0, getDefaultModel());
        }
        return current;
    }

    public static BleDevice getInstance() {
        return getCurrent();
    }

    public static void setCurrent(BleDevice device) {
        current = device;
    }

    /**
     * Stores the name and model of the sensor that has just sent data, so the model is known the
     * next time a sensor is connected without a scan.
     */
    public static void remember(String deviceName) {
        AppPreferences.putString(LAST_DEVICE_NAME, deviceName);
        AppPreferences.putString(LAST_DEVICE_MODEL, getCurrent().getModel());
    }

    /**
     * The model of the last remembered sensor, or "V1", the model of a sensor that advertises no
     * model.
     */
    public static String getDefaultModel() {
        return AppPreferences.getString(LAST_DEVICE_MODEL, "V1");
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public String getModel() {
        return model;
    }

    /**
     * Same as getModel.
     */
    public String getModelName() {
        return model;
    }

    /**
     * The model number the sensor reported (GATT 2A24) once it has been read, otherwise the
     * advertised model.
     */
    public String getModelNumber() {
        String modelNumber = DeviceInfo.getInstance().getModelNumber();
        return modelNumber != null ? modelNumber : model;
    }

    /**
     * First generation: 20-byte packets on the serial characteristic FFE1.
     */
    public boolean isV1() {
        return "V1".equals(model);
    }

    public boolean usesV1Packets() {
        return isV1();
    }

    /**
     * Every later model: 76-byte H/E packets and the 6E40xxxx characteristics.
     */
    public boolean isV2() {
        return !isV1();
    }

    public boolean isX10() {
        return "X10".equals(model);
    }

    /**
     * Only the X10 streams E packets (raw gyro and accel, used for holster draws).
     */
    public boolean isElite() {
        return isX10();
    }

    /**
     * A device with a second stream besides the H stream: the E stream of an Elite.
     */
    public boolean hasSecondaryConnection() {
        return isElite();
    }

    /**
     * H packets are sent at 400 samples.
     */
    public boolean supportsHighFrameRate() {
        return isV2();
    }

    /**
     * H packets carry yaw, pitch and a flags byte.
     */
    public boolean hasOrientation() {
        return isV2();
    }

    /**
     * The sensor was found to have the mount location characteristic (6E40000D).
     */
    public boolean hasMountLocation() {
        return BluetoothRegulator.getInstance().mountLocationChar != null;
    }

    /**
     * The DFMX ("D1" in the advertisement) sits in the magazine and reports the dry-fire
     * measurement.
     */
    public boolean hasDfm() {
        return "DFMX".equals(model);
    }

    /**
     * The DFMX registers every trigger press itself, so no shot is filtered out.
     */
    public boolean shouldKeepAllShots() {
        return hasDfm();
    }

    /**
     * No model sends its angles upside down or mirrored; the mount settings alone orient them.
     */
    public boolean isFlipped() {
        return false;
    }

    public boolean isInverted() {
        return false;
    }

    public boolean isConnected() {
        return BluetoothRegulator.getInstance().isConnected();
    }

    /**
     * The sensor's own calibration has completed.
     */
    public boolean isCalibrated() {
        return BluetoothRegulator.getInstance().isHardwareCalibrated();
    }

    public boolean isStreaming() {
        return BluetoothRegulator.getInstance().isDataStreamStarted();
    }
}
