/*
 * Builds one four-ring NFAA indoor spot, either standalone or, when given an offset, shrunk to
 * 0.368 and placed at that offset for the five-spot face. The constructor sets zoom, then size,
 * then origin, then the rings, because each step reads the value from the step before it.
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
import com.velrazo.croberts.mantis.util.ScreenUnits;

public class NfaaIndoorSpotFace extends TargetFace {
    int strokeColor = R.color.ring_black;
    public NfaaIndoorSpotFace(Point2 offset) {
        maxScores.add(40);
        center = offset;
        // A null offset keeps the inherited zoom and origin, so only placed spots are shrunk.
        if (offset != null) {
            zoom = .368f;
        }
        float strokeWidth = ScreenUnits.dpToPx(2);

        setSize(new Dimensions(zoom*1000, zoom*1000));
        if (offset != null) {
            // If size holds the 368 by 368 just set, a spot at offset (549, 0) gets origin (733,
            // 184), which is its centre in face units.
            origin = new Point2(offset.x + size.width /2.0f, offset.y + size.height /2.0f);
        }

        // Ring sizes follow zoom: 368, 276, 184 and 92 units for a placed spot, valued 4, 4, 5 and
        // 5. The rings are created after origin is computed, so they use the offset centre.
        rings.add(new ScoringRing(zoom * 1000, origin, R.color.ring_nfaa_5_blue, R.color.ring_nfaa_5_blue, strokeWidth, 4));
        rings.add(new ScoringRing(zoom * 750f, origin, null, R.color.white, strokeWidth, 4));
        rings.add(new ScoringRing(zoom * 500f, origin, R.color.white, R.color.white, strokeWidth, 5));
        rings.add(new ScoringRing(zoom * 250f, origin, R.color.white, strokeColor, strokeWidth, 5));

        highlightRing = 3;

        name = "NFAA Indoor 1 Spot";
    }

    @Override
    protected void drawOverlay(Context c, Canvas canvas, Paint paint, Resources res, RectF viewport) {
        // The X offset also follows zoom, giving 62 × 0.368 ≈ 22.8 units for a placed spot.
        float circularLineOffset = 62f * zoom;
        Path path = new Path();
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
        // Matches only the external name "blue_1_4_ring".
        return name.equals("blue_1_4_ring");
    }
}
