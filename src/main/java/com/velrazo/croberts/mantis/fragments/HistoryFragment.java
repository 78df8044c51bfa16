/*
 * Builds the history list. refreshContent reloads subusers, loads a SessionHistory through the
 * inherited filterManager, and fills visibleSessions with one statistics row followed by one row
 * per session, each paired with its shots looked up by session id. The inner adapter reads
 * visibleSessions directly and picks a stats or session view holder for each row by whether the
 * entry carries the overall history. Session rows draw a compact, read-only target of their shots
 * and open the session review on tap. The stats row shows totals and hides a daily or weekly block
 * that would repeat a wider period.
 */
package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.customviews.BaseViewHolder;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryPlacementView;
import com.velrazo.croberts.mantis.fragments.screens.BaseHistoryFragment;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.SessionHistory;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.archerytrace.ArcherySession;
import com.velrazo.croberts.mantis.heatmap.subuser.SubuserManager;
import com.velrazo.croberts.mantis.util.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class HistoryFragment extends BaseHistoryFragment {
    /**
     * Returned by getAdapter; refreshContent notifies this same instance after it rebuilds the
     * rows.
     */
    protected HistoryAdapter adapter = new HistoryAdapter();

    @Override
    protected void refreshContent() {
        SubuserManager.reload();
        SessionHistory history = SessionHistory.load(filterManager);
        sessions = history.getSessions();
        // The filter animation starts only when more than seven sessions load; with exactly seven
        // it does not.
        if (history.getSessions().size() > 7){
            startFilterAnimation();
        }
        // The list is cleared and rebuilt on every refresh, so afterwards index 0 holds the
        // statistics entry.
        visibleSessions.clear();

        // The first row holds the overall statistics
        SessionEntry entry = new SessionEntry();
        entry.progress = history;
        visibleSessions.add(entry);


        // Shots are grouped by session id; get returns null for a session with no key in the
        // table, and that null is what the row receives.
        Hashtable<Integer, ArrayList<Shot>> shots = history.getShotsBySession();
        Logger.logInfo(tag, sessions.size() + " sessions found");
        for(int i=0; i < sessions.size(); i++){
            // The check runs before each add, so indexes 0 through 500 are kept: at most 501
            // session rows plus the statistics row, 502 rows in all.
            if (i> 500){
                break;
            }
            entry = new SessionEntry();
            entry.session = sessions.get(i);
            entry.shots = shots.get(entry.session.sessionId);


            visibleSessions.add(entry);
        }

        Logger.logInfo(tag, "There are " + visibleSessions.size() + " rows!");
        // A full data-set change is signalled because the whole list, statistics row included, was
        // replaced.
        adapter.notifyDataSetChanged();
    }


    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        setupViews(view);
        return view;
    }

    private class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {

            // Only the statistics entry sets progress, so a non-null progress yields type 0 and
            // every session entry yields 3; onCreateViewHolder and onBindViewHolder branch on
            // these same two values.
            SessionEntry entry = visibleSessions.get(position);
            // 0 is the statistics row, 3 a session row
            if (entry.progress == null){
                return 3;
            }


            return 0;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Any type other than 0 gets a session row, so type 3 lands here.
            if (viewType == 0){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_stats, parent, false);
                return new StatsViewHolder(view);
            }

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
            return new SessionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final SessionEntry entry = visibleSessions.get(position);
            // The type is recomputed from the same entry that chose the holder in
            // onCreateViewHolder, so each cast below matches the holder's class.
            if (getItemViewType(position) == 0){
                StatsViewHolder statsViewHolder = (StatsViewHolder) holder;
                statsViewHolder.bind(visibleSessions.get(position).progress);
            }else if (getItemViewType(position) == 3){
                SessionViewHolder sessionViewHolder = (SessionViewHolder) holder;
                sessionViewHolder.bind(entry);
            }
        }

        @Override
        public int getItemCount() {
            return visibleSessions.size();
        }



        public class SessionViewHolder extends BaseViewHolder{
            private ArcheryPlacementView placementView;
            private TextView averageScoreLabel;

            public SessionViewHolder(View itemView) {
                super(itemView);
                placementView = itemView.findViewById(R.id.view_placement);
                averageScoreLabel = itemView.findViewById(R.id.text_avg_score);
            }

            public void bind(final SessionEntry entry) {
                final Session session = entry.session;
                bindSession(session);


                placementView.compactMode = true;
                placementView.readOnly = true;
                // The session is cast to ArcherySession to build the target, so every session in
                // the history must be one, or this throws ClassCastException.
                placementView.setTarget(((ArcherySession) session).buildTargetSpec());
                placementView.setShots(entry.shots);
                placementView.redraw();

                // A disabled session is not opened: a tap calls cancelRemoval on the captured
                // entry and rebinds only that row, found by its current position in
                // visibleSessions.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (session.enabled) {
                            openReviewSession(session.sessionId);
                        } else {
                            cancelRemoval(entry);
                            HistoryAdapter.this.notifyItemChanged(getFragment().visibleSessions.indexOf(entry));
                        }
                    }
                });


                String gunType;
                // Type 4 maps to the recurve string and 5 to the compound string; any other value
                // shows the generic bow_type string.
                if (session.gunType == 4){
                    gunType = getString(R.string.recurve);
                }else if (session.gunType == 5){
                    gunType =getString( R.string.compound);
                }else{
                    gunType = getString(R.string.bow_type);
                }
                try {
                    // The plural form is chosen by the shot count, which is passed again as a
                    // format argument after the bow type; if formatting throws, the catch writes a
                    // plain "type - N Shots" title instead.
                    titleLabel.setText(getResources().getQuantityString(R.plurals.number_shots, session.getShotCount(), gunType, session.getShotCount()));
                }catch (Exception ex){
                    titleLabel.setText(gunType + " - " + session.getShotCount() + " Shots");
                }

                // The pattern has no required integer digit, so 8.46 shows as 8.5 and 0.5 as .5.
                DecimalFormat format = new DecimalFormat("#.0");
                averageScoreLabel.setText(format.format(session.averageScore));

                detailView.setVisibility(View.GONE);


            }

        }

        /**
         * Gives the click listener in SessionViewHolder the enclosing fragment, so it can find the
         * entry's row index in visibleSessions.
         */
        final HistoryFragment getFragment(){
            return HistoryFragment.this;
        }

        public class StatsViewHolder extends RecyclerView.ViewHolder {
            private TextView totalShotsLabel;
            private TextView totalSessionsLabel;
            private TextView totalAverageLabel;
            private View weeklyContainer;
            private TextView weeklyShotsLabel;
            private TextView weeklySessionsLabel;
            private TextView weeklyAverageLabel;
            private View dailyContainer;
            private TextView dailyShotsLabel;
            private TextView dailySessionsLabel;
            private TextView dailyAverageLabel;

            public StatsViewHolder(View itemView) {
                super(itemView);
                totalShotsLabel = itemView.findViewById(R.id.label_total_shots);
                totalSessionsLabel = itemView.findViewById(R.id.label_total_sessions);
                totalAverageLabel = itemView.findViewById(R.id.label_total_average);
                weeklyContainer = itemView.findViewById(R.id.view_weekly);
                weeklyShotsLabel = itemView.findViewById(R.id.label_weekly_shots);
                weeklySessionsLabel = itemView.findViewById(R.id.label_weekly_sessions);
                weeklyAverageLabel = itemView.findViewById(R.id.label_weekly_average);
                dailyContainer = itemView.findViewById(R.id.view_daily);
                dailyShotsLabel = itemView.findViewById(R.id.label_daily_shots);
                dailySessionsLabel = itemView.findViewById(R.id.label_daily_sessions);
                dailyAverageLabel = itemView.findViewById(R.id.label_daily_average);
            }

            public void bind(SessionHistory progress) {


                final int week = progress.weekSessions;
                final int day = progress.todaySessions;
                Logger.logInfo(tag, "total: " + progress.totalSessions + " weekly: " + progress.weekSessions + " daily: " + progress.todaySessions);

                totalSessionsLabel.setText("" + progress.totalSessions);
                totalShotsLabel.setText("" + progress.totalShots);
                // Counts are shown as plain integers. The averages use %.1f in the default locale,
                // rounding half up, so 7.25 becomes 7.3.
                totalAverageLabel.setText(String.format("%.1f", progress.averageScore));

                weeklySessionsLabel.setText("" + week);
                weeklyShotsLabel.setText("" + progress.weekShots);
                weeklyAverageLabel.setText(String.format("%.1f", progress.weekAverageScore));

                dailySessionsLabel.setText("" + day);
                dailyShotsLabel.setText("" + progress.todayShots);
                dailyAverageLabel.setText(String.format("%.1f", progress.todayAverageScore));



                // Hide a period that adds nothing over the wider one
                if (day == 0 || day == progress.totalSessions){
                    Logger.logInfo(tag, "Hide Daily");
                    dailyContainer.setVisibility(View.GONE);
                }else{
                    dailyContainer.setVisibility(View.VISIBLE);
                }

                // Weekly hides when it is empty or equals today. With total 10, week 3 and day 3,
                // the daily block shows because 3 is not 10, and the weekly block hides because 3
                // equals 3. Daily hides instead when it equals the total, which covers the case
                // where every session is from today.
                if (week == 0 || week == day){
                    Logger.logInfo(tag, "Hide Weekly");
                    weeklyContainer.setVisibility(View.GONE);
                }else{
                    weeklyContainer.setVisibility(View.VISIBLE);
                }

            }
        }
    }

}
