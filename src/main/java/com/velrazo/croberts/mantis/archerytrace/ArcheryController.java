/*
 * Holds one shared archery session and the end (an ArcheryShot) currently selected in it, and
 * pushes selection changes to registered ControllerListener overlays. Callers attach or set a
 * session, which numbers its ends and selects the last one. setSelectedEnd notifies each listener
 * with onReset then onSelectionChanged, while onEndChanged uses the reverse order. Getters derive
 * face type, cant, handedness and target face from the session, falling back to defaults when none
 * is held. saveSession stores the landing point on the selected end, recomputes session totals
 * from every shot's extras and writes the session to the database.
 */
package com.velrazo.croberts.mantis.archerytrace;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.bow.target.TargetFace;
import com.velrazo.croberts.mantis.bow.target.TargetFactory;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;

public class ArcheryController {

    /**
     * Created on the first getInstance call and then reused for every later call.
     */
    private static ArcheryController instance = null;

    public static float tolerance = 0.05f;

    public interface ControllerListener {

        void onReset();
        void onSelectionChanged(ArcheryShot shot, boolean track);
    }

    public static ArcheryController getInstance() {
        if(instance == null) {
            instance = new ArcheryController();
        }

        return instance;
    }

    private String tag = "ArcheryController";

    /**
     * Listeners are notified in insertion order; a listener added twice is notified twice.
     */
    private ArrayList<ControllerListener> overlays = new ArrayList();
    private ArcherySession session;
    private ArcheryShot selectedEnd;

    /**
     * Set by setSession: true only when a non-null session with sessionId 0 is passed. While
     * false, attachSession ignores its argument and getFaceType reads the gun type from the held
     * session instead of app settings.
     */
    public boolean isOfficial = true;

    /**
     * Cleared by setSession whenever a new session is installed.
     */
    public boolean dirty = false;

    public void addOverlay(ControllerListener listener) {
        overlays.add(listener);
    }

    /**
     * Removes the end from the session, then reselects the session's last shot and gives each
     * listener the new selection before its reset; a session must already be held, since both
     * steps dereference it.
     */
    public void onEndChanged(ArcheryShot shot) {
        this.session.removeShot(shot);
        selectedEnd = getCurrentEnd();
        for(ControllerListener listener : overlays) {
            listener.onSelectionChanged(selectedEnd, false);
            listener.onReset();
        }
    }

    /**
     * True for gun types 4 through 7, or for any type when the build-wide ARCHERY_ONLY flag is
     * set.
     */
    public static boolean isArcheryGunType(int gunType) {
        return AppConstants.ARCHERY_ONLY
                || gunType == 4 || gunType == 5 || gunType == 6 || gunType == 7;
    }

    /**
     * Takes effect only in official mode. The last shot is restored before it is selected, so
     * listeners receive a restored shot; a null last shot clears the selection.
     */
    public void attachSession(ArcherySession session) {
        if(!isOfficial)
            return;

        this.session = session;
        ArcheryShot lastShot = (ArcheryShot) session.getLastShot();
        if(lastShot != null) {
            lastShot.restore();
        }
        setSelectedEnd(lastShot);
    }

    /**
     * Official mode reads the gun type from the debug log settings; otherwise it comes from the
     * held session, or is 4 when there is none.
     */
    public int getFaceType() {
        int type;
        if(isOfficial) {
            type = AppSettings.getDebugLog().getGunType();
        } else {
            Session session = this.session;
            if(session != null) {
                type = session.gunType;
            } else {
                type = 4;
            }
        }

        return type;
    }

    public double getCantAdjust() {
        ArcherySession session = this.session;
        return session == null ? 0 : session.getCantAdjust();
    }

    /**
     * A session must be held, and its last shot is cast to ArcheryShot, so the session's shots
     * must be ArcheryShot instances.
     */
    public ArcheryShot getCurrentEnd() {
        return (ArcheryShot) this.session.getLastShot();
    }

    public ArcheryShot getSelectedEnd() {
        return selectedEnd;
    }

