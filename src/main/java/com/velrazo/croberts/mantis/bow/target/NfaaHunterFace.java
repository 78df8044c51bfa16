/*
 * Builds the four-ring NFAA hunter face, valued 3, 4, 5 and 5 from the 1000-unit ring inward, and
 * draws a diagonal X through origin. drawOverlay sets the shared paint to this class's black
 * stroke color and a 2 dp width times scale before each of its two lines.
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

public class NfaaHunterFace extends TargetFace {
    int strokeColor = R.color.black;

    public NfaaHunterFace() {
        maxScores.add(20);
        maxScores.add(35);
        maxScores.add(50);
        maxScores.add(65);

        float strokeWidth = 2;

        // The outer ring is filled black and stroked white, and the 200 ring is filled white. As a
        // result, the innermost 100 ring's black stroke is drawn over white.
        rings.add(new ScoringRing(1000, origin, strokeColor, R.color.white, strokeWidth, 3));
        rings.add(new ScoringRing(600, origin, null, R.color.white, strokeWidth, 4));
        rings.add(new ScoringRing(200, origin, R.color.white, R.color.white, strokeWidth, 5));
        rings.add(new ScoringRing(100, origin, null, strokeColor, strokeWidth, 5));

        // 3 equals the position of the fourth and last ring when counting from 0.
        highlightRing = 3;

        name = "NFAA Hunter";
    }

    @Override
    protected void drawOverlay(Context c, Canvas canvas, Paint paint, Resources res, RectF viewport) {
        float firecrackerLineOffset = 7.31f;
        Path path = new Path();
        // Arms run between origin ± 7.31 units on each axis, so each half reaches about 10.34
        // units from the centre before scale is applied.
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
        // Matches only the external name "target_1_3_ring_black".
        return name.equals("target_1_3_ring_black");
    }
}
