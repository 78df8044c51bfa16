package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.ble.BleDevice;
import com.velrazo.croberts.mantis.util.Logger;

/**
 * Syncs onto the stream of a first-generation (V1) sensor. Its serial characteristic FFE1 carries
 * whatever the sensor's radio sends, so after subscribing every notification is held back here
 * until the first whole 20-byte data packet (type 'A' to 'D') arrives. From then on the regulator
 * passes notifications on itself.
 */
public class PacketHandler {
    private static PacketHandler instance;
    private String tag = "PacketHandler";
    private boolean active = false;

    public static PacketHandler getInstance() {
        if (instance == null) {
            instance = new PacketHandler();
        }
        return instance;
    }

    /**
     * Called after subscribing to a V1 sensor.
     */
    public void start() {
        active = true;
    }

    /**
     * Only a V1 sensor is synced, so a V1 that dropped before syncing holds back nothing of the
     * next sensor.
     */
    public boolean isActive() {
        return active && BleDevice.getCurrent().usesV1Packets();
    }

    public void handleData(byte[] data) {
        if (data != null && data.length == 20 && data[0] >= 'A' && data[0] <= 'D') {
            Logger.logInfo(tag, "In sync with the V1 packet stream");
            active = false;
        }
    }
}
