/*
 * Asks the user to confirm a firmware update. Confirming starts DFUActivity for a result with
 * request code 1. When it returns, an OK result marks the update as done, and the screen closes in
 * either case. Leaving without a completed update, whether by back, cancel or a non-OK result,
 * disconnects the Bluetooth device first.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.util.Logger;

public class FirmwareUpdateActivity extends BaseActivity implements View.OnClickListener {

    private String tag = FirmwareUpdateActivity.class.getSimpleName();
    /**
     * Set only by an OK result from DFUActivity; it decides whether leaving disconnects.
     */
    private boolean updated = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            Logger.logInfo(tag, "requestCode = " + requestCode);
            if(resultCode == RESULT_OK){
                Logger.logInfo(tag, "resultCode = " + resultCode);
                updated = true;
            }
            // Closes through onBackPressed, so the disconnect check also runs for failed or
            // cancelled updates.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (!updated) {
            // Disconnects unless updated is true; after a completed update the connection is left
            // as it is.
            BluetoothRegulator.getInstance().disconnect();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.button_confirm:
                startActivityForResult(new Intent(this, DFUActivity.class), 1);
                break;

            case R.id.button_cancel:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_firmware_update);

        findViewById(R.id.button_confirm).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
    }
}
