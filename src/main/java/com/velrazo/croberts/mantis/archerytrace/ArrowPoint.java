/*
 * Trace point of an arrow shot that carries flags for the phase of the shot it belongs to; clone
 * copies the base fields and these flags, then picks a display colour from them.
 */
package com.velrazo.croberts.mantis.archerytrace;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.core.plot.ArrowBase;

public class ArrowPoint extends ArrowBase {

    public boolean isDraw;
    public boolean isSetup;
    public boolean isComingToTarget;
    public boolean isHold;
    public boolean isClicker;
    public boolean isArrowHit;
    public boolean isFollowThrough;

    public ArrowPoint(float time, float value) {
        super(time, value);
    }

    @Override
    protected ArrowPoint clone () {
        ArrowPoint p = new ArrowPoint(x, y);
        p.copyFrom(this);
        p.isDraw = isDraw;
        p.isSetup = isSetup;
        p.isComingToTarget = isComingToTarget;
        p.isHold = isHold;
        p.isArrowHit = isArrowHit;
        p.isFollowThrough = isFollowThrough;
        p.isClicker = isClicker;

        // Colour precedence: after release, hit points get the slight white and all others red.
        // Before release, hold outranks coming-to-target, which outranks setup, and a point with
        // none of these flags is teal. isDraw, isClicker and isFollowThrough do not affect the
        // colour.
        if(p.isAfterRelease) {
            p.color = p.isArrowHit ? R.color.whiteSlight : R.color.heat_red;
        } else {
            if(p.isHold) {
                p.color = R.color.heat_orange;
            } else if(p.isComingToTarget) {
                p.color = R.color.heat_yellow;
            } else if(p.isSetup) {
                p.color = R.color.heat_green;
            } else {
                p.color = R.color.heat_teal;
            }
        }

        return p;
    }
}
