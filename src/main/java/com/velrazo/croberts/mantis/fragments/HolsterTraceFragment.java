/*
 * Shows one Recordable's split time and pitch/yaw trace; showShot may be called before or after
 * the view exists, because the recordable is kept and replayed from onCreateView.
 */
package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.customviews.VelocityChartView;
import com.velrazo.croberts.mantis.heatmap.Recordable;
import com.velrazo.croberts.mantis.util.DisplayUtil;

/**
 * Second page of the holster screens: the draw time and the trace of one shot.
 */
public class HolsterTraceFragment extends Fragment {
    private TextView splitLabel;
    private VelocityChartView traceView;
    // a shot given before the view exists is shown once it does
    private Recordable shot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_holster_trace, container, false);
        splitLabel = view.findViewById(R.id.label_split);
        traceView = view.findViewById(R.id.view_trace);
        if (shot != null) showShot(shot);
        return view;
    }

    public void showShot(Recordable recordable) {
        shot = recordable;
        // Before onCreateView the views are null, so the shot is only stored here.
        if (splitLabel == null) return;
        splitLabel.setText(getString(R.string.holster_split, DisplayUtil.secondsFormat.format(recordable.splitTime)));
        // The chart needs both pitch and yaw arrays; without them it is reset so an earlier shot's
        // trace does not stay on screen.
        if (recordable.pitches != null && recordable.yaws != null) {
            traceView.setShot(recordable);
        } else {
            traceView.reset();
        }
    }
}
