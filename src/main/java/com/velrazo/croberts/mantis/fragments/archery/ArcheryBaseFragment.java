package com.velrazo.croberts.mantis.fragments.archery;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;

/**
 * A page showing the ends of the ArcheryController's session. While resumed it follows the
 * controller: a new selection goes to onShotChanged and updateCants, a reset to onDataChanged.
 * Each page overrides only the callbacks it uses.
 */
public class ArcheryBaseFragment extends Fragment implements ArcheryController.ControllerListener {

    public void onDataChanged() {
    }

    public void onShotChanged(ArcheryShot shot, boolean update) {
    }

    public void refresh() {
    }

    public void onNewSession() {
    }

    public void updateCants(ArcheryShot currentEnd, boolean isFollowingLive) {
    }

    public void reloadCants() {
    }

    public void showAllCants() {
    }

    public void onClearCants() {
    }

    @Override
    public void onReset() {
        onDataChanged();
    }

    @Override
    public void onSelectionChanged(ArcheryShot shot, boolean track) {
        onShotChanged(shot, track);
        updateCants(shot, track);
    }

    @Override
    public void onResume() {
        super.onResume();
        ArcheryController.getInstance().addOverlay(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ArcheryController.getInstance().removeOverlay(this);
    }
}
