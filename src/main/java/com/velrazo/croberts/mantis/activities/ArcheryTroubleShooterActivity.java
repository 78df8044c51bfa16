/*
 * Shows a live count of shots in the current session while the user checks how the sensor is
 * mounted, and opens the mount helper dialog once in troubleshooter mode. The count is refreshed
 * from two sources, "updateForRecoil" local broadcasts and DataController's onSessionUpdated, and
 * both read the session's shot list size on the UI thread. onResume registers the receiver,
 * selects drill 0, and joins the DataController listeners; onPause undoes this and turns data
 * sharing off. Sessions that start while the screen is active are flagged as troubleshooting and
 * sharing is enabled.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.fragments.archery.ArcheryTrainSettingsFragment;
import com.velrazo.croberts.mantis.fragments.archery.MountHelperDialog;
import com.velrazo.croberts.mantis.heatmap.Drill;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.util.DataSharing;
import com.velrazo.croberts.mantis.util.Logger;

/** Shows the recorded shot count while the user checks how the sensor is mounted */
public class ArcheryTroubleShooterActivity
        extends BaseActivity
        implements DataController.DataListener {
    private TextView shotsLabel;
    /**
     * Makes the helper dialog appear only on the first resume of this activity instance, not on
     * every return.
     */
    private boolean helperMounted = false;
    private String tag = "ArcheryTroubleShooterActivity";

    /* Actions */
    private BroadcastReceiver recoilReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRecoilReceived();
        }
    };
    /**
     * Reads the count from the current session rather than counting broadcasts, so the label
     * matches the session after a reset.
     */
    private void onRecoilReceived() {
        Logger.logInfo(tag, "Received Recoil!");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shotsLabel.setText(DataController.getInstance().currentSession.getShots().size() + "");
            }
        });
    }
    private void mountHelper() {
        // Removes any "mount_helper" fragment that is already showing in the same transaction so
        // only one dialog is visible. The back stack entry lets the back key dismiss it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("mount_helper");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        MountHelperDialog newFragment = new MountHelperDialog();
        newFragment.troubleShooterMode = true;
        newFragment.show(ft, "mount_helper");
    }

    /* State */
    @Override
    public void onSessionStarted() {
        // Turned back off in onPause.
        DataSharing.sharingEnabled = true;
        DataController.getInstance().currentSession.troubleShooting = true;
    }
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Any settings fragment attached to this screen is switched into troubleshooter mode
        // before it is used.
        if(fragment instanceof ArcheryTrainSettingsFragment) {
            ((ArcheryTrainSettingsFragment)fragment).troubleShooterMode = true;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_archery_trouble_shooter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        shotsLabel = findViewById(R.id.label_shots);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Undoes onResume in the same order of concerns so no updates arrive while paused.
        DataSharing.sharingEnabled = false;
        DataController.getInstance().listeners.remove(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recoilReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(recoilReceiver, new IntentFilter("updateForRecoil"));
        // Drill 0 is selected on every resume, before this screen starts listening.
        DataController.getInstance().setDrill(Drill.find(0));
        DataController.getInstance().listeners.add(this);

        if(!helperMounted) {
            helperMounted = true;
            mountHelper();
        }
    }

    /* DataListener Callbacks */
    @Override
    public void onReset() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A reset shows zero without reading the session.
                shotsLabel.setText("0");
            }
        });
    }
    @Override
    public void onRefresh() {

    }
    @Override
    public void onSessionUpdated(Shot shot) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shotsLabel.setText(DataController.getInstance().currentSession.getShots().size() + "");
            }
        });
    }
    @Override
    public void onSessionStopped() {

    }
}
