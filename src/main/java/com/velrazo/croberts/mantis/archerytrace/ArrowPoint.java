package com.velrazo.croberts.mantis.archerytrace;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.core.plot.ArrowBase;

public class ArrowPoint extends ArrowBase {

    public boolean isNear;
    public boolean isLeftSide;
    public boolean isWide;
    public boolean isFar;
    public boolean isSafe;
    public boolean isCentral;
    public boolean isOuter;

    public ArrowPoint(float time, float value) {
        super(time, value);
    }

    @Override
    protected ArrowPoint clone () {
        ArrowPoint p = new ArrowPoint(x, y);
        p.copyFrom(this);
        p.isNear = isNear;
        p.isLeftSide = isLeftSide;
        p.isWide = isWide;
        p.isFar = isFar;
        p.isCentral = isCentral;
        p.isOuter = isOuter;
        p.isSafe = isSafe;

        if(p.isAfterRelease) {
            p.color = p.isCentral ? R.color.whiteSlight : R.color.heat_red;
        } else {
            if(p.isFar) {
                p.color = R.color.heat_orange;
            } else if(p.isWide) {
                p.color = R.color.heat_yellow;
            } else if(p.isLeftSide) {
                p.color = R.color.heat_green;
            } else {
                p.color = R.color.heat_teal;
            }
        }

        return p;
    }
}
