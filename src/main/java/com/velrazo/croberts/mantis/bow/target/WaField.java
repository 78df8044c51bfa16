/*
 * Describes a single WA field face of six concentric circles with a small cross-hair at its
 * centre. Given a position, the constructor sets zoom to 0.479, sizes the face and puts its centre
 * half a face in from that corner. It then builds the rings around that centre, and drawOverlay
 * later reads the same origin and zoom.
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
import com.velrazo.croberts.mantis.util.DisplayUtil;

public class WaField extends TargetFace {

  /**
   * Colour resource id used in the outer ring's first colour slot, in the stroke slot of the two
   * innermost rings and for both cross-hair strokes.
   */
  int lineColor = R.color.black;

  public WaField(Point2 position) {

    // Smallest, second smallest, second largest, largest
    mRingSizes.add(20);
    mRingSizes.add(40);
    mRingSizes.add(60);
    mRingSizes.add(80);

    center = position;
    // Without a position, zoom keeps its inherited value and origin is not assigned here.
    if (center != null) {
      zoom = 0.479f;
    }
    // This must run before origin is computed, because origin reads this.size. At zoom 0.479 the
    // face is 479 units square.
    setSize(new Dimensions(1000f * zoom, 1000f * zoom));

    if (position != null) {
      // For example, position (0, 523) gives origin (239.5, 762.5).
      this.origin = new Point2(
          position.x + this.size.width / 2,
          position.y + this.size.height / 2);
    }
    float ringLineWidth = 2;

    // From the outside-in.
    rings.add(new ScoringRing(1000 * zoom, origin, lineColor, R.color.white, ringLineWidth, 3));
    // The first argument falls by 200 * zoom per ring, and the trailing values run 3, 3, 4, 4, 5,
    // 5 from the outside in, so neighbouring pairs share a value.
    rings.add(new ScoringRing(800 * zoom, origin, null, R.color.white, ringLineWidth, 3));
    rings.add(new ScoringRing(600 * zoom, origin, null, R.color.white, ringLineWidth, 4));
    rings.add(new ScoringRing(400 * zoom, origin, null, R.color.white, ringLineWidth, 4));
    rings.add(new ScoringRing(200 * zoom, origin, R.color.ring_10_yellow, lineColor, ringLineWidth, 5));
    rings.add(new ScoringRing(100 * zoom, origin, null, lineColor, ringLineWidth, 5));

    highlightRing = 5;

    name = "WA Field";
  }

  @Override
  protected void drawOverlay(Context context, Canvas canvas, Paint mPaint, Resources res,
                             RectF arrowRect) {
    // Each arm reaches 5 * zoom units, which is 2.395 at zoom 0.479. The arms are multiplied by
    // scale like the origin, so the cross stays centred on the scaled face.
    float crossHairLength = 5 * zoom;
    // vertical stroke of the cross-hair
    Path path = new Path(); // the line
    path.moveTo(origin.x * scale, (origin.y - crossHairLength) * scale);
    path.lineTo(origin.x * scale, (origin.y + crossHairLength) * scale);
    mPaint.setColor(res.getColor(lineColor));
    mPaint.setStrokeWidth(DisplayUtil.toPixels(2) * scale);
    canvas.drawPath(path, mPaint);

    // horizontal stroke of the cross-hair
    path = new Path();
    path.moveTo((origin.x - crossHairLength) * scale, origin.y * scale);
    path.lineTo((origin.x + crossHairLength) * scale, origin.y * scale);
    mPaint.setColor(res.getColor(lineColor));
    mPaint.setStrokeWidth(DisplayUtil.toPixels(2) * scale);
    canvas.drawPath(path, mPaint);
  }

}
