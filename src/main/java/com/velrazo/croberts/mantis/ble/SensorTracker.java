package com.velrazo.croberts.mantis.ble;

/**
 * Keeps the start number of the last E packet (byte 1, shared by its six samples); -1 before the
 * first packet after a reset.
 */
public class SensorTracker {
    private static SensorTracker instance;
    private int sensorIndex = -1;

    public static SensorTracker getInstance() {
        if (instance == null) {
            instance = new SensorTracker();
        }
        return instance;
    }

    public void setSensorIndex(int sensorIndex) {
        this.sensorIndex = sensorIndex;
    }

    public void reset() {
        sensorIndex = -1;
    }
}
