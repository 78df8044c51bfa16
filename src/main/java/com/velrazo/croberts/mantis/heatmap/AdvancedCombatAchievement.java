/*
 * Defines the tier-6 bonus achievement as a singleton whose getProgress returns a fraction toward
 * the current course target from CourseManager.getTargetNumber(). Targets 3 and 10 score only the
 * session passed in. The other targets aggregate stored sessions for the current firearm through
 * getSessions, getDrillProgress or longestStreak. onComplete flags the current account and logs an
 * analytics event.
 */
package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.DisplayUtil;

public class AdvancedCombatAchievement extends Achievement {
    private static AdvancedCombatAchievement instance;

    public static AdvancedCombatAchievement getInstance() {
        if (instance == null) {
            instance = new AdvancedCombatAchievement();
        }

        return instance;
    }

    @Override
    public int getTier() {
        return 6;
    }

    @Override
    boolean isBonus() {
        return true;
    }

    @Override
    public float getProgress(Session s) {
        int targetNumber = CourseManager.getTargetNumber();
        if (targetNumber == 1) {
            return getDrillProgress(1, 10, 90, 0, 2);
        } else if (targetNumber == 2) {
            return getDrillProgress(34, 10, 0, 2, 2);
        } else if (targetNumber == 3) {
            if (s.drillId == 37) {
                // Relies on drill-37 sessions being ReviewSession instances; any other Session
                // type throws ClassCastException here.
                ReviewSession reviewSession = (ReviewSession) s;
                int streak = reviewSession.getStreak();
                int requiredStreak = 3;
                int shotCount = reviewSession.getShotCount();
                // Examples: streak 2 gives 2/3 ≈ 0.67. Streak 4 of 6 shots is 0.67, which is at
                // least 0.6, so the result is 1. Streak 3 of 10 shots is 0.3, giving 3*5/10/3 =
                // 0.5.
                if (streak < requiredStreak) {
                    return streak / (float) requiredStreak;
                } else if (streak / (float) shotCount >= .6f) {
                    return 1;
                } else {
                    return streak * 5f / shotCount / requiredStreak;
                }
            }
        } else if (targetNumber == 4) {
            return getDrillProgress(3, 5, 85, .35f, 3);
        } else if (targetNumber == 5) {
            float hitPercent = .5f;
            int sessionsWithHitsOverPercent = 0;
            for (Session session : getSessions(34, CourseManager.getFirearm())) {
                if (session.getShotCount() < 10) {
                    continue;
                }

                int hits = 0;
                float percent = 0;
                for (Shot shot : session.getShots()) {
                    // Shots read back from the database are not Recordable and count as no hit.
                    if (!(shot instanceof Recordable)) {
                        continue;
                    }
                    Recordable recordable = (Recordable) shot;
                    if (recordable.isHit()) {
                        hits++;
                        percent += recordable.accuracy;
                    }
                }

                // Counts drill-34 sessions with at least 10 shots whose hits average at least 0.5
                // accuracy. Two such sessions give 1.
                if (hits > 0 && percent / hits >= hitPercent) {
                    sessionsWithHitsOverPercent++;
                }
            }

            return sessionsWithHitsOverPercent / 2f;
        } else if (targetNumber == 6) {
            return longestStreak(7, 5, 85, 3);
        } else if (targetNumber == 7) {
            // Average of both drills.
            return (Math.min(getDrillProgress(13, 10, 80, 0, 2), 1)
                    + Math.min(getDrillProgress(14, 10, 80, 0, 2), 1)) / 2;
        } else if (targetNumber == 8) {
            return longestStreak(8, 5, 85, 5);
        } else if (targetNumber == 9) {
            return getDrillProgress(34, 10, 0, 1.75f, 2);
        } else if (targetNumber == 10) {
            if (s.drillId == 37) {
                int longestStreak = 0;
                int streak = 0;
                for (Shot shot : s.getShots()) {
                    // A shot counts only when its split is strictly under the drill's par time and
                    // its score is at least 85. Five in a row give 1, and longer runs exceed 1.
                    if (shot.split < s.getDrill().parTime && shot.score >= 85) {
                        streak++;
                        if (streak > longestStreak) {
                            longestStreak = streak;
                        }
                    } else {
                        streak = 0;
                    }
                }

                return longestStreak / 5f;
            }
        }
        return 0;
    }

    /**
     * The streak carries across sessions in the order getSessions returns them, so a run can span
     * sessions. A shot breaks the run only when its split is over requiredTime or its score is
     * under requiredAccuracy, so equal values pass. For example, a longest run of 4 against
     * requiredStreak 5 gives 0.8.
     */
    public float longestStreak(int drillPk, int requiredStreak, float requiredAccuracy,
                              float requiredTime) {
        int longestStreak = 0;
        int currentStreak = 0;
        for (Session session : getSessions(drillPk, CourseManager.getFirearm())) {
            for (Shot shot : session.getShots()) {
                if (shot.split > requiredTime || shot.score < requiredAccuracy) {
                    currentStreak = 0;
                    continue;
                }

                currentStreak++;
                longestStreak = Math.max(longestStreak, currentStreak);
            }
        }

        return ((float) longestStreak) / requiredStreak;
    }

    @Override
    void onComplete() {
        Account a = Account.getCurrent();
        a.advancedCombatComplete = true;
        Analytics.logEvent("FINISHED_ADVANCED_COMBAT");
    }

    @Override
    public String getDescription() {
        return "You know the drill. Sign your name below and we send you stuff...";
    }

    @Override
    public int getPatchResId() {
        return R.drawable.advanced_combat_patch;
    }

    @Override
    public String getTitle() {
        return DisplayUtil.getString(R.string.advanced_combat_title);
    }

    @Override
    public int getPoints() {
        return 10;
    }

    @Override
    public int getCompleteMessageResId() {
        return R.string.advanced_combat_complete;
    }
}
