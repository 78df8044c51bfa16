/*
 * Computes progress toward a multi-step course badge. The current course step from CourseManager
 * selects the rule, and each rule returns a fraction of the step done. Steps 1, 4, 5 and 10
 * delegate to computeScore; the others count qualifying sessions or shots, taken from the
 * just-finished session or from the course's session history. The class is a lazily created
 * singleton, and markComplete records completion on the current account.
 */
package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.BleDevice;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.DisplayUtil;

public class Gecko45Achievement extends Achievement {
    private static Gecko45Achievement instance;

    public static Gecko45Achievement getInstance() {
        if (instance == null) {
            instance = new Gecko45Achievement();
        }
        return instance;
    }

    // progress is measured differently for each step of the course
    @Override
    public float progress(Session recentlyFinished) {
        int courseID = CourseManager.getCourseId();
        if (courseID == 1 || courseID == 10) {
            return computeScore(0, 1, 0, 0, 1);
        }
        int count = 0;
        if (courseID == 2) {
            // Both bounds are inclusive; two type-1 sessions averaging 20 and 30 give 2 / 2.0 = 1.
            float min = 20;
            float max = 30;

            for (Session session : sessionsOfType(1, CourseManager.getSessions())) {
                if (session.averageScore >= min && session.averageScore <= max)
                    count += 1;
            }
            return count / 2.0f;
        } else if (courseID == 3) {
            // Only the three listed drills count; any other finished drill gives 0 for this step.
            if (!(recentlyFinished.drillId == 36 || recentlyFinished.drillId == 37 || recentlyFinished.drillId == 38))
                return 0;
            int maxSequence = 0;
            int currentSequence = 0;
            for (Shot s : recentlyFinished.getShots()) {
                // A shot with split over maxSplit or score of 85 or less resets the run; every
                // other shot extends it.
                if (s.split > recentlyFinished.getDrill().maxSplit || s.score <= 85) {
                    currentSequence = 0;
                } else {
                    currentSequence++;
                    if (currentSequence > maxSequence) {
                        maxSequence = currentSequence;
                    }
                }
            }
            // The longest run is used: five gives 1.
            return maxSequence / 5.0f;
        } else if (courseID == 4) {
            return computeScore(2, 5, 0, 0, 1);
        } else if (courseID == 5) {
            int dockLocation = AppSettings.getDebugLog().mountLocation;
            // Progress is scored only when the mount location is top or bottom or the BLE device
            // is connected; otherwise it is 0.
            if (dockLocation == AppConstants.MOUNT_BOTTOM || dockLocation == AppConstants.MOUNT_TOP || BleDevice
                    .getInstance().isConnected())
                return computeScore(1, 10, 90, 0, 1);
            else
                return 0;
        } else if (courseID == 6) {
            // Only drill 2 counts. Splits summing to 150 give 0.5, and a total of 300 or more is
            // capped at 1.
            if (recentlyFinished.drillId != 2) return 0;
            // whole seconds are accumulated per shot
            int time = 0;
            for (Shot shot : recentlyFinished.getShots())
                time += shot.split;
            return Math.min(time / 300.0f, 1);
        } else if (courseID == 7) {
            // length of the current run of 10-shot sessions, each better than the one before
            int currentSequence = 0;
            float lastScore = 0;
            // Sessions are walked in the order CourseManager returns them, so only the run ending
            // at the last session counts. The 10-shot averages 50, 60, 55, 70 give runs 1, 2, 1, 2
            // and a result of 0.2. A session that breaks the run still counts as the start of a
            // new one.
            for (Session s : sessionsOfType(1, CourseManager.getSessions())) {
                if (s.getShotCount() == 10 && s.averageScore > lastScore) {
                    currentSequence++;
                    lastScore = s.averageScore;
                } else {
                    currentSequence = 1;
                    lastScore = s.averageScore;
                }
            }
            return currentSequence / 10.0f;
        } else if (courseID == 8) {
            // The result is all or nothing: the session must be drill 0, average at least 80, have
            // at least 50 shots, and contain no shot with problem type 3.
            if (recentlyFinished.drillId != 0) return 0;
            if (recentlyFinished.averageScore < 80) return 0;
            if (recentlyFinished.getShotCount() < 50) return 0;
            for (Shot shot : recentlyFinished.getShots()) {
                if (shot.problemType == 3) return 0;
            }
            return 1;

        } else if (courseID == 9) {
            // one sixth for each drill with at least one session
            if (sessionsOfType(0, CourseManager.getSessions()).size() > 0)
                count++;
            if (sessionsOfType(26, CourseManager.getSessions()).size() > 0)
                count++;
            if (sessionsOfType(1, CourseManager.getSessions()).size() > 0)
                count++;
            if (sessionsOfType(3, CourseManager.getSessions()).size() > 0)
                count++;
            if (sessionsOfType(7, CourseManager.getSessions()).size() > 0)
                count++;
            if (sessionsOfType(25, CourseManager.getSessions()).size() > 0)
                count++;
            return count / 6.0f;
        }
        // Steps without a branch, including unknown ids, report no progress.
        return 0;
    }

    @Override
    public int level() {
        return 8;
    }

    @Override
    boolean isAvailable() {
        return true;
    }

    @Override
    public int points() {
        return 10;
    }

    @Override
    public String message() {
        return "Congratulations! You can now call yourself the \"Mall Ninja.\" We never thought you would make it this far.\n" +
                "Put your address in and we'll send you a little something something that you can wear proudly while patrolling not the Mall of America.";
    }

    @Override
    public String title() {
        return DisplayUtil.getString(R.string.gecko_45_title);
    }

    @Override
    public int completeMessageRes() {
        return R.string.gecko_45_complete;
    }

    @Override
    void markComplete() {
        Account.getCurrent().gecko45Complete = true;
    }

    @Override
    public int patchRes() {
        return R.drawable.gecko45_patch;
    }
}
