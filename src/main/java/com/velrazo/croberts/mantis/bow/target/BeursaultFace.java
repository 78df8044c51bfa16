/*
 * Builds a Beursault-style face from eight white rings on a 1000-unit scale and draws a cross over
 * it. The constructor fills the inherited rings and maxScores lists, largest ring first. At draw
 * time, drawOverlay adds a horizontal and a vertical line through origin, with each coordinate
 * converted to pixels by multiplying by scale.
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

public class BeursaultFace extends TargetFace {
    int strokeColor = R.color.ring_black;

    public BeursaultFace() {
        maxScores.add(48);

        float strokeWidthRed = ScreenUnits.dpToPx(4);
        float strokeWidth = ScreenUnits.dpToPx(2);


        // Ring values pair up from the outside in as 1,1,2,2,3,3,4,4. The outermost, fifth and
        // innermost rings get the 4 dp stroke and the rest get 2 dp.
        rings.add(new ScoringRing(1000, null, R.color.ring_white, strokeColor, strokeWidthRed, 1));
        rings.add(new ScoringRing(820.68f, null, R.color.ring_white, strokeColor, strokeWidth, 1));
        rings.add(new ScoringRing(641.36f, null, R.color.ring_white, strokeColor, strokeWidth, 2));
        rings.add(new ScoringRing(462.03f, null, R.color.ring_white, strokeColor, strokeWidth, 2));
        rings.add(new ScoringRing(282.72f, null, R.color.ring_white, strokeColor, strokeWidthRed, 3));
        rings.add(new ScoringRing(197.16f, null, R.color.ring_white, strokeColor, strokeWidth, 3));
        rings.add(new ScoringRing(139.35f, null, R.color.ring_white, strokeColor, strokeWidth, 4));
        rings.add(new ScoringRing(62.18f, null, R.color.ring_white, strokeColor, strokeWidthRed, 4));

        name = "Beursault";

    }

    @Override
    protected void drawOverlay(Context context, Canvas c, Paint paint, Resources res, RectF viewport) {
        Path path = new Path();
        // Each line runs 500 units either side of origin, half of the outermost ring's 1000, so
        // the cross spans that ring.
        path.moveTo((origin.x - 500) * scale, origin.y *scale);
        path.lineTo((origin.x + 500) * scale, origin.y *scale);

        // The paint is passed in and shared, so color and width are set here before each line is
        // drawn rather than relied on from earlier calls.
        paint.setColor(res.getColor(strokeColor));
        paint.setStrokeWidth(ScreenUnits.dpToPx(2) * scale);

        c.drawPath(path, paint);

        Path path2 = new Path();
        path2.moveTo(origin.x  * scale, (origin.y - 500)  * scale);
        path2.lineTo(origin.x  * scale, (origin.y + 500)  * scale);

        paint.setColor(res.getColor(strokeColor));
        paint.setStrokeWidth(ScreenUnits.dpToPx(2) * scale);

        c.drawPath(path2, paint);
    }
}
