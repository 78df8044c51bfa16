/*
 * Score of one arrow, shown as "X" for an inner X hit and as the number otherwise.
 */
package com.velrazo.croberts.mantis.archerytrace;

public class ArrowScore {

    public int score = 0;
    public boolean isInnerX = false;
    /**
     * Null when no tie-break value is set.
     */
    public Integer tieBreak = null;

    @Override
    public String toString() {
        return isInnerX ? "X" : (score + "");
    }

    public ArrowScore() {
    }

    public ArrowScore(int score, boolean isInnerX) {
        this.score = score;
        this.isInnerX = isInnerX;
    }
}
