package com.velrazo.croberts.mantis.fragments.screens;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.heatmap.RecordingState;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.Shot;

/**
 * Base of a training screen: recording starts by itself when the sensor is ready, and detected
 * shots and new sessions are handed to the subclass. The listeners are set while the screen is
 * resumed.
 */
public abstract class ScreensBaseFragment extends Fragment implements DataController.DataListener, RecordingState.Listener {

    protected View rootView;

    protected void initViews(View view) {
        rootView = view;
    }

    protected void autoStart() {
        DataController.getInstance().startRecording();
    }

    public void onShotDetected(Shot shot) {
    }

    public void onNewSession() {
    }

    @Override
    public void onDeviceReady(Session session) {
        autoStart();
    }

    @Override
    public void onDisconnected(boolean disconnected) {
    }

    @Override
    public void onSessionUpdated(Shot shot) {
        onShotDetected(shot);
    }

    @Override
    public void onReset() {
        onNewSession();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onResume() {
        super.onResume();
        DataController.getInstance().listeners.add(this);
        RecordingState.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        DataController.getInstance().listeners.remove(this);
        RecordingState.getInstance().removeListener(this);
    }
}
