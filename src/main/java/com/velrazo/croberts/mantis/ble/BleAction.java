package com.velrazo.croberts.mantis.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * One GATT operation waiting in the BleQueue: a descriptor write that turns notifications on or
 * off (type 1), a characteristic write of the value already set on it (type 2) or a
 * characteristic read (type 3). The name describes the operation in logs.
 */
public class BleAction {
    public static final int WRITE_DESCRIPTOR = 1;
    public static final int WRITE = 2;
    public static final int READ = 3;

    private int type;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;
    private String name;
    private boolean enable;
    private boolean dataSubscription;

    public BleAction(int type, BluetoothGattCharacteristic characteristic, String name) {
        this.type = type;
        this.characteristic = characteristic;
        this.name = name;
    }

    /**
     * The characteristic the descriptor configures is given with setCharacteristic.
     */
    public BleAction(int type, BluetoothGattDescriptor descriptor, String name) {
        this.type = type;
        this.descriptor = descriptor;
        this.name = name;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }

    public String getName() {
        return name;
    }

    /**
     * Whether a descriptor write turns notifications on (true) or off (false).
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Marks the subscription to the data stream, after which the queue checks that data arrives.
     */
    public void setDataSubscription(boolean dataSubscription) {
        this.dataSubscription = dataSubscription;
    }

    public boolean isRead() {
        return type == READ;
    }

    public boolean isWrite() {
        return type == WRITE;
    }

    public boolean isWriteDescriptor() {
        return type == WRITE_DESCRIPTOR;
    }

    public boolean isSubscribe() {
        return enable;
    }

    public boolean isV2Subscribe() {
        return dataSubscription;
    }
}
