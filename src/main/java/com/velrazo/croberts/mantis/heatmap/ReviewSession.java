package com.velrazo.croberts.mantis.heatmap;

/**
 * The session of the pistol and rifle modes, reviewed shot by shot.
 */
public class ReviewSession extends Session {
    /** Score a shot needs to continue a streak. */
    private static final float STREAK_SCORE = 90;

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
