package com.velrazo.croberts.mantis.heatmap;

import java.util.ArrayList;

/**
 * The session of the pistol and rifle modes, reviewed shot by shot.
 */
public class ReviewSession extends Session {
    /** Score a shot needs to continue a streak. */
    private static final float STREAK_SCORE = 90;

    /** The targets of the session, one per guid. */
    public final ArrayList<Target> targets = new ArrayList<>();

    /** Keeps the target, replacing the one with its guid. */
    public void updateTarget(Target target) {
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i).guid.equals(target.guid)) {
                targets.set(i, target);
                return;
            }
        }
        targets.add(target);
    }

    /**
     * The longest run of consecutive shots scoring STREAK_SCORE or more.
     */
    public int getStreak() {
        int streak = 0;
        int longest = 0;
        for (Shot shot : getShots()) {
            if (shot.score >= STREAK_SCORE) {
                streak++;
                longest = Math.max(longest, streak);
            } else {
                streak = 0;
            }
        }
        return longest;
    }
}
