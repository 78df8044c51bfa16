package com.velrazo.croberts.mantis.stubs;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Stand-in for the sensor's side of a firmware update. Under Robolectric the DFU library's own
 * service (DFUService) is only recorded as started and has no sensor to talk to, so this stand-in
 * plays the device's side through what the library reports to DFUActivity: the progress and state
 * broadcasts DfuBaseService sends with LocalBroadcastManager (BROADCAST_PROGRESS with the device
 * address, EXTRA_DATA holding a percentage or a PROGRESS_* state, speeds and parts). No firmware
 * is read or written.
 */
public class DfuStandIn {

    private final Context context;
    private final String address;

    /**
     * @param serviceIntent the intent the app started the DFU service with; its device address is
     *                      the one the broadcasts carry.
     */
    public DfuStandIn(Context context, Intent serviceIntent) {
        this.context = context;
        this.address = serviceIntent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
    }

    public void connecting() {
        send(DfuBaseService.PROGRESS_CONNECTING);
    }

    public void starting() {
        send(DfuBaseService.PROGRESS_STARTING);
    }

    public void enablingDfuMode() {
        send(DfuBaseService.PROGRESS_ENABLING_DFU_MODE);
    }

    public void progress(int percent) {
        send(percent);
    }

    public void disconnecting() {
        send(DfuBaseService.PROGRESS_DISCONNECTING);
    }

    public void completed() {
        send(DfuBaseService.PROGRESS_COMPLETED);
    }

    private void send(int data) {
        Intent broadcast = new Intent(DfuBaseService.BROADCAST_PROGRESS);
        broadcast.putExtra(DfuBaseService.EXTRA_DATA, data);
        broadcast.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
        broadcast.putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1);
        broadcast.putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1);
        broadcast.putExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 0f);
        broadcast.putExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, 0f);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
