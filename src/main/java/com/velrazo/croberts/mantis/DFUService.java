package com.velrazo.croberts.mantis;

import android.app.Activity;

import com.velrazo.croberts.mantis.activities.DFUActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU library's service that updates the sensor's firmware; its notification opens the update
 * screen.
 */
public class DFUService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DFUActivity.class;
    }
}
