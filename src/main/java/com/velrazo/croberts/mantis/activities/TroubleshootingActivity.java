package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.Sample;
import com.velrazo.croberts.mantis.fragments.ConfirmSettingsFragment;

/**
 * Shot detection troubleshooter. While it exists the data pipes report to it: every recorded
 * sample, how far the shot checks got (stopLevel) and the sequence number of the last H packet.
 * ConfirmSettingsFragment ends it after its last step.
 */
public class TroubleshootingActivity extends AppCompatActivity {
    /**
     * The open troubleshooter, null when none is open.
     */
    public static TroubleshootingActivity current;

    /**
     * The furthest check a sample reached before it was stopped: 0 none, 1 style, 2 spike, 3 net,
     * 4 score, 5 donna. DataPipe only ever raises it.
     */
    public int stopLevel = 0;
    public short lastPacketIndex;
    private int sampleCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(R.layout.activity_troubleshooting);
        ConfirmSettingsFragment confirm = new ConfirmSettingsFragment();
        confirm.troubleshootingActivity = this;
        getSupportFragmentManager().beginTransaction().replace(R.id.troubleshooting_content, confirm).commitNow();
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    /**
     * Called from the sensor thread with each sample recorded while this is open.
     */
    public void onSensorSample(Sample sample) {
        sampleCount++;
    }

    public void completeTroubleshooting() {
        finish();
    }
}