    /**
     * Linear search with equals over the session's shots, returning -1 when nothing is selected or
     * the selected end is not in the session. Example: with three shots and the second one
     * selected, the result is 1.
     */
    public int getSelectedIndex() {
        int selectedIndex = -1;
        if(selectedEnd != null) {
            for(int i = 0; i < session.getShots().size(); i++) {
                Shot shot = this.session.getShots().get(i);
                if(shot.equals(selectedEnd)) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        return selectedIndex;
    }

    public ArcherySession getSession() {
        return session;
    }

    /**
     * Throws when index is outside 0 to getEndCount() - 1.
     */
    public ArcheryShot getEnd(int index) {
        return (ArcheryShot) session.getShots().get(index);
    }

    public int getEndCount() {
        return session == null ? 0 : session.getShots().size();
    }

    /**
     * Builds a new list on each call, so adding or removing entries does not change the session's
     * own list; empty when no session is held.
     */
    public ArrayList<ArcheryShot> getEnds() {
        ArrayList<ArcheryShot> ends = new ArrayList();
        if(session != null) {
            for(Shot shot : session.getShots()) {
                ends.add((ArcheryShot) shot);
            }
        }

        return ends;
    }

    /**
     * No session gives the factory default face, sessionId 0 builds the face from the current
     * ArcherySettings, and any other session builds it from the target values stored in its own
     * extras.
     */
    public TargetFace getTargetConfig() {
        return session == null ? TargetFactory.defaultTarget() :
                session.sessionId == 0 ?  ArcherySettings.getInstance().buildTarget()
                        : session.buildTargetSpec();
    }

    /**
     * Defaults to right-handed with no session; FormTip.analyzeShot uses this to pick the handed
     * tips.
     */
    public boolean isRightHanded() {
        return session == null ? true : session.rightHanded;
    }

    public void removeOverlay(ControllerListener listener) {
        overlays.remove(listener);
    }

    /**
     * Does nothing without a selected end. After the land point is saved, all shots are rescanned,
     * so the totals cover every scored shot in the session, not just the selected one.
     */
    public void saveSession(Point2 landPoint) {
        ArcheryShot selectedEnd = this.selectedEnd;
        if(selectedEnd != null) {
            selectedEnd.saveLandPoint(session, landPoint);

            // update session total
            int arrows = 0;
            int score = 0;
            int xCount = 0;
            for(Shot shot : session.getShots()) {
                // A missing target_score yields -1, which keeps that shot out of arrows, score and
                // x count. Example: scores 10 and 9 plus one unscored shot give arrows 2, score
                // 19.
                int shotScore = shot.extras.optInt("target_score", -1);
                if(shotScore >= 0) {
                    arrows++;
                    score += shotScore;
                    if(shot instanceof ArcheryShot) {
                        // total_x counts scored ArcheryShots that have target coordinates.
                        xCount += ((ArcheryShot)shot).hasTargetCoords() ? 1 : 0;
                    }
                }
            }
            try {
                session.extras.put("total_score", score);
                session.extras.put("total_arrows", arrows);
                session.extras.put("total_x", xCount);
            } catch (JSONException e) {
                Logger.logError(tag, e + "", e);
            }

            Logger.logInfo(tag, "session extras: " + session.extras.toString());

            // Runs after the extras are updated, so the new totals are persisted with the session.
            session.updateDb();
        }
    }

    /**
     * Each listener is reset before it receives the new selection, so an overlay can drop its old
     * drawing first.
     */
    public void setSelectedEnd(ArcheryShot end) {
        selectedEnd = end;
        for (ControllerListener listener : overlays) {
            listener.onReset();
            listener.onSelectionChanged(end, false);
        }
    }

    /**
     * Clears the selection first. A null argument takes DataController's current session; passing
     * the session already held only reselects its last shot and skips renumbering, the dirty reset
     * and the mode change.
     */
    public void setSession(Session session) {
        selectedEnd = null;
        if(session == null) {
            Logger.logInfo(tag, "TRAINING session");
            this.session = (ArcherySession) DataController.getInstance().currentSession;
        } else {
            if(session.equals(this.session)) {
                Logger.logInfo(tag, "Already the same!");
                setSelectedEnd((ArcheryShot)session.getLastShot());
                return;
            }

            Logger.logInfo(tag, "Change! " + session.sessionId + " session");
            this.session = (ArcherySession) session;
        }

        // Falls back to an empty session so the later getters can dereference it.
        if(this.session == null) {
            this.session = new ArcherySession();
        }

        // number the ends starting at 1
        int count = 1;
        // Ends are numbered 1 to n in list order; example: three shots get 1, 2 and 3.
        for(Shot shot : this.session.getShots()) {
            ((ArcheryShot) shot).endNumber = count;
            count++;
        }
        dirty = false;
        // Reads the argument, not this.session, so a null (training) argument yields false even
        // though a session is now held.
        isOfficial = session == null || session.sessionId != 0 ? false : true;
        setSelectedEnd((ArcheryShot)this.session.getLastShot());
    }
}
