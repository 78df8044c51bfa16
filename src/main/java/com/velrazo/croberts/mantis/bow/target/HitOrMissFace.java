/*
 * Defines a two-ring face: an outer red ring valued 0 and a yellow ring a quarter of its size
 * valued 1. It registers 30 and 96 in maxScores and draws a small cross in drawOverlay.
 */
package com.velrazo.croberts.mantis.bow.target;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Dimensions;
import com.velrazo.croberts.mantis.util.ScreenUnits;

public class HitOrMissFace extends TargetFace {
    int strokeColor = R.color.ring_black;

    public HitOrMissFace() {
        maxScores.add(30);
        maxScores.add(96);

        float strokeWidth = ScreenUnits.dpToPx(2);
        setSize(new Dimensions(zoom * 1000, zoom * 1000));

        // Because the outer ring is valued 0, only the 250-unit yellow ring yields a nonzero
        // value.
        rings.add(new ScoringRing(1000, null, R.color.hitmiss_red, strokeColor, strokeWidth, 0));
        rings.add(new ScoringRing(250, null, R.color.hitmiss_yellow, strokeColor, strokeWidth, 1));

        name = "Hit or miss";
    }

    @Override
    protected void drawOverlay(Context context, Canvas canvas, Paint paint, Resources res, RectF viewport) {
        // |
        Path path = new Path();
        // This cross is centred on point (0, 0), not on origin. Each arm reaches 4.19 units either
        // side of that point before being multiplied by scale.
        path.moveTo(0, -4.19f * scale);
        path.lineTo(0, 4.19f * scale);

        paint.setColor(res.getColor(strokeColor));
        paint.setStrokeWidth(ScreenUnits.dpToPx(2) * scale);

        canvas.drawPath(path, paint);

        // --
        Path path2 = new Path();
        path2.moveTo(-4.19f * scale, 0 * scale);
        path2.lineTo(4.19f * scale, 0  * scale);

        paint.setColor(res.getColor(strokeColor));
        paint.setStrokeWidth(ScreenUnits.dpToPx(2) * scale);

        canvas.drawPath(path2, paint);
    }
}
