package com.velrazo.croberts.mantis.ble;

/**
 * Counts the data packets the pipes decode and keeps the sequence number of the last one.
 */
public class PacketCounter {
    private static PacketCounter instance;
    private int packetCount = 0;
    private short lastSequence;

    public static PacketCounter getInstance() {
        if (instance == null) {
            instance = new PacketCounter();
        }
        return instance;
    }

    public void recordSequence(short sequence) {
        packetCount++;
        lastSequence = sequence;
    }
}
