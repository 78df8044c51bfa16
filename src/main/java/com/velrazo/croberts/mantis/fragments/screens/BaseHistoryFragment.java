/*
 * Keeps the loaded sessions and shows them in a single-column RecyclerView whose adapter a
 * subclass supplies, where a swipe marks an entry for deletion with a five-second undo window. A
 * swipe on an enabled session goes to scheduleRemoval, which disables it, adds it to
 * activeSessions and pendingRemovals keyed by session id, and posts a delayed runnable. A second
 * swipe goes to cancelRemoval, which re-enables it. When the runnable fires, removeSession drops
 * the entry from sessions and visibleSessions, notifies the adapter and syncs the deletion, and
 * onPause syncs whatever is still pending. onResume rebuilds the filter from preferences and
 * updates the filter controls and empty-state view before calling refreshContent.
 */
package com.velrazo.croberts.mantis.fragments.screens;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.activities.FilterActivity;
import com.velrazo.croberts.mantis.activities.ReviewSessionActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.customviews.SessionViewHolder;
import com.velrazo.croberts.mantis.heatmap.BowFilter;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.SessionFilter;
import com.velrazo.croberts.mantis.heatmap.SessionHistory;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class BaseHistoryFragment extends Fragment {

    /**
     * One row of the list: the session plus optional shot and progress data, both null until
     * something fills them in.
     */
    public class SessionEntry {
        public Session session;
        public ArrayList<Shot> shots = null;
        public SessionHistory progress = null;
    }

    protected String tag = "BaseHistoryFragment";
    protected View noDataView;
    /**
     * All loaded sessions; removeSession takes a deleted session out of this list as well as out
     * of the visible list.
     */
    protected ArrayList<Session> sessions = new ArrayList<>();
    /**
     * Entries swiped away whose deletion has not yet been synced; onPause syncs and clears them.
     */
    protected ArrayList<SessionEntry> activeSessions = new ArrayList<>();
    /**
     * Indexed by adapter position: onSwiped and removeSession use positions in this list as
     * adapter positions, so the two must stay in step.
     */
    protected ArrayList<SessionEntry> visibleSessions = new ArrayList<>();
    protected BowFilter filterManager;
    protected TextView filterWarningLabel;
    protected View filterButton;
    protected TextView filterText;
    protected ValueAnimator buttonAnimator;
    /**
     * Maps a session id to its pending removal runnable; the runnable only deletes while its key
     * is still here.
     */
    protected Hashtable<Integer, Runnable> pendingRemovals = new Hashtable<Integer, Runnable>();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    protected Handler handler = new Handler();

    protected abstract RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter();

    protected abstract void refreshContent();

    /**
     * Swiping a session that already has a pending runnable removes that runnable first, so the
     * five-second timer starts again from this swipe.
     */
    protected void scheduleRemoval(final SessionEntry sessionEntry) {
        final Session session = sessionEntry.session;
        if (session == null) return;
        Runnable pendingRunnable = pendingRemovals.get(session.sessionId);
        session.enabled = false;
        if (pendingRunnable != null) handler.removeCallbacks(pendingRunnable);

        // The session is removed unless the swipe is undone within five seconds
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // cancelRemoval deletes the key, so an undo that happens before this runs stops
                // the deletion.
                if (pendingRemovals.get(session.sessionId) != null) {
                    removeSession(sessionEntry);
                }
            }
        };
        activeSessions.add(sessionEntry);
        pendingRemovals.put(session.sessionId, runnable);
        handler.postDelayed(runnable, 5000L);
    }

    /**
     * Does nothing when no animation was ever created or the fragment has no context; otherwise it
     * stops the pulse and sets the button back to gray.
     */
    public void stopFilterAnimation() {
        if ((buttonAnimator != null) && (getContext() != null)) {
            buttonAnimator.cancel();
            filterButton.setBackgroundColor(getResources().getColor(R.color.gray));
        }
    }

    protected void openFilter() {
        stopFilterAnimation();
        Intent i = new Intent(getActivity(), FilterActivity.class);
        startActivity(i);
    }

    /**
     * Used both for an undo swipe and as the first step of removeSession; it clears the pending
     * key, the runnable and the activeSessions entry, and re-enables the session.
     */
    protected void cancelRemoval(final SessionEntry sessionEntry) {
        final Session session = sessionEntry.session;
        if (session == null) return;

        Runnable pendingRunnable = pendingRemovals.get(session.sessionId);
        session.enabled = true;
        if (pendingRunnable != null) handler.removeCallbacks(pendingRunnable);
        pendingRemovals.remove(session.sessionId);
        activeSessions.remove(sessionEntry);
    }

    /**
     * Returns before doing anything when getActivity() is null, so the pending key and entry stay in place.
     * Otherwise pending state is cleared first and the list changes run on the UI thread.
     */
    protected void removeSession(final SessionEntry sessionEntry) {

        final Session session = sessionEntry.session;

        Activity activity = getActivity();
        if (activity == null) return;

        cancelRemoval(sessionEntry);

        Logger.logInfo(tag, "Remove session: " + session.sessionId);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The index is looked up when this runs, not when the swipe happened, because
                // earlier removals may have shifted positions.
                int index = visibleSessions.indexOf(sessionEntry);
                Logger.logInfo(tag, "Remove at " + index);
                sessions.remove(session);

                // An index of -1 means the entry is no longer visible, for example after a
                // refresh; the session is still removed and synced, but the adapter is not
                // notified.
                if (index >= 0) {
                    visibleSessions.remove(index);
                    getAdapter().notifyItemRemoved(index);
                }
                activeSessions.remove(sessionEntry);
                Session.syncDeletions(session);
            }
        });
    }

    /**
     * Passes the id under the extra key "session"; does nothing when the fragment is detached.
     */
    public void openReviewSession(int sessionId) {

        Activity activity = getActivity();
        if (activity == null) return;

        Intent i = new Intent(activity, ReviewSessionActivity.class);
        i.putExtra("session", sessionId);
        activity.startActivity(i);
    }

    /**
     * Runs only while KNOWS_FILTER_ACTIVITY is false (its default). The button pulses gray to red
     * over 2000 ms and reverses forever until stopFilterAnimation cancels it, which openFilter
     * does. The preference is not set here.
     */
    public void startFilterAnimation() {
        if (!AppPreferences.getBoolean("KNOWS_FILTER_ACTIVITY", false)) {
            int colorFrom = getResources().getColor(R.color.gray);
            int colorTo = getResources().getColor(R.color.mantisRed);
            buttonAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            buttonAnimator.setDuration(2000);
            buttonAnimator.setRepeatMode(ValueAnimator.REVERSE);
            buttonAnimator.setRepeatCount(ValueAnimator.INFINITE);
            buttonAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    filterButton.setBackgroundColor((Integer) animator.getAnimatedValue());
                }

            });
            buttonAnimator.start();
        }
    }

    /**
     * Must run before onResume, which uses filterText, filterWarningLabel, filterButton and
     * noDataView. A grid with a span of 1 gives a single column.
     */
    protected void setupViews(View rootView) {
        noDataView = rootView.findViewById(R.id.noData);

        filterWarningLabel = rootView.findViewById(R.id.label_filter_warning);
        filterText = rootView.findViewById(R.id.text_filter);
        filterButton = rootView.findViewById(R.id.button_filter);

        RecyclerView listView;
        listView = rootView.findViewById(R.id.history_list);
        listView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        listView.setAdapter(getAdapter());

        // Drag directions are 0 and swipes go left or right; either direction toggles the same
        // pending state.
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                // Only SessionViewHolder rows can be swiped; any other row type returns 0 and
                // cannot be moved.
                if (viewHolder instanceof SessionViewHolder) {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }
                return 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging is disabled, so rows are never reordered.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                Logger.logInfo(tag, "SWIPE");
                int position = viewHolder.getAdapterPosition();

                // The adapter position indexes visibleSessions directly.
                SessionEntry sessionEntry = visibleSessions.get(position);
                Session session = sessionEntry.session;
                if (session == null) return;


                // A swipe toggles: an enabled session is scheduled for removal, and a disabled one
                // (already pending) is restored.
                if (session.enabled) {
                    scheduleRemoval(sessionEntry);
                } else {
                    cancelRemoval(sessionEntry);
                }
                // Rebinds the row so the swiped-away view is drawn again in its new enabled or
                // disabled state instead of staying off screen.
                getAdapter().notifyItemChanged(position);

            }
        };

        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(listView);

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilter();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Synchronize deletions
        for (int i = 0; i < activeSessions.size(); i++) {
            Session session = activeSessions.get(i).session;
            if (session != null) {
                Session.syncDeletions(session);
            }
        }
        activeSessions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        filterManager = SessionFilter.fromPreferences();

        filterText.setText(filterManager.getSummary(getContext()));
        // With more than one filter active, the warning label shows and the button is red;
        // otherwise the label is gone and the button is gray.
        if (filterManager.hasMultipleFilters()) {
            filterWarningLabel.setVisibility(View.VISIBLE);
            filterButton.setBackgroundColor(getResources().getColor(R.color.mantisRed));
        } else {
            filterWarningLabel.setVisibility(View.GONE);
            filterButton.setBackgroundColor(getResources().getColor(R.color.gray));
        }

        // The empty view depends on the count of all stored sessions, not on the filtered list.
        if (SessionHistory.countAllSessions() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }

        refreshContent();
    }
}
