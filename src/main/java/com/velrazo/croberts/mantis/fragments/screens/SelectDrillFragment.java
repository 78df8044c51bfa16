package com.velrazo.croberts.mantis.fragments.screens;

import androidx.fragment.app.Fragment;

/**
 * The drill picker of the select tab, shown under the tag "select-drill"; it closes once the
 * sensor is ready.
 */
public class SelectDrillFragment extends Fragment {

    private Listener listener;

    public interface Listener {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void closeDrill() {
        if (isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
