/*
 * Defines the Worcester face: five concentric rings whose trailing values run 1 to 5 from the
 * outside in, plus a centre cross-hair. The rings are built with a null centre and no zoom, and
 * drawOverlay draws the cross-hair around the inherited origin field.
 */
package com.velrazo.croberts.mantis.bow.target;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.util.DisplayUtil;

public class WorcesterTarget extends TargetFace {

  /**
   * Colour resource id for the outer ring's first colour slot and for the cross-hair.
   */
  int lineColor = R.color.ring_black;

  public WorcesterTarget() {

    mRingSizes.add(40);

    float ringLineWidth = DisplayUtil.toPixelsScaled(2);
    // Each ring is 200 units smaller than the one outside it, and the innermost one passes
    // ring_white in both colour slots.
    rings.add(new ScoringRing(1000, null, lineColor, R.color.ring_white, ringLineWidth, 1));
    rings.add(new ScoringRing(800, null, null, R.color.ring_white, ringLineWidth, 2));
    rings.add(new ScoringRing(600, null, null, R.color.ring_white, ringLineWidth, 3));
    rings.add(new ScoringRing(400, null, null, R.color.ring_white, ringLineWidth, 4));
    rings.add(new ScoringRing(200, null, R.color.ring_white, R.color.ring_white, ringLineWidth, 5));

    name = "Worcester";
  }

  @Override
  protected void drawOverlay(Context context, Canvas canvas, Paint mPaint, Resources res,
                             RectF arrowRect) {
    // vertical stroke of the cross-hair
    Path path = new Path(); // the line
    // The arms reach 10.5 units each way, about twice the 5-unit arms on the WA faces, and are
    // scaled along with the origin.
    path.moveTo(origin.x * scale, (origin.y - 10.5f) * scale);
    path.lineTo(origin.x * scale, (origin.y + 10.5f) * scale);
    mPaint.setColor(res.getColor(lineColor));
    mPaint.setStrokeWidth(DisplayUtil.toPixels(2) * scale);
    canvas.drawPath(path, mPaint);

    // horizontal stroke of the cross-hair
    path = new Path();
    path.moveTo((origin.x - 10.5f) * scale, origin.y * scale);
    path.lineTo((origin.x + 10.5f) * scale, origin.y * scale);
    mPaint.setColor(res.getColor(lineColor));
    mPaint.setStrokeWidth(DisplayUtil.toPixels(2) * scale);
    canvas.drawPath(path, mPaint);
  }
}
