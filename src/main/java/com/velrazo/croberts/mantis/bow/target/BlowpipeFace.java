/*
 * Defines a three-ring face in equal thirds of 1000, 666.66 and 333.33 units, filled blue, red and
 * yellow and valued 3, 5 and 7 from the outside in. It has 18 as its only maxScores entry and adds
 * no overlay.
 */
package com.velrazo.croberts.mantis.bow.target;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Dimensions;
import com.velrazo.croberts.mantis.util.ScreenUnits;

public class BlowpipeFace extends TargetFace {
    int strokeColor = R.color.ring_black;

    public BlowpipeFace() {
        maxScores.add(18);

        float strokeWidth = ScreenUnits.dpToPx(2);
        setSize(new Dimensions(zoom * 1000, zoom * 1000));

        rings.add(new ScoringRing(1000, null, R.color.DBSC_blue, strokeColor, strokeWidth, 3));
        rings.add(new ScoringRing(666.66f, null, R.color.DBSC_red, strokeColor, strokeWidth, 5));
        rings.add(new ScoringRing(333.33f, null, R.color.DBSC_yellow, strokeColor, strokeWidth, 7));

        name = "DBSC Blowpipe";
    }
}
