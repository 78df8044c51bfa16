/*
 * Builds the six-ring NFAA indoor face on a blue background and marks the centre with a diagonal
 * X. Rings are valued 1 to 5 from the outside in, and the two innermost rings are both 5.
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

public class NfaaIndoorFace extends TargetFace {
    int strokeColor = R.color.ring_black;

    public NfaaIndoorFace() {
        maxScores.add(40);

        float strokeWidth = ScreenUnits.dpToPxFloat(2);

        // Only the outermost ring (blue) and the 200 ring (white) have a fill. The 800, 600 and
        // 400 rings add white outlines over the blue, and the 100 ring adds a black outline over
        // the white.
        rings.add(new ScoringRing(1000, null, R.color.ring_nfaa_5_blue, R.color.ring_white, strokeWidth, 1));
        rings.add(new ScoringRing(800, null, null, R.color.ring_white, strokeWidth, 2));
        rings.add(new ScoringRing(600, null,null, R.color.ring_white, strokeWidth, 3));
        rings.add(new ScoringRing(400, null, null, R.color.ring_white, strokeWidth, 4));
        rings.add(new ScoringRing(200, null, R.color.ring_white, R.color.ring_white, strokeWidth, 5));
        rings.add(new ScoringRing(100, null, null, strokeColor, strokeWidth, 5));

        // 5 equals the position of the sixth and last ring when counting from 0.
        highlightRing = 5;
        name = "NFAA Indoor";
    }

    @Override
    protected void drawOverlay(Context c, Canvas canvas, Paint paint, Resources res, RectF viewport) {
        float circularLineOffset = 23.78f;
        Path path = new Path();
        // Each diagonal joins origin ± 23.78 units on both axes. At scale 1 a line is therefore
        // about 67.3 units long (2 × 23.78 × √2).
        path.moveTo((origin.x + circularLineOffset) * scale, (origin.y - circularLineOffset) * scale);
        path.lineTo((origin.x - circularLineOffset) * scale, (origin.y + circularLineOffset) * scale);

        paint.setColor(res.getColor(strokeColor));
        paint.setStrokeWidth(ScreenUnits.dpToPx(2) * scale);

        canvas.drawPath(path, paint);

        Path path2 = new Path();
        path2.moveTo((origin.x - circularLineOffset) * scale, (origin.y - circularLineOffset) * scale);
        path2.lineTo((origin.x + circularLineOffset) * scale, (origin.y + circularLineOffset) * scale);

        paint.setColor(res.getColor(strokeColor));
        paint.setStrokeWidth(ScreenUnits.dpToPx(2) * scale);

        canvas.drawPath(path2, paint);
    }

    @Override
    public boolean acceptsName(String name) {
        // Matches only the external name "blue_1_5_ring".
        return name.equals("blue_1_5_ring");
    }
}
