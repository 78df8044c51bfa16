/*
 * Base for training screens that holds the current session and the screen titles, while subclasses
 * decide how showScreen displays a screen.
 */
package com.velrazo.croberts.mantis.fragments.screens;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.fragments.ShotFeedbackFragment;
import com.velrazo.croberts.mantis.heatmap.NavigationHandler;
import com.velrazo.croberts.mantis.heatmap.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The shot listener slot on NavigationHandler is set in onResume() and cleared in onPause(). The last
 * fragment to set it wins.
 */
public abstract class TrainingScreensFragment extends Fragment implements NavigationHandler.ShotListener {

    protected Session currentSession;
    protected ArrayList<String> screenTitles = new ArrayList<String>();

    protected String tag = "TrainingScreensFragment";
    public abstract void showScreen(int screen);

    public boolean hasSession() {
        return currentSession != null;
    }

    public boolean isSessionMissing() {
        return currentSession == null;
    }

    /**
     * Does nothing until setSession has stored a non-null session. It then passes the given
     * argument, not currentSession, to every ShotFeedbackFragment child.
     */
    public void updateScreens(Session session) {
        if (isSessionMissing()) return;

        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof ShotFeedbackFragment) {
                ShotFeedbackFragment sf = (ShotFeedbackFragment) f;
                sf.setRound(session);
            }
        }
    }

    public void setSession(Session session) {
        currentSession = session;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The slot is cleared unconditionally, even when another fragment has set it since this
        // one resumed.
        NavigationHandler.getInstance().shotListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        NavigationHandler.getInstance().shotListener = this;
    }

}
