/*
 * Swaps pages into its screen container by index; every index yields the live aiming page through
 * the switch's only branch, the default one.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.archery.R;

/**
 * The pages of the archery training screen; selectScreen shows one of them. Page 0 is the live
 * aiming trace.
 */
public class ArcheryScreensFragment extends Fragment {

    /**
     * Starts at -1 before any page is shown, so the first call with any other index fills the
     * container.
     */
    private int screen = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_archery_screens, container, false);
    }

    public void selectScreen(int index) {
        // Reselecting the shown index keeps the current page instead of replacing it with a new
        // one.
        if (index == screen) return;
        screen = index;

        Fragment page;
        switch (index) {
            default:
                page = new ArcheryLiveFragment();
                break;
        }
        // commit is asynchronous, so the new page appears when the pending transaction runs, not
        // on return.
        getChildFragmentManager().beginTransaction().replace(R.id.screen_container, page).commit();
    }
}
