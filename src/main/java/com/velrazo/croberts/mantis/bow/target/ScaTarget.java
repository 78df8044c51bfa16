/*
 * Defines a three-zone square face with a maximum score of 60, whose rings all use the default
 * centre and score 2, 4 and 8 from the outside in. The constructor sets the size and adds the
 * rings, and drawOverlay draws a small cross around canvas coordinate (0, 0) in the same ring
 * colour.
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
import com.velrazo.croberts.mantis.util.DisplayUtil;

public class ScaTarget extends TargetFace
{
    int ringColor = R.color.ring_black;

    public ScaTarget()
    {
        this.maxScores.add(60);
        // 2 dp converted to pixels once and shared as the stroke width of all three rings.
        float strokeScale = DisplayUtil.dpToPx(2.0f);

        // The face is a square of 1000 units multiplied by the current zoom.
        setSize(new Dimensions(zoom * 1000.0f, zoom * 1000.0f));

        rings.add(new ScoringRing(1000.0f, null, R.color.white, ringColor, strokeScale, 2));
        rings.add(new ScoringRing(400.0f, null, R.color.sca_green, ringColor, strokeScale, 4));
        rings.add(new ScoringRing(100.0f, null, R.color.sca_yellow, ringColor, strokeScale, 8));

        name = "SCA Period";
    }

    @Override
    protected void drawOverlay(Context context, Canvas canvas, Paint paint, Resources resources,
        RectF rect)
    {
        Path path = new Path();
        // Vertical then horizontal stroke, each spanning ±4.19 units times scale, drawn 2 dp times
        // scale wide.
        path.moveTo(0, -4.19f * scale);
        path.lineTo(0, 4.19f * scale);
        paint.setColor(resources.getColor(ringColor));
        paint.setStrokeWidth(DisplayUtil.dpToPx(2) * scale);

        canvas.drawPath(path, paint);

        path = new Path();
        path.moveTo(-4.19f * scale, 0);
        path.lineTo(4.19f * scale, 0);
        paint.setColor(resources.getColor(ringColor));
        paint.setStrokeWidth(DisplayUtil.dpToPx(2) * scale);

        canvas.drawPath(path, paint);
    }
}
