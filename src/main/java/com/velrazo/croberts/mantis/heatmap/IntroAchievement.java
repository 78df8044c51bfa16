/*
 * Defines the tier-0, non-bonus intro achievement as a singleton. Its getProgress checks only the
 * session passed in against the current target number. Completing it moves the current account
 * into course level 1 and, unless all course progress is complete, starts the next course.
 */
package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.DisplayUtil;

public class IntroAchievement extends Achievement {
    private static IntroAchievement instance;

    public static IntroAchievement getInstance() {
        if (instance == null) {
            instance = new IntroAchievement();
        }

        return instance;
    }

    @Override
    public int getTier() {
        return 0;
    }

    @Override
    public boolean isBonus() {
        return false;
    }

    @Override
    public float getProgress(Session s) {
        int targetNumber = CourseManager.getTargetNumber();
        if (targetNumber == 1) {
            if (s.drillId == 0 && s.getShotCount() >= 5) {
                return 1;
            }
        } else if (targetNumber == 3) {
            if (s.drillId == 14 && s.getShotCount() >= 10) {
                return 1;
            }

            if (AppSettings.getDebugLog().isRifle()) {
                if (s.drillId == 3 && s.getShotCount() >= 5) {
                    return 1;
                }
            }
        }

        return 0;
    }

    @Override
    public int getPoints() {
        return 4;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public int getPatchResId() {
        return 0;
    }

    @Override
    public String getTitle() {
        return DisplayUtil.getString(R.string.mantisx_intro_title);
    }

    @Override
    void onComplete() {
        // Saves the account at level 1 with target 0. startNextCourse is called only while
        // CourseProgress reports the course as not complete.
        CourseManager.introComplete = true;
        Account a = Account.getCurrent();
        a.courseLevel = 1;
        a.courseTarget = 0;
        a.save();

        if (!CourseProgress.getInstance().isComplete()) {
            CourseManager.startNextCourse();
        }
        Analytics.logEvent("FINISHED_INTRO");
    }

    @Override
    public int getCompleteMessageResId() {
        return 0;
    }
}
