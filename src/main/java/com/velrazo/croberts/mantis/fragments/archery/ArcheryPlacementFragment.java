/*
 * Lets the user place arrows on a target face by dragging a finger over a coordinate view, and
 * shows the selected shot's number and score. The coordinate view reports touches through the
 * FingerListener callbacks. The fragment forwards them to the placement view, and when the finger
 * lifts it saves the selected shot's land point through the ArcheryController singleton. The lock
 * flag is copied into coordinateView.locked, and drags are ignored while it is set or while the
 * controller is dirty. onResume sets the target, listener and lock and then calls refresh to draw
 * the selected shot; onPause detaches the listener.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryCoordinateView;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryHelpDialog;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryPlacementView;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.archerytrace.ArcherySession;
import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;
import com.velrazo.croberts.mantis.util.Logger;

public class ArcheryPlacementFragment extends ArcheryBaseFragment implements
        View.OnClickListener,
        ArcheryHelpDialog.HelpDismissListener,
        ArcheryCoordinateView.FingerListener {

    private ArcheryPlacementView placementView;
    private ArcheryCoordinateView coordinateView;
    private TextView shotLabel;
    private TextView scoreLabel;
    private ImageView lockButton;
    private ArcheryHelpDialog helpDialog;
    /**
     * Mirrors coordinateView.locked; toggleLock flips it and onResume overwrites it from the
     * controller's isOfficial flag.
     */
    private boolean locked = false;
    private String logTag = "ArcheryPlacementFragment";

    @Override
    public void onDataChanged() {
    }

    /**
     * helpDialog stays non-null while a dialog is open and onHelpDismissed resets it, so repeated
     * taps on help never stack a second dialog.
     */
    private void showHelp() {
        if (getActivity() == null) {
            return;
        }

        if (helpDialog == null) {
            helpDialog = new ArcheryHelpDialog(this);
            helpDialog.show(getActivity());
        }
    }

    /**
     * Also clears the red highlight that onCenterSet puts on the button when the user drags while
     * locked.
     */
    private void toggleLock() {
        locked = !locked;

        lockButton.setBackgroundColor(Color.TRANSPARENT);
        if(!locked) {
            lockButton.setImageDrawable(ContextCompat
                    .getDrawable(getContext(), R.drawable.unlock_24_white));
        } else {
            lockButton.setImageDrawable(ContextCompat
                    .getDrawable(getContext(), R.drawable.lock_24_white));
        }

        coordinateView.locked = locked;


    }

    /**
     * A null shot resets both labels. The number comes from the controller's selected index, not
     * from the shot, so index 0 shows "#1". The score shows "X" when the shot has target
     * coordinates, otherwise its target_score extra.
     */
    public void updateScore(ArcheryShot shot) {
        if (shot == null) {
            // Clear the score display
            Logger.logInfo(logTag, "SHOT IS Null cannot update score");
            shotLabel.setText(R.string.shot);
            scoreLabel.setText("");
        } else {
            Logger.logInfo(logTag, "SHOT update score");
            int shotNumber = ArcheryController.getInstance().getSelectedIndex();
            String scoreText = getString(R.string.score);
            shotLabel.setText("#"+(shotNumber+1)+" "+scoreText);
            Logger.logInfo(logTag, "SHOT update score "+(shotNumber+1)+" "+shot.extras.optInt("target_score"));


            if (shot.hasTargetCoords() == true) {
                scoreLabel.setText("X");
            } else {
                scoreLabel.setText(shot.extras.optInt("target_score") + "");
            }
        }

        Logger.logInfo(logTag, "update score done!");

    }


    /**
     * Refreshes the labels first. The placement view is touched only after onCreateView has bound
     * it. Its shot list is replaced by the session's shots, or emptied for a null shot, before the
     * single redraw.
     */
    @Override
    public void onShotChanged(ArcheryShot shot, boolean update) {
        updateScore(shot);

        if (placementView != null) {
            placementView.setShot(shot);

            if (placementView.zoomOffset != null) {
                placementView.focusSelectedTarget();
            }

            if (shot == null) {
                placementView.setShots(null);
            } else {
                ArcherySession session = ArcheryController.getInstance().getSession();
                placementView.setShots(session.getShots());
            }

            placementView.redraw();
        }

    }

    /**
     * Runs on every center change from the coordinate view. The lock highlight turns red only
     * while a finger is down on a locked view, as feedback that the drag is refused.
     */
    @Override
    public void onCenterSet(Point2 center) {
        if (coordinateView.fingerDown && locked) {
            lockButton.setBackgroundColor(getResources().getColor(R.color.heat_red));
        } else {
            lockButton.setBackgroundColor(Color.TRANSPARENT);
        }

        // On a target with sub-faces, the face under the center is auto-selected only while not
        // zoomed. This step and the highlight run before the early return, so they still work when
        // locked or dirty.
        if (placementView.getTarget().subFaces.size() > 0 && placementView.zoomOffset == null) {
            placementView.selectTargetAt(center, true);
        }

        if (ArcheryController.getInstance().dirty || locked) {
            return;
        }

        Point2 finger = coordinateView.getFinger();

        // While the finger is down, the selected shot follows it, scaled by the coordinate view's
        // frame size. On lift, the shot's land point is saved first, then the drag is ended with a
        // null center and the finger cleared.
        if (coordinateView.fingerDown) {
            //place arrow
            placementView.referenceFrame = coordinateView.frameSize;
            placementView.dragShotTo(finger, coordinateView.getCenter());
        } else {
            ArcheryShot shot = placementView.getSelected();
            if (shot != null) {
                Point2 pos = shot.getLandPoint();
                if (pos != null) {
                    Logger.logInfo(logTag, "Saving... " + pos);
                    ArcheryController.getInstance().saveSession(pos);
                }
            }

            placementView.dragShotTo(finger, null);
            coordinateView.clearFinger();
        }

        // Labels are refreshed from the controller's selected end, which picks up the score of a
        // shot that was just saved.
        updateScore(ArcheryController.getInstance().getSelectedEnd());
    }

    @Override
    public void onFingerChanged(Point2 finger) {
        lockButton.setBackgroundColor(Color.TRANSPARENT);
        // Passes false here, where onCenterSet passes true to the same selection call.
        placementView.selectTargetAt(finger, false);
    }

    @Override
    public void onHelpDismissed() {
        helpDialog = null;
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archery_placement, container, false);

        placementView = view.findViewById(R.id.view_placement);
        coordinateView = view.findViewById(R.id.view_coordinate);
        shotLabel = view.findViewById(R.id.label_shot);
        scoreLabel = view.findViewById(R.id.label_score);
        lockButton = view.findViewById(R.id.button_lock);

        view.findViewById(R.id.button_help).setOnClickListener(this);
        lockButton.setOnClickListener(this);

        placementView.editable = true;

        // Waits for the first layout so the coordinate view has its size. The listener removes
        // itself, so the target and zoom margin are handed over only once.
        final ViewTreeObserver observer = coordinateView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    coordinateView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    coordinateView.set(placementView.getTarget());
                    placementView.setZoomMargin(coordinateView.getResolutionZoomMargin());
                }
            });
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_help:
                showHelp();
                break;
            case R.id.button_lock:
                toggleLock();
                break;
        }
    }

    @Override
    public void refresh() {
        ArcheryShot shot = ArcheryController.getInstance().getSelectedEnd();
        onShotChanged(shot, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is cleared here and set again in onResume.
        coordinateView.fingerListener = null;
    }

    @Override
    public void onNewSession() {
        onShotChanged(null, false);
    }

    /**
     * Runs on every return to the page. The target is set again here because the controller's
     * target config may have changed while the page was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        placementView.setTarget(ArcheryController.getInstance().getTargetConfig());
        coordinateView.fingerListener = this;

        //Override the lock if unofficial
        if(ArcheryController.getInstance().isOfficial==true) {
            locked = false;
            lockButton.setImageDrawable(ContextCompat
                    .getDrawable(getContext(), R.drawable.unlock_24_white));
        }
        else {
            // Unofficial sessions always reopen locked, discarding any toggle made before the
            // pause.
            locked = true;
            lockButton.setImageDrawable(ContextCompat
                    .getDrawable(getContext(), R.drawable.lock_24_white));
        }
        coordinateView.locked = locked;
        // The page shows the arrow the controller has selected, on opening and after another page picked one.
        refresh();
    }
}
