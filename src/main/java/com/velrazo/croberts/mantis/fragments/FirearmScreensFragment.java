package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.DataPipe;
import com.velrazo.croberts.mantis.ble.DataPipeV2;
import com.velrazo.croberts.mantis.fragments.screens.TrainingScreensFragment;
import com.velrazo.croberts.mantis.heatmap.Drill;
import com.velrazo.croberts.mantis.heatmap.HeatMapController;
import com.velrazo.croberts.mantis.heatmap.ListenerHub;
import com.velrazo.croberts.mantis.heatmap.ReviewSession;
import com.velrazo.croberts.mantis.heatmap.Target;
import com.velrazo.croberts.mantis.heatmap.Shot;

/**
 * The select tab of a firearm build: the training screen of the chosen drill. A holster drill
 * shows the holster draw, any other drill the live heat map. A review event of ListenerHub opens
 * its target (null for a new one) in the target editor, whose submit or cancel refresh brings the
 * drill's screen back. A long press opens the live trace.
 */
public class FirearmScreensFragment extends TrainingScreensFragment implements ListenerHub.EventListener {
    public static final int SCREEN_HEAT_MAP = 0;
    public static final int SCREEN_HOLSTER_DRAW = 1;
    public static final int SCREEN_LIVE_TRACE = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_firearm_screens, container, false);
        // a long press on the screen opens the engineering live trace (back to the drill's
        // screen on the next resume or refresh)
        v.setOnLongClickListener(view -> { showScreen(SCREEN_LIVE_TRACE); return true; });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        DataController dc = DataController.getInstance();
        setSession(dc.currentSession);
        Drill drill = dc.getDrill();
        if (drill != null) {
            HeatMapController.getInstance().begin(drill);
            // the holster timer reads the E stream, which the E pipe's full reset starts
            if (drill.isHolsterDraw() && DataPipe.getInstance() != DataPipeV2.getInstance2()) DataPipeV2.getInstance2().resetAll();
        }
        showScreen(drill != null && drill.holsterActive ? SCREEN_HOLSTER_DRAW : SCREEN_HEAT_MAP);
        if (!ListenerHub.getInstance().listeners.contains(this)) ListenerHub.getInstance().listeners.add(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ListenerHub.getInstance().listeners.remove(this);
    }

    @Override
    public void onEvent(ReviewSession session, Target target) {
        EditTargetFragment editor = new EditTargetFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.screen_container, editor).commitNow();
        editor.setTarget(target, session);
        editor.updateGridColumns(getView().getWidth());
    }

    @Override
    public void onRefresh() {
        Drill drill = DataController.getInstance().getDrill();
        showScreen(drill != null && drill.holsterActive ? SCREEN_HOLSTER_DRAW : SCREEN_HEAT_MAP);
    }

    @Override
    public void showScreen(int screen) {
        Class<? extends Fragment> type = screen == SCREEN_LIVE_TRACE ? LiveTraceFragment.class
                : screen == SCREEN_HOLSTER_DRAW ? HolsterDrawFragment.class : LiveHeatMapFragment.class;
        Fragment current = getChildFragmentManager().findFragmentById(R.id.screen_container);
        if (type.isInstance(current)) return;
        try {
            Fragment next = type.newInstance();
            // the live trace only draws while its host marks it active
            if (next instanceof LiveTraceFragment) ((LiveTraceFragment) next).active = true;
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.screen_container, next)
                    .commitNow();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onShot(Shot shot) {
        setSession(DataController.getInstance().currentSession);
    }
}
