/*
 * Shows a live heat map and a velocity chart of yaw and pitch samples while the fragment is the
 * EventLogger listener, which it is from onResume until onPause. onSampleReceived adds each sample
 * to both views and drops samples while HeatMapController's countdown is above zero. It redraws on
 * the UI thread only every fourth sample, and sets DataPipe.forceDetect once a recording holds
 * more points than HeatMapController.pointCount. When a shot is bound, recording stops, the heat
 * map is rebuilt from that shot and the path score and MOA labels are refreshed. Recording start
 * and stop are forwarded to onSessionStart and onSessionStop, which write counters into the debug
 * log.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrazo.croberts.mantis.adapter.DialogHelper;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.DataPipe;
import com.velrazo.croberts.mantis.customviews.HeatMapLiveView;
import com.velrazo.croberts.mantis.customviews.VelocityChartView;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.EventLogger;
import com.velrazo.croberts.mantis.heatmap.HeatMapController;
import com.velrazo.croberts.mantis.heatmap.HolsterPoint;
import com.velrazo.croberts.mantis.heatmap.ListenerRegistry;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.heatmap.SimplePoint;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.DataController;

import java.text.DecimalFormat;

public class LiveHeatMapFragment extends ShotFeedbackFragment implements EventLogger.LiveListener, View.OnClickListener {
    private HeatMapLiveView heatMapView;
    private VelocityChartView velocityChartView;
    private TextView pathScoreLabel;
    private TextView moaLabel;
    private String tag = "LiveHeatMapFragment";

    /**
     * Counts received samples for the redraw throttle. It runs from 0 to 400 and then wraps, so
     * the samples seen at 400 and at the following 0 both redraw.
     */
    private int frameCounter = 0;

    /**
     * Shows one decimal and at least one integer digit, so 12 prints as 12.0 and 0.5 as 0.5.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#0.0");

    @Override
    public void onSessionStart() {
        HeatMapController.getInstance().start();

        // The HeatMapController is started before defaultTime is copied into beepCount, and the
        // round count starts from zero.
        AppSettings.getDebugLog().beepCount = HeatMapController.getInstance().defaultTime;
        AppSettings.getDebugLog().roundCount = 0;
    }

    @Override
    protected void bindShot(final Shot s, boolean partialFinal) {
        // Nothing is drawn or stopped while hasRound() is true. Only otherwise does a bound shot
        // end the recording and reach the views.
        if (hasRound()) {
            return;
        }

        // This runs before the activity null check, so recording stops even when the fragment is
        // no longer attached.
        DataController.getInstance().stopRecording();

        Activity activity = getActivity();
        if (activity == null)
            return;

        // View work runs on the UI thread. recalculate must run before updateScoreLabels, because
        // the labels read the scores it produces.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListenerRegistry.getInstance().notifyStart();
                heatMapView.setShot(s);
                heatMapView.recalculate();
                updateScoreLabels();
            }
        });
    }

    @Override
    public void onRecordingStarted() {
        super.onRecordingStarted();
        // Starting a recording also starts a session, so HeatMapController and the debug log
        // counters are reset for every recording.
        onSessionStart();
    }

    @Override
    public void onRecordingStopped() {
        super.onRecordingStopped();
        onSessionStop();
    }

    @Override
    public void onSessionStop() {
        // Puts DataPipe into manual mode and writes fixed counters (beepCount 3, roundCount 1),
        // unlike onSessionStart, which takes beepCount from HeatMapController.defaultTime.
        DataPipe.getInstance().manualMode = true;
        AppSettings.getDebugLog().beepCount = 3;
        AppSettings.getDebugLog().roundCount = 1;
    }

    public void showExplanation() {
        String title  = "Each purple ring is spaced 4 MOA apart.\n\nThe trace always starts in the center and the end is highlighted with a white circle.\n\nThe MOA is automatically calculated in the top right.\n\nTotal movement is a score based on the length of the trace";

        DialogHelper.showDialog(getLayoutInflater(),
                getContext(),
                title,
                null,
                null,
                getString(R.string.YES),
                null,
                null);
    }



    /**
     * Shows whatever scores the last recalculate left in heatMapView. It sets TextView text, so
     * callers must be on the UI thread, as all of its callers here are.
     */
    public void updateScoreLabels() {
        pathScoreLabel.setText(decimalFormat.format(heatMapView.scores.pathScore));
        moaLabel.setText(decimalFormat.format(heatMapView.scores.boxSizeMoa));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = createView(R.layout.fragment_live_heat_map, inflater, container, savedInstanceState);
        pathScoreLabel = v.findViewById(R.id.label_score2);
        moaLabel = v.findViewById(R.id.label_score4);

        heatMapView = v.findViewById(R.id.view_live);
        velocityChartView = v.findViewById(R.id.view_velocity);

        v.findViewById(R.id.button_explain).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.button_explain:
                showExplanation();
                break;
        }
    }

    @Override
    public void onSampleReceived(HolsterPoint p, int windowSize) {
        // Samples that arrive during the countdown are discarded and do not advance frameCounter.
        if (HeatMapController.getInstance().countdown > 0)
            return;

        heatMapView.addPoint(new Point2(p.yaw, p.pitch));
        velocityChartView.series.addPoint(new SimplePoint(p.yaw, p.pitch));

        // only redraw every fourth sample
        if (frameCounter % 4 == 0) {
            Activity activity = getActivity();
            // A detached fragment returns here, before frameCounter is incremented and before the
            // force-detect check.
            if (activity == null)
                return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    velocityChartView.refresh();
                    heatMapView.invalidate();
                }
            });
        }

        frameCounter++;
        if (frameCounter > 400) {
            frameCounter = 0;
        }

        // While recording, every sample after the velocity series passes pointCount sets
        // forceDetect again. With a pointCount of 300, the 301st stored point is the first to
        // trigger it.
        if (DataController.getInstance().recording) {
            if (velocityChartView.series.points.size() > HeatMapController.getInstance().pointCount) {
                Logger.logInfo(tag, "Force detect " + velocityChartView.series.points.size() + " > " + HeatMapController.getInstance().pointCount);
                DataPipe.getInstance().forceDetect = true;
            }
        }
    }

    @Override
    public void onLogMessage(String message) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters so that no samples reach the views while paused. onResume registers again.
        EventLogger.getInstance().listener = null;
    }

    @Override
    public void onReset() {
        // Clears both views and shows "--" in the labels until the next shot is bound.
        Activity a = getActivity();
        if (a == null) {
            return;
        }

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                heatMapView.reset();
                velocityChartView.reset();
                pathScoreLabel.setText("--");
                moaLabel.setText("--");
            }
        });
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the last shot of the current round into both views and labels, so they are not
        // empty after returning. Live samples are accepted only after that, once the listener is
        // registered.
        if (getCurrentRound().getShots().size() > 0) {
            Shot shot = getCurrentRound().getLastShot();
            Logger.logInfo(tag, "onResume: Setting shot with " + shot.pitches.size() + " points");
            heatMapView.setShot(getCurrentRound().getLastShot());
            heatMapView.recalculate();
            updateScoreLabels();
            velocityChartView.setShot(getCurrentRound().getLastShot());
        }

        EventLogger.getInstance().listener = this;
    }
}
