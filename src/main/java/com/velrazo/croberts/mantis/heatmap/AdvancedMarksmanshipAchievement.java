/*
 * Defines the tier-2 bonus achievement as a singleton that scores progress toward the current
 * course target chosen by CourseManager.getTargetNumber(). Most targets inspect only the session
 * passed in. Target 2 uses stored best scores and target 8 uses today's account score. Target 9
 * keeps a run count in the instance, so its result depends on the sequence of getProgress calls.
 */
package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.DisplayUtil;

import java.util.Date;

public class AdvancedMarksmanshipAchievement extends Achievement {
    private static AdvancedMarksmanshipAchievement instance;
    /**
     * Counts consecutive qualifying drill-3 sessions seen by getProgress for target 9. It lives
     * only in this singleton and is reset by any non-qualifying session.
     */
    private int streak;

    public static AdvancedMarksmanshipAchievement getInstance() {
        if (instance == null) {
            instance = new AdvancedMarksmanshipAchievement();
        }

        return instance;
    }

    @Override
    public int getTier() {
        return 2;
    }

    @Override
    boolean isBonus() {
        return true;
    }

    @Override
    public float getProgress(Session s) {
        int targetNumber = CourseManager.getTargetNumber();
        if (targetNumber == 1) {
            if (s.drillId == 1) {
                int shotsInHeart = 0;
                for (Shot shot : s.getShots()) {
                    // Three shots scoring 90 or more give 1, and five such shots give 1.67.
                    if (shot.score >= 90) {
                        shotsInHeart++;
                    }
                }

                return shotsInHeart / 3f;
            }
        } else if (targetNumber == 2) {
            // Ignores s and uses the best stored scores for drills 13 and 14 on the current
            // firearm; each one at 80 or higher adds one half.
            boolean mountainLionScored80 = Session.getBestScore(13, CourseManager.getFirearm()) >= 80;
            boolean wildBoarScored80 = Session.getBestScore(14, CourseManager.getFirearm()) >= 80;
            int count = 0;
            if (mountainLionScored80) {
                count++;
            }
            if (wildBoarScored80) {
                count++;
            }

            return count / 2f;
        } else if (targetNumber == 3) {
            if (s.drillId == 3) {
                int shotsOver95 = 0;
                for (Shot shot : s.getShots()) {
                    if (shot.score >= 95) {
                        shotsOver95++;
                    }
                }
                return shotsOver95 / 2f;
            }
        } else if (targetNumber == 4) {
            int requiredPoints = 50;
            return getPointsProgress(3, requiredPoints);
        } else if (targetNumber == 5) {
            if (s.drillId == 1 && s.getShotCount() >= 10 && s.averageScore >= 85) {
                return 1;
            }
        } else if (targetNumber == 6) {
            if (s.drillId == 13) {
                int shotsOver80 = 0;
                for (Shot shot : s.getShots()) {
                    if (shot.score >= 80) {
                        shotsOver80++;
                    }
                }
                return shotsOver80 / 10f;
            }
        } else if (targetNumber == 7) {
            if (s.drillId == 14) {
                int shotsOver80 = 0;
                for (Shot shot : s.getShots()) {
                    if (shot.score >= 80) {
                        shotsOver80++;
                    }
                }
                return shotsOver80 / 10f;
            }
        } else if (targetNumber == 8) {
            // Today's daily score over 100, for example 75 gives 0.75.
            return Account.getDailyScore(new Date()) / 100f;
        } else if (targetNumber == 9) {
            // Example: a drill-3 session with 5 shots, an average of 92 and splits totalling 2.5
            // has a mean of 0.5, which is at most 0.6, so streak grows. Two such sessions in a row
            // give 1, and any other session, including other drills, resets it.
            if (s.drillId == 3 && s.getShotCount() >= 5 && s.averageScore >= 90) {
                float totalTime = 0;
                for (Shot shot : s.getShots()) {
                    totalTime += shot.split;
                }
                if (totalTime / s.getShotCount() <= .6) {
                    streak++;
                } else {
                    streak = 0;
                }
            } else {
                streak = 0;
            }
            return streak / 2f;
        } else if (targetNumber == 10) {
            if (s.drillId == 1 && s.getShotCount() >= 10 && s.averageScore >= 90) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public int getPoints() {
        return 10;
    }

    @Override
    public String getDescription() {
        return "Hot diggity, you've done it again! You've earned the Advanced Marksmanship patch! "
                + "Again, this is an actual patch that we want to send you. Glue it to your riot "
                + "shield or sew it to your saddle. No matter where you slap it, we want to "
                + "congratulate you over social media.";
    }

    @Override
    public int getPatchResId() {
        return R.drawable.advanced_marksmanship_patch;
    }

    @Override
    public String getTitle() {
        return DisplayUtil.getString(R.string.advanced_marksman_title);
    }

    @Override
    void onComplete() {
        Account a = Account.getCurrent();
        a.advancedMarksmanshipComplete = true;
        Analytics.logEvent("FINISHED_ADVANCED_MARKSMANSHIP");
    }

    @Override
    public int getCompleteMessageResId() {
        return R.string.advanced_marksmanship_complete;
    }
}
