package com.velrazo.croberts.mantis.heatmap;

import java.util.ArrayList;

/**
 * A course achievement. Subclasses override one of two sets of names: getTier/getProgress/... or
 * level/progress/...; the first set is the one callers use, and by default each of its methods
 * answers with the matching method of the second set.
 */
public abstract class Achievement {

    /**
     * The achievement of a course level (its tier), null when none has that tier.
     */
    public static Achievement forTier(int tier) {
        Achievement[] all = {IntroAchievement.getInstance(), AdvancedMarksmanshipAchievement.getInstance(),
                AdvancedCombatAchievement.getInstance(), Gecko45Achievement.getInstance()};
        for (Achievement a : all) {
            if (a.getTier() == tier) {
                return a;
            }
        }
        return null;
    }

    /**
     * Called with each saved session while a course step is under way, or before any course for the
     * intro: the achievement of the account's course level is completed once the session brings
     * its progress to 1.
     */
    public static void checkSession(Session s) {
        Account account = Account.getCurrent();
        if (account == null || (CourseManager.getState() == 0 && account.courseLevel > 0)) {
            return;
        }
        Achievement achievement = forTier(account.courseLevel);
        if (achievement != null && achievement.getProgress(s) >= 1) {
            achievement.onComplete();
        }
    }

    public int getTier() {
        return level();
    }

    boolean isBonus() {
        return isAvailable();
    }

    public float getProgress(Session s) {
        return progress(s);
    }

    void onComplete() {
        markComplete();
    }

    public String getDescription() {
        return message();
    }

    public int getPatchResId() {
        return patchRes();
    }

    public String getTitle() {
        return title();
    }

    public int getPoints() {
        return points();
    }

    public int getCompleteMessageResId() {
        return completeMessageRes();
    }

    public int level() {
        return 0;
    }

    boolean isAvailable() {
        return false;
    }

    public float progress(Session s) {
        return 0;
    }

    void markComplete() {
    }

    public String message() {
        return "";
    }

    public int patchRes() {
        return 0;
    }

    public String title() {
        return "";
    }

    public int points() {
        return 0;
    }

    public int completeMessageRes() {
        return 0;
    }

    /**
     * The course's sessions of a drill, with the given firearm when one is given.
     */
    protected ArrayList<Session> getSessions(int drillPk, Firearm firearm) {
        ArrayList<Session> result = new ArrayList<>();
        for (Session s : sessionsOfType(drillPk, CourseManager.getSessions())) {
            if (firearm == null || firearm.id == -1 || s.firearmId == firearm.id) {
                result.add(s);
            }
        }
        return result;
    }

    protected ArrayList<Session> sessionsOfType(int drillPk, ArrayList<Session> sessions) {
        ArrayList<Session> result = new ArrayList<>();
        for (Session s : sessions) {
            if (s.drillId == drillPk) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * The share of requiredSessions course sessions of the drill that have at least minShots
     * shots, an average of at least minScore and, when maxTime is above 0, an average shot time
     * of at most maxTime seconds. Can go past 1.
     */
    protected float getDrillProgress(int drillPk, int minShots, float minScore, float maxTime, int requiredSessions) {
        int count = 0;
        for (Session s : getSessions(drillPk, CourseManager.getFirearm())) {
            if (s.getShotCount() < minShots || s.averageScore < minScore) {
                continue;
            }
            if (maxTime > 0) {
                float time = 0;
                ArrayList<Shot> shots = s.getShots();
                for (Shot shot : shots) {
                    time += shot.split;
                }
                if (shots.isEmpty() || time / shots.size() > maxTime) {
                    continue;
                }
            }
            count++;
        }
        return count / (float) requiredSessions;
    }

    protected float computeScore(int drillPk, int minShots, int minScore, int maxTime, int requiredSessions) {
        return getDrillProgress(drillPk, minShots, minScore, maxTime, requiredSessions);
    }

    /**
     * The shots of the course's sessions of the drill, out of requiredPoints.
     */
    protected float getPointsProgress(int drillPk, int requiredPoints) {
        int points = 0;
        for (Session s : getSessions(drillPk, CourseManager.getFirearm())) {
            points += s.getShotCount();
        }
        return points / (float) requiredPoints;
    }
}
