/*
 * Hosts the archery training screens, recording into DataController's current session while
 * keeping ArcheryController pointed at the same session. Each "updateForRecoil" local broadcast
 * attaches the session to the controller and saves it as a temporary session. At 36 shots it stops
 * recording and shows a limit dialog; autoStart also refuses to start at that count. onCreate
 * loads any saved temporary session, and onResume offers to restore it when nothing is being
 * recorded. The recoil receiver is registered in onResume and unregistered in onPause.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.adapter.DialogHelper;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.fragments.screens.ScreensBaseFragment;
import com.velrazo.croberts.mantis.heatmap.RecordingState;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.archerytrace.ArcherySession;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

public class ArcheryTrainFragment extends ScreensBaseFragment {

    private String logTag = "ArcheryTrainFragment";
    private ArcheryScreensFragment screensFragment;
    /**
     * Temporary session loaded in onCreate; set to null by either choice in the restore dialog so
     * the offer is made only once.
     */
    private Session session = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archery_train, container, false);
        Logger.logInfo(logTag, "onCreateView");

        initViews(view);

        screensFragment =
                (ArcheryScreensFragment) getChildFragmentManager()
                        .findFragmentById(R.id.screens_fragment);

        // Opens on the first screen each time the view is created.
        screensFragment.selectScreen(0);

        return view;
    }

    /**
     * Uses the same 36-shot limit as the recoil receiver, so a full session is never restarted
     * automatically.
     */
    @Override
    protected void autoStart() {
        if(DataController.getInstance().currentSession.getShots().size() >= 36) {
            Logger.logInfo(logTag, "setDataState: do not auto start.  already at the limit");
        } else {
            Logger.logInfo(logTag, "AUTO START on calibration");
            super.autoStart();
        }
    }

    /**
     * Shots are counted through the recoil broadcast instead, so this only logs.
     */
    @Override
    public void onShotDetected(Shot shot) {
        // Nothing happens here, since we are going to wait for an actual recoil event
        Logger.logInfo(logTag, "Detected shot... waiting for recoil");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The restore dialog appears only when onCreate loaded a temporary session and no session is
        // being recorded.
        if(session != null) {
            if(RecordingState.getInstance().getSession() == null) {
                // Offer to restore the unsaved session
                DialogHelper.showDialog(getLayoutInflater(), getContext(),
                        getString(R.string.unsaved_session),
                        getString(R.string.confirm_unsaved_session, DisplayUtil.dateFormat.format(session.timeStamp)),
                        getString(R.string.no_thanks),
                        getString(R.string.continue_str),
                        new Runnable() {
                            @Override
                            public void run() {
                                // Declining deletes the saved temporary session as well as
                                // dropping the loaded copy.
                                Session.clearTempSession();
                                session = null;
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // The restored session goes to all three holders so they agree. It
                                // is then cleared so the dialog is not offered again on a later onResume
                                // call.
                                RecordingState.getInstance().setSession(session);
                                DataController.getInstance().currentSession = session;
                                ArcheryController.getInstance().setSession((ArcherySession) session);
                                session = null;
                            }
                        });
            }
        }
        // Runs on every resume, before any dialog choice is made. A restored session is therefore
        // set again inside the Continue handler.
        ArcheryController.getInstance().setSession((ArcherySession)DataController.getInstance().currentSession);


        // Only local broadcasts with the "updateForRecoil" action reach the receiver, and only
        // between onResume and onPause.
        LocalBroadcastManager
                .getInstance(getContext())
                .registerReceiver(recoilReceiver, new IntentFilter("updateForRecoil"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = Session.loadTempSession();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager
                .getInstance(getContext())
                .unregisterReceiver(recoilReceiver);
    }

    @Override
    public void onNewSession() {
        // After the base class starts the new session, the controller is pointed at
        // DataController's new current session.
        super.onNewSession();

        ArcheryController.getInstance().setSession((ArcherySession)DataController.getInstance().currentSession);
    }

    /**
     * Each recoil attaches the current session and saves it as the temporary session that onResume
     * offers to restore.
     */
    private BroadcastReceiver recoilReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo(logTag, "Received Recoil!");
            // A failed save is logged and skipped, so the attach has already happened and the
            // limit check still runs.
            ArcheryController.getInstance().attachSession((ArcherySession)DataController.getInstance().currentSession);
            try {
                Session.saveTempSession(DataController.getInstance().currentSession);
            } catch (Exception e) {
                Logger.logError(logTag, "" + e, e);
            }

            // Stop recording once the arrow limit is reached
            if(DataController.getInstance().currentSession.getShots().size() >= 36) {
                // Recording stops before the dialog is shown. The dialog is posted to the UI
                // thread and is skipped when the fragment has no activity.
                DataController.getInstance().stopRecording();

                final Activity activity = getActivity();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showDialog(getLayoutInflater(), getContext(), "",
                                    ArcheryTrainFragment.this.getString(R.string.arrow_limit_reached),
                                    null,
                                    ArcheryTrainFragment.this.getString(R.string.okay),
                                    null, null);
                        }
                    });
                }
            }
        }
    };

}
