/*
 * Abstract base for fragments that show problem feedback, either for a saved round passed to
 * setRound or for DataController's live session when no round is set. With a saved round most data
 * callbacks return early, and onActivityCreated draws the round once. In live mode onResume
 * registers the fragment as a listener and calls onRefresh. onRefresh clears the buttons, replays
 * every shot of the session through the subclass's bindShot, and then shows the round summary if
 * recording has stopped. Subclasses must build their layout through createView so that the view
 * fields exist. Tapping a problem button opens DescriptionActivity for that label, and a course
 * run in state 4 ties these views to CourseManager.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.DescriptionActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.CourseManager;
import com.velrazo.croberts.mantis.heatmap.Drill;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.heatmap.ShotLabels;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.ViewThemeUtils;

import java.util.ArrayList;

public abstract class ShotFeedbackFragment extends Fragment implements DataController.DataListener, View.OnClickListener {
    protected TextView primaryProblemButton;
    protected TextView secondaryProblemButton;
    protected TextView possibleCausesView;
    protected TextView dateView;
    protected TextView statusView;
    protected View swipeView;
    /**
     * When true, shouldShowHint returns false; this class only reads it there.
     */
    protected boolean suppressed = false;
    /**
     * Null means the fragment follows DataController's current session; most callbacks test this
     * field to decide whether to react.
     */
    private Session round;

    /**
     * Open the description page for the tapped problem; good-shot labels are ignored
     *
     * @param view the tapped problem button
     */
    private void openProblemDescription(View view) {
        // Finish the course once drill 0 of this round has five shots
        if(hasRound() && CourseManager.getInstance().isRunning()) {
            // State 4 is the only course state checked here; refreshDisplay makes the buttons
            // blink under the same state, drill and shot-count test.
            int state = CourseManager.getState();

            if(state == 4) {
                if(round.drillId == 0 && round.getShotCount() == 5) {
                    CourseManager.finish();
                }
            }
        }


        // Post description
        TextView tv = (TextView) view;
        // The button's visible text is both the label that is filtered below and the value handed
        // to DescriptionActivity.
        String problem = tv.getText().toString();

        // Praise labels have no description page, so nothing opens; the course-finish check above
        // has already run by then.
        if(problem.equals(getString(R.string.GREAT_SHOT)) || problem.equals(getString(R.string.GOOD_SHOT)) ||
            problem.equals(getString(R.string.GREAT_SHOOTING))) {
            return;
        }
        Intent intent = new Intent(getActivity(),DescriptionActivity.class);
        // DescriptionActivity receives the label under the extra key "problem".
        intent.putExtra("problem", problem);
        getActivity().startActivity(intent);
    }

    /* Common methods to show rounds and shots */
    private void refreshDisplay() {
        // Any exception from formatting, for example a null round or timestamp, is swallowed and
        // the date is left as it was.
        if (dateView != null) {
            try {
                dateView.setText(DisplayUtil.dateFormat.format(round.timeStamp));
            } catch(Exception e) {}
        }

        // A non-null statusView turns off the button updates here and in every other display
        // method of this class.
        if (primaryProblemButton != null && statusView == null) {
            showRound(round);

            if(CourseManager.getInstance().isRunning() && CourseManager.getState() == 4) {
                if(round.drillId == 0 && round.getShotCount() == 5) {
                    // Both buttons share one throb animation to mark the round that completes
                    // drill 0 of the running course.
                    Animation blinkAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.throb);
                    primaryProblemButton.startAnimation(blinkAnimation);
                    secondaryProblemButton.startAnimation(blinkAnimation);
                } else {
                    // For any other round, a running animation is cancelled and cleared so that
                    // the buttons stop blinking.
                    if (primaryProblemButton.getAnimation() != null) {
                        primaryProblemButton.getAnimation().cancel();
                    }
                    primaryProblemButton.setAnimation(null);
                    if (secondaryProblemButton.getAnimation() != null) {
                        secondaryProblemButton.getAnimation().cancel();
                    }
                    secondaryProblemButton.setAnimation(null);
                }
            }
        }
    }

    @Override
    public void onRecordingStarted() {
        // A saved round ignores live recording.
        if (hasRound()) {
            return;
        }

        if (getActivity() == null) return;

        // Hides the previous feedback while the new recording is under way.
        if (primaryProblemButton != null && statusView == null) {
            primaryProblemButton.setVisibility(View.INVISIBLE);
            secondaryProblemButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Get the round to show based on the context (live or record)
     */
    protected Session getCurrentRound() {
        if(hasNoRound()) {
            return DataController.getInstance().currentSession;
        } else {
            return round;
        }
    }

    public void hideSwipe() {
        if(swipeView != null) {
            swipeView.setVisibility(View.GONE);
        }
    }

    /**
     * Update the correct question and suggested answer based on the current round
     */
    public void showRound(Session session) {
        // getSummary gives the round's problem label; ShotLabels maps it to a cause text, and null
        // hides the second button.
        String theProblem = session.getSummary();
        String theCause = ShotLabels.getLabel(getContext(), theProblem);

        if (primaryProblemButton != null && statusView == null) {
            primaryProblemButton.setText(theProblem);
            primaryProblemButton.setVisibility(View.VISIBLE);
            possibleCausesView.setVisibility(View.VISIBLE);
            if (secondaryProblemButton != null) {
                if (theCause == null) {
                    secondaryProblemButton.setVisibility(View.INVISIBLE);
                } else {
                    secondaryProblemButton.setText(theCause);
                    secondaryProblemButton.setVisibility(View.VISIBLE);
                }
            }

            // An average of 90 or more hides the causes caption. For example, 92 also replaces the
            // label with GREAT_SHOOTING and hides the cause, while 96 keeps the summary label.
            if(session.averageScore >= 90) {
                possibleCausesView.setVisibility(View.INVISIBLE);
            }

            if(session.averageScore >= 90 && session.averageScore < 95) {
                primaryProblemButton.setText(R.string.GREAT_SHOOTING);
                secondaryProblemButton.setVisibility(View.INVISIBLE);
            }

            // These checks run after the score rules, so a deleted session hides all three views
            // whatever its score.
            if(session.deleted) {
                possibleCausesView.setVisibility(View.INVISIBLE);
                primaryProblemButton.setVisibility(View.INVISIBLE);
                secondaryProblemButton.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Update the correct question and suggested answer based on the given shot
     */
    protected void showShot(Shot shot) {
        // Per-shot feedback is shown only in live mode.
        if(hasRound()) return;

        String theProblem = null;
        String theCause = null;

        if (primaryProblemButton != null && statusView == null) {
            primaryProblemButton.setVisibility(View.VISIBLE);
            secondaryProblemButton.setVisibility(View.INVISIBLE);

            // Example: a shot scoring 93 with any label other than GREAT_SHOT is shown as
            // GOOD_SHOT with no cause. A GREAT_SHOT label, or any score under 90, keeps the shot's
            // own label and looks up its cause.
            if(shot.score >= 90 && !shot.problemString.equals(getString(R.string.GREAT_SHOT))) {
                theProblem = getString(R.string.GOOD_SHOT);
            } else {
                theProblem = shot.problemString;
                theCause = ShotLabels.getLabel(getContext(), shot.problemString);
            }

            // Uses the same 90 threshold as above, so good shots never show the causes caption.
            if(shot.score >= 90.0f) {
                possibleCausesView.setVisibility(View.INVISIBLE);
            } else {
                possibleCausesView.setVisibility(View.VISIBLE);
            }

            if (theProblem != null)
                primaryProblemButton.setText(theProblem);

            if (theCause != null) {
                secondaryProblemButton.setText(theCause);
                secondaryProblemButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Checks to see if a round exists **/

    public boolean hasRound() {
        return round != null;
    }

    /** Checks to see if no round is set **/

    public boolean hasNoRound() {
        return round == null;
    }

    /* Common methods to show rounds and shots */
    public View createView(int resid, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses call this with their layout. It fills the fields that the other methods test
        // for null, so a layout that lacks some of these ids simply skips those parts.
        View v = inflater.inflate(resid, container, false);

        primaryProblemButton = v.findViewById(R.id.problemBtn);
        secondaryProblemButton = v.findViewById(R.id.problemBtn2);
        possibleCausesView = v.findViewById(R.id.possibleCauses);
        dateView = v.findViewById(R.id.dateView);

        swipeView = v.findViewById(R.id.swipe);
        if (swipeView != null) {
            ViewThemeUtils.applyPopupBackground(swipeView);
        }

        TextView swipeWhy = v.findViewById(R.id.swipeBtn);
        if (swipeWhy != null) {
            swipeWhy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSwipe();
                }
            });
        }

        // Both buttons go through onClick below; the second button is assumed present whenever the
        // first is.
        if (primaryProblemButton != null) {
            primaryProblemButton.setOnClickListener(this);
            secondaryProblemButton.setOnClickListener(this);
        }

        // The filler swap happens only if setRound was called before the view was created.
        if(hasRound()) {
            View buttonFiller = v.findViewById(R.id.button_filler);
            View spaceFiller = v.findViewById(R.id.space_filler);

            if(buttonFiller != null) {
                buttonFiller.setVisibility(View.GONE);
            }
            if(spaceFiller != null) {
                spaceFiller.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }

    /**
     * Set this before createView and onActivityCreated, which read it to choose the layout and to
     * draw the round.
     */
    public void setRound(Session round) {
        this.round = round;
    }

    /**
     * The hint appears only in live mode, while an enabled course runs in a nonzero state below 3,
     * on a drill of type 0. The current session must also have exactly five shots and the hint
     * must not be suppressed.
     */
    protected boolean shouldShowHint() {
        if(hasRound()) return false;

        DataController dc = DataController.getInstance();
        Drill drill = dc.getDrill();

        if(CourseManager.isEnabled() && CourseManager.getInstance().isRunning() &&
                CourseManager.getState() != 0 && CourseManager.getState() < 3 &&
                drill != null && drill.type == 0 &&
                dc.currentSession.getShotCount() == 5 && !suppressed) {

            return true;
        }

        return false;
    }

    protected void postSwipeAnimation() {
        if(swipeView == null) return;

        // The Handler uses the calling thread's looper, so call this from a thread that has one,
        // such as the main thread.
        Handler handler = new Handler();
        // After 1.2 s the swipe view becomes visible and fades in over 500 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (swipeView == null) {
                    return;
                }
                swipeView.post(new Runnable() {
                    public void run() {
                        swipeView.setVisibility(View.VISIBLE);
                        swipeView.setAlpha(1);
                        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                        animation.setDuration(500);
                        swipeView.startAnimation(animation);
                    }
                });

            }
        }, 1200);
    }

    @Override
    public void onRecordingStopped() {
        if(hasRound()) {
            return;
        }
        if (getActivity() == null) return;

        // With shots recorded, the round summary replaces the per-shot feedback; an empty session
        // clears the buttons instead.
        if (getCurrentRound().getShotCount() > 0) {
            showRound(getCurrentRound());
        } else {
            onReset();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved round is drawn once, after the view exists; live mode draws through onResume and
        // onRefresh instead.
        if(hasRound()) {
            refreshDisplay();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /* Rebuild the feedback from the shots of the current round */
    @Override
    public void onRefresh() {
        // Clears first, then replays the shots in order so the subclass can rebuild its state from
        // scratch.
        onReset();
        DataController dc = DataController.getInstance();

        // Either the saved round or the live session, depending on whether setRound was called.
        Session session = getCurrentRound();
        if(hasNoRound() && dc.recording) {
            onRecordingStarted();
        }


        ArrayList<Shot> shots = session.getShots();
        for (int i = 0; i < shots.size(); i++) {
            Shot s = shots.get(i);

            // Only the last shot is passed as new.
            if (i == session.getShots().size() - 1) {
                bindShot(s, true);
            } else {
                bindShot(s, false);
            }
        }

        // After a finished live recording that has shots, shows the summary just as
        // onRecordingStopped does.
        if(hasNoRound()) {
            if(!dc.recording && session.getShotCount() > 0) {
                onRecordingStopped();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.problemBtn:
                openProblemDescription(v);
                break;
            case R.id.problemBtn2:
                openProblemDescription(v);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fragment is registered only between onResume and onPause, so a paused fragment gets
        // no data callbacks.
        DataController.getInstance().listeners.remove(this);
    }

    @Override
    public void onReset() {
        if(hasRound()) {
            return;
        }

        Activity activity = getActivity();

        if(activity == null) return;

        // The hiding is posted to the main thread, and the recording flag is read when it runs, so
        // a recording that has started in the meantime keeps the buttons.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusView == null && primaryProblemButton != null && !DataController.getInstance().recording) {
                    primaryProblemButton.setVisibility(View.INVISIBLE);
                    secondaryProblemButton.setVisibility(View.INVISIBLE);
                    possibleCausesView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onSessionUpdated(Shot shot) {
        if(hasRound()) {
            return;
        }

        // Each new live shot is bound as the latest one.
        bindShot(shot, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers before refreshing so that shots added after the replay arrive through
        // onSessionUpdated.
        DataController.getInstance().listeners.add(this);

        onRefresh();
    }

    /**
     * Subclasses draw one shot. newShot is true for the latest shot and false for earlier shots
     * replayed by onRefresh.
     */
    protected abstract void bindShot(Shot shot, boolean newShot);
}
