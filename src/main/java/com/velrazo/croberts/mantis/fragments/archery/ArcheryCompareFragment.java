/*
 * Overlays every end of ArcheryController in a compare view with the selected end highlighted, and
 * charts the selected end; it follows the controller through the base class's reset and selection
 * callbacks.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryChartView;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryCompareView;

/**
 * The review's compare page: every end's trace overlaid, the selected end in colour, and the
 * selected end's trace over time as a chart.
 */
public class ArcheryCompareFragment extends ArcheryBaseFragment {

    private ArcheryCompareView compareView;
    private ArcheryChartView chartView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archery_compare, container, false);
        compareView = view.findViewById(R.id.view_compare);
        chartView = view.findViewById(R.id.view_chart);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates arrive only while resumed, so the page reloads the ends and the selection after
        // registering.
        onDataChanged();
    }

    @Override
    public void onDataChanged() {
        compareView.set(ArcheryController.getInstance().getEnds());
        onShotChanged(ArcheryController.getInstance().getSelectedEnd(), false);
    }

    @Override
    public void onShotChanged(ArcheryShot shot, boolean update) {
        // selectedTrace is a plain field, so invalidate is needed to redraw with the new
        // selection.
        compareView.selectedTrace = shot;
        compareView.invalidate();
        chartView.set(shot);
    }
}
