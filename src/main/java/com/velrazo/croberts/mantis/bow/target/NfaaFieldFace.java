/*
 * Builds the six-ring NFAA field faces, with ring values chosen by the name passed in, and draws a
 * diagonal cross at the centre. The name is stored first and mapped to six values, and then rings
 * from 1000 down to 100 units are added around origin. acceptsName checks the stored name again
 * later.
 */
package com.velrazo.croberts.mantis.bow.target;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.util.ScreenUnits;

public class NfaaFieldFace extends TargetFace {
    int strokeColor = R.color.white;

    public NfaaFieldFace(String name) {
        this.name = name;
        maxScores.add(20);
        maxScores.add(35);
        maxScores.add(50);
        maxScores.add(65);

        highlightRing = 5;

        // A new int array starts as all zeros, so any name other than the two handled leaves every
        // ring valued 0. A null name throws at the first equals call.
        int[] scoresToRings = new int[6];

        if (name.equals("NFAA Field")) {
            scoresToRings[0] = 3;
            scoresToRings[1] = 3;
            scoresToRings[2] = 4;
            scoresToRings[3] = 4;
            scoresToRings[4] = 5;
            scoresToRings[5] = 5;
        } else if (name.equals("NFAA Expert Field")) {
            scoresToRings[0] = 1;
            scoresToRings[1] = 2;
            scoresToRings[2] = 3;
            scoresToRings[3] = 4;
            scoresToRings[4] = 5;
            scoresToRings[5] = 5;
        }
        float strokeWidth = 2;

        // The 1000 ring is filled black with a white stroke, and the 600 ring is filled with the
        // white stroke color. The 400 and 200 rings are stroked black, and the innermost 100 ring
        // is stroked white.
        rings.add(new ScoringRing(1000, origin, R.color.black, strokeColor, strokeWidth, scoresToRings[0]));
        rings.add(new ScoringRing(800, origin, null, strokeColor, strokeWidth, scoresToRings[1]));
        rings.add(new ScoringRing(600, origin, strokeColor, strokeColor, strokeWidth, scoresToRings[2]));
        rings.add(new ScoringRing(400, origin, null, R.color.black, strokeWidth, scoresToRings[3]));
        rings.add(new ScoringRing(200, origin, R.color.black, R.color.black, strokeWidth, scoresToRings[4]));
        rings.add(new ScoringRing(100, origin, null, strokeColor, strokeWidth, scoresToRings[5]));
    }

    @Override
    protected void drawOverlay(Context c, Canvas canvas, Paint paint, Resources res, RectF viewport) {
        float firecrackerLineOffset = 7.31f;
        Path path = new Path();
        // The two lines join points at origin ± 7.31 units on both axes, forming an X whose arms
        // each reach about 10.34 units (7.31 × √2) from the centre before scaling.
        path.moveTo((origin.x + firecrackerLineOffset) * scale, (origin.y - firecrackerLineOffset) * scale);
        path.lineTo((origin.x - firecrackerLineOffset) * scale, (origin.y + firecrackerLineOffset) * scale);

        paint.setColor(res.getColor(strokeColor));
        paint.setStrokeWidth(ScreenUnits.dpToPx(2) * scale);

        canvas.drawPath(path, paint);

        Path path2 = new Path();
        path2.moveTo((origin.x - firecrackerLineOffset) * scale, (origin.y  - firecrackerLineOffset) * scale);
        path2.lineTo((origin.x + firecrackerLineOffset) * scale, (origin.y + firecrackerLineOffset) * scale);

        paint.setColor(res.getColor(strokeColor));
        paint.setStrokeWidth(ScreenUnits.dpToPx(2) * scale);

        canvas.drawPath(path2, paint);
    }

    @Override
    public boolean acceptsName(String name) {
        // Only a face stored as "NFAA Field" can match, so the Expert variant and any other name
        // always return false.
        if (this.name.equals("NFAA Field")) {
            return name.equals("target_1_6_ring_black");
        }
        return false;
    }
}
