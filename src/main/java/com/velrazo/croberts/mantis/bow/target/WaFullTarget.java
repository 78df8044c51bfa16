/*
 * Defines the WA Full ten-zone concentric face, scoring 1 to 10 over rings from 1000 units down to
 * 100 in steps of 100, plus a 50 unit ring that also scores 10. drawTarget goes through the
 * inherited drawHighlightedRings with a fixed argument of 9, and hitTest through hitTestRing with
 * 10. drawOverlay adds a small cross at origin.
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
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.archerytrace.ArrowScore;
import com.velrazo.croberts.mantis.util.DisplayUtil;

public class WaFullTarget extends TargetFace
{
    int ringColor = R.color.ring_black;

    public WaFullTarget()
    {
        this.maxScores.add(40);
        this.maxScores.add(60);
        this.maxScores.add(80);
        this.maxScores.add(92);
        this.maxScores.add(122);
        float strokeScale = DisplayUtil.dpToPx(2.0f);
        // Fill colours are set only on the odd-scoring rings, each followed by a null-filled ring
        // one point higher inside it; the 700 ring strokes in ring_white, unlike the ringColor
        // fill of the 800 ring around it.
        rings.add(new ScoringRing(1000, null, R.color.ring_white, ringColor, strokeScale, 1));
        rings.add(new ScoringRing(900, null, null, ringColor, strokeScale, 2));
        rings.add(new ScoringRing(800, null, ringColor, ringColor, strokeScale, 3));
        rings.add(new ScoringRing(700, null, null, R.color.ring_white, strokeScale, 4));
        rings.add(new ScoringRing(600, null, R.color.ring_10_blue, ringColor, strokeScale, 5));
        rings.add(new ScoringRing(500, null, null, ringColor, strokeScale, 6));
        rings.add(new ScoringRing(400, null, R.color.ring_10_red, ringColor, strokeScale, 7));
        rings.add(new ScoringRing(300, null, null, ringColor, strokeScale, 8));
        rings.add(new ScoringRing(200, null, R.color.ring_10_yellow, ringColor, strokeScale, 9));
        rings.add(new ScoringRing(100, null, null, ringColor, strokeScale, 10));
        // Scores 10, the same as the 100 ring outside it.
        rings.add(new ScoringRing(50, null, null, ringColor, strokeScale, 10));

        name = "WA Full";
    }

    @Override
    protected void drawTarget(Context context, Canvas canvas, Paint paint, Resources resources, RectF rect)
    {
        drawHighlightedRings(context, canvas, paint, resources, rect, 9);
    }

    @Override
    protected void drawOverlay(Context context, Canvas canvas, Paint paint, Resources resources, RectF rect)
    {
        Path path = new Path();
        // Each arm reaches 5 units either side of origin, with origin and offsets both multiplied
        // by scale; e.g. origin (500, 500) at scale 2 gives a vertical line at x 1000 from y 990
        // to 1010.
        path.moveTo(origin.x * scale, (origin.y - 5.0f) * scale);
        path.lineTo(origin.x * scale, (origin.y + 5.0f) * scale);
        paint.setColor(resources.getColor(ringColor));
        paint.setStrokeWidth(DisplayUtil.dpToPx(2) * scale);

        canvas.drawPath(path, paint);

        path = new Path();
        path.moveTo((origin.x - 5.0f) * scale, origin.y * scale);
        path.lineTo((origin.x + 5.0f) * scale, origin.y * scale);
        paint.setColor(resources.getColor(ringColor));
        paint.setStrokeWidth(DisplayUtil.dpToPx(2) * scale);

        canvas.drawPath(path, paint);
    }

    @Override
    public Dimensions getDisplaySize()
    {
        // The display size is whatever getRequiredSize reports.
        return getRequiredSize();
    }

    @Override
    public ArrowScore hitTest(Point2 point)
    {
        return hitTestRing(point, 10);
    }

    @Override
    public boolean acceptsName(String name)
    {
        // Only this exact identifier matches.
        return name.equals("10_ring_target");
    }
}
