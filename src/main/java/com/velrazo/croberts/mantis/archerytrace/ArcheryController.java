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

    private static ArcheryController instance = null;

    public static float tolerance = 0.05f;

    public interface ControllerListener {

        void onReset();
        void onSelectionChanged(ArcheryShot session, boolean track);
    }

    public static ArcheryController getInstance() {
        if(instance == null) {
            instance = new ArcheryController();
        }

        return instance;
    }

    private String tag = "ArcheryController";

    private ArrayList<ControllerListener> overlays = new ArrayList();
    private ArcherySession session;
    private ArcheryShot selectedEnd;

    public boolean isOfficial = true;

    public boolean dirty = false;

    public void addOverlay(ControllerListener listener) {
        overlays.add(listener);
    }

    public void onEndChanged(ArcheryShot session) {
        this.session.removeShot(session);
        selectedEnd = getCurrentEnd();
        for(ControllerListener listener : overlays) {
            listener.onSelectionChanged(selectedEnd, false);
            listener.onReset();
        }
    }

    public static boolean isBackKey(int keyCode) {
        return AppConstants.ARCHERY_ONLY
                || keyCode == 4 || keyCode == 5 || keyCode == 6 || keyCode == 7;
    }

    public void attachSession(ArcherySession session) {
        if(!isOfficial)
            return;

        this.session = session;
        ArcheryShot lastSession = (ArcheryShot) session.getLastShot();
        if(lastSession != null) {
            lastSession.restore();
        }
        setSelectedEnd(lastSession);
    }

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

    public ArcheryShot getCurrentEnd() {
        ArcheryShot session = (ArcheryShot) this.session.getLastShot();
        return session;
    }

    public ArcheryShot getSelectedEnd() {
        return selectedEnd;
    }

    public int getSelectedIndex() {
        int selectedIndex = -1;
        if(selectedEnd != null) {
            for(int i = 0; i < session.getShots().size(); i++) {
                Shot session = this.session.getShots().get(i);
                if(session.equals(selectedEnd)) {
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

    public ArcheryShot getEnd(int index) {
        return (ArcheryShot) session.getShots().get(index);
    }

    public int getEndCount() {
        return session == null ? 0 : session.getShots().size();
    }

    public ArrayList<ArcheryShot> getEnds() {
        ArrayList<ArcheryShot> ends = new ArrayList();
        if(session != null) {
            for(Shot session : session.getShots()) {
                ends.add((ArcheryShot) session);
            }
        }

        return ends;
    }

    public TargetFace getTargetConfig() {
        TargetFace face =
                session == null ? TargetFactory.defaultTarget() :
                session.sessionId == 0 ?  ArcherySettings.getInstance().buildTarget()
                        : session.buildTargetSpec();
        return face;
    }

    public boolean isTraining() {
        return session == null ? true : session.rightHanded;
    }

    public void removeOverlay(ControllerListener listener) {
        overlays.remove(listener);
    }

    public void saveSession(Point2 center) {
        ArcheryShot selectedEnd = this.selectedEnd;
        if(selectedEnd != null) {
            selectedEnd.saveLandPoint(session, center);

            // update session total
            int arrows = 0;
            int score = 0;
            int xCount = 0;
            for(Shot session : session.getShots()) {
                int sScore = session.extras.optInt("target_score", -1);
                if(sScore >= 0) {
                    arrows++;
                    score += sScore;
                    if(session instanceof ArcheryShot) {
                        xCount += ((ArcheryShot)session).hasTargetCoords() ? 1 : 0;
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

            session.updateDb();
        }
    }

    public void setSelectedEnd(ArcheryShot session) {
        selectedEnd = session;
        for (ControllerListener listener : overlays) {
            listener.onReset();
            listener.onSelectionChanged(session, false);
        }
    }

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

        if(this.session == null) {
            this.session = new ArcherySession();
        }

        // number the ends starting at 1
        int count = 1;
        for(Shot shot : this.session.getShots()) {
            ((ArcheryShot) shot).endNumber = count;
            count++;
        }
        dirty = false;
        isOfficial = session == null || session.sessionId != 0 ? false : true;
        setSelectedEnd((ArcheryShot)this.session.getLastShot());
    }
}
