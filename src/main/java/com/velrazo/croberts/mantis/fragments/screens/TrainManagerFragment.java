/*
 * Hosts a tab container with a drill tab (index 0) and a select tab (index 1), plus a connect
 * child fragment that is shown when the device disconnects and hidden when it reports ready. It
 * listens to RecordingState between onResume and onPause, and it hooks up the SelectDrillFragment
 * child through onAttachFragment. From onCreateView to onDestroy it keeps a local broadcast
 * receiver that shows a sensor problem dialog. goBack sets the order in which a back press is
 * used, and subclasses fill the tabs in setupTabs.
 */
package com.velrazo.croberts.mantis.fragments.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.adapter.DialogHelper;
import com.velrazo.croberts.mantis.activities.FirmwareUpdateActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.fragments.ConnectFragment;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.RecordingState;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.DebugFlags;
import com.velrazo.croberts.mantis.util.Logger;

public abstract class TrainManagerFragment extends Fragment implements SelectDrillFragment.Listener, RecordingState.Listener {

    protected FragmentTabHost tabHost;
    protected ConnectFragment connectFragment;
    protected Handler handler;
    protected String tag = "TrainManagerFragment";
    protected boolean firstResume = true;

    private boolean isDrillTab() {
        return (tabHost.getCurrentTab() == 0);
    }

    private void selectDrillTab() {
        Logger.logInfo(tag, "selectDrill");
        tabHost.setCurrentTab(0);
    }

    public boolean isConnectVisible() {
        return connectFragment.isShowing();
    }

    protected boolean isSelectTab() {
        return (tabHost.getCurrentTab() == 1);
    }

    /**
     * Returns true when the back press is consumed, false when the caller should handle it. The
     * checks run in priority order. A visible connect overlay swallows the press. On the select
     * tab, it stops recording or resets a session that has shots. On the drill tab while
     * connected, it disconnects. On the select tab, it returns to the drill tab. Example: on the
     * select tab, not recording, no shots and no connection, it falls through to selectDrillTab
     * and returns true.
     */
    public boolean goBack() {
        Logger.logInfo(tag, "goBack");
        if (isConnectVisible()) {
            return true;
        }

        if (isSelectTab()) {
            if (DataController.getInstance().recording) {
                DataController.getInstance().stopRecording();
                return true;
            } else if (DataController.getInstance().currentSession.getShots().size() > 0) {
                DataController.getInstance().resetSession();
                return true;
            }
        }

        if (BluetoothRegulator.getInstance().isConnected() && isDrillTab()) {
            BluetoothRegulator.getInstance().disconnect();
            return true;
        }

        if (isSelectTab()) {
            selectDrillTab();
            return true;
        }

        return false;
    }

    protected void showExplainDisconnect() {

        // The dialog appears until the user ticks the checkbox and presses done, which stores
        // EXPLAIN_DISCONNECT as true.
        if (!AppPreferences.getBoolean("EXPLAIN_DISCONNECT", false)) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            LayoutInflater inflater = getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.view_explain_disconnect, null);
            final AlertDialog dialog = builder.setView(dialogView).show();

            final CheckBox checkbox = dialogView.findViewById(R.id.checkbox_enable);
            View doneButton = dialogView.findViewById(R.id.button_done);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (checkbox.isChecked()) {
                        AppPreferences.putBoolean("EXPLAIN_DISCONNECT", true);
                    }
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onDisconnected(final boolean disconnected) {
        // With the debug flag set, disconnect events are ignored entirely.
        if (DebugFlags.IGNORE_DISCONNECT) return;

        Logger.logInfo(tag, "Disconnected!!!");

        Activity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // While recording with at least one shot and a false flag, the session is kept and
                // the user only gets the explanation. Otherwise the connect overlay is shown.
                if (RecordingState.getInstance().isRecording() && !disconnected && DataController.getInstance().currentSession.getShots().size() > 0) {
                    showExplainDisconnect();
                } else {
                    connectFragment.hideStatus();

                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    fragmentTransaction.show(connectFragment);
                    fragmentTransaction.commit();

                    // A rescan starts only when the flag is true, and scanState is reset to 0
                    // before it begins.
                    if (disconnected) {
                        connectFragment.scanState = 0;
                        connectFragment.startScan();
                    }
                }
            }
        });
    }

    @Override
    public void onDeviceReady(final Session session) {

        Activity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any open drill picker is closed before the connect overlay is hidden.
                SelectDrillFragment selectDrillFragment = (SelectDrillFragment) getChildFragmentManager().findFragmentByTag("select-drill");
                if (selectDrillFragment != null) selectDrillFragment.closeDrill();
                // commit throws IllegalStateException once the fragment's state has been saved; it
                // is swallowed so the delayed check below is still scheduled.
                try {
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    fragmentTransaction.hide(connectFragment);
                    fragmentTransaction.commit();

                } catch (java.lang.IllegalStateException ex) {
                }
                Logger.logInfo(tag, "Remove Connect");


                // A new handler is made on every call. After 1000 ms the firmware update screen
                // opens if the fragment is still attached and isCombinedArms() is true.
                handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        // isAdded guards against the fragment having been detached during the
                        // one-second delay.
                        if (isAdded() && AppSettings.getDebugLog().isCombinedArms()) {
                            Intent i = new Intent(getActivity(), FirmwareUpdateActivity.class);
                            startActivity(i);
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Sets this fragment as the listener of the SelectDrillFragment child so its callbacks reach
     * this class.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof SelectDrillFragment) {
            Logger.logInfo(tag, "Attaching select");
            SelectDrillFragment selectDrillFragment = (SelectDrillFragment) fragment;
            selectDrillFragment.setListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_train_manager, container, false);

        // The connect fragment is looked up by id in the child fragment manager after the layout
        // is inflated.
        connectFragment = (ConnectFragment) getChildFragmentManager().findFragmentById(R.id.connect_fragment);

        tabHost = rootView.findViewById(R.id.tab_host);
        // setup must come before setupTabs, since the tabs are added to this host using the child
        // fragment manager.
        tabHost.setup(getContext(), getChildFragmentManager(), android.R.id.tabcontent);
        setupTabs();

        // The receiver listens for the local action "all0s" and is unregistered in onDestroy().
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(sensorProblemReceiver,
                new IntentFilter("all0s"));

        return rootView;

    }

    private BroadcastReceiver sensorProblemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Shows a dialog with the sensor problem title, text and a done button; the remaining
            // arguments are null.
            DialogHelper.showDialog(getLayoutInflater(), getContext(), getString(R.string.sensor_problem_title), getString(R.string.sensor_problem_text), null, getString(R.string.done), null, null);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sensorProblemReceiver);

    }

    protected abstract void setupTabs();

    @Override
    public void onPause() {
        super.onPause();
        RecordingState.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume forces the drill tab; later resumes keep whatever tab was current.
        if (firstResume) {
            firstResume = false;
            tabHost.setCurrentTab(0);
        }

        // The listener is added here and removed in onPause().
        RecordingState.getInstance().addListener(this);

        // When disconnected and the flag is off, recording is paused, but only on the select tab.
        // Otherwise recording resumes, including when the flag is set and no device is connected.
        if (!DebugFlags.IGNORE_DISCONNECT && !BluetoothRegulator.getInstance().isConnected()) {
            if (isSelectTab()) {
                Logger.logInfo(tag, "We are disconnected!");
                RecordingState.getInstance().pauseRecording();
            }
        } else {
            Logger.logInfo(tag, "We are connected!");
            RecordingState.getInstance().resumeRecording();
        }
    }
}
