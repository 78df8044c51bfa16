/*
 * Builds a three-spot face from three WaFiveRing sub-faces at fixed origins within a 986 by 920
 * area, with maximum scores of 40 and 60. drawTarget pushes the parent's view size, scale and
 * alpha state into each sub-face before drawing it, and hitTest delegates to hitTestAll over the
 * sub-faces.
 */
package com.velrazo.croberts.mantis.bow.target;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.velrazo.croberts.mantis.heatmap.Dimensions;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.archerytrace.ArrowScore;

public class VegasTarget extends TargetFace
{
    public VegasTarget()
    {
        this.maxScores.add(40);
        this.maxScores.add(60);

        // One spot at the top, 253 units across, and two on a lower row at y 441, 507 units apart.
        WaFiveRing top = new WaFiveRing(new Point2(253, 0));
        WaFiveRing bottomLeft = new WaFiveRing(new Point2(0, 441));
        WaFiveRing bottomRight = new WaFiveRing(new Point2(507, 441));
        subFaces.add(top);
        subFaces.add(bottomLeft);
        subFaces.add(bottomRight);

        this.name = "Vegas 3 Spot";
        this.size = new Dimensions(986, 920);
    }

    @Override
    protected void drawTarget(Context context, Canvas canvas, Paint paint, Resources resources, RectF rect)
    {
        // Sub-faces are drawn in list order, each one's target then its overlay, so a later spot
        // paints over any overlap with an earlier one.
        for(TargetFace face : subFaces) {
            face.viewWidth = viewWidth;
            face.viewHeight = viewHeight;
            face.scale = scale;
            face.updateAlpha();
            face.drawTarget(context, canvas, paint, resources, rect);
            face.drawOverlay(context, canvas, paint, resources, rect);
        }
    }

    @Override
    public ArrowScore hitTest(Point2 point)
    {
        return hitTestAll(point);
    }

    @Override
    public boolean acceptsName(String name)
    {
        // Only this exact identifier matches.
        return name.equals("vegas_1_5_ring_3_tri");
    }
}
