/*
 * Defines a standalone WA face of seven concentric rings with a centre cross-hair. The rings are
 * built with no centre of their own, and this class sets no zoom. Drawing paints the rings through
 * drawHighlightedRings and adds the cross-hair around the inherited origin field, and hitTestRing
 * handles scoring.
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

public class WaSixRing extends TargetFace {

  int lineColor = R.color.ring_black;

  public WaSixRing() {

    mRingSizes.add(40);
    mRingSizes.add(60);
    mRingSizes.add(80);
    mRingSizes.add(92);
    mRingSizes.add(122);

    // This local shadows the origin field, so every ring gets null. drawOverlay later reads the
    // field, not this local.
    Point2 origin = null;
    float ringLineWidth = DisplayUtil.toPixels(2);

    // From the outside-in.
    rings.add(new ScoringRing(1000, origin, R.color.ring_10_blue, lineColor, ringLineWidth, 5));
    // The first argument steps down by 1000 / 6, about 166.67, per ring. The last circle, 83.33,
    // is half the ring before it and shares its trailing value of 10.
    rings.add(new ScoringRing(833.33f, origin, null, lineColor, ringLineWidth, 6));
    rings.add(new ScoringRing(666.67f, origin, R.color.ring_10_red, lineColor, ringLineWidth, 7));
    rings.add(new ScoringRing(500, origin, null, lineColor, ringLineWidth, 8));
    rings.add(new ScoringRing(333.33f, origin, R.color.ring_10_yellow, lineColor, ringLineWidth, 9));
    rings.add(new ScoringRing(166.67f, origin, null, lineColor, ringLineWidth, 10));
    rings.add(new ScoringRing(83.33f, origin, null, lineColor, ringLineWidth, 10));
    name = "WA 6 Ring";
  }

  @Override
  protected void drawTarget(
      Context context, Canvas canvas, Paint mPaint, Resources res, RectF arrowRect) {
    drawHighlightedRings(context, canvas, mPaint, res, arrowRect, 5);
  }

  @Override
  protected void drawOverlay(Context context, Canvas canvas, Paint mPaint, Resources res,
                             RectF arrowRect) {
    // vertical stroke of the cross-hair
    Path path = new Path(); // the line
    // The arms are a fixed 5 units each way, with no zoom factor, unlike the positioned faces.
    path.moveTo(origin.x * scale, (origin.y - 5) * scale);
    path.lineTo(origin.x * scale, (origin.y + 5) * scale);
    mPaint.setColor(res.getColor(lineColor));
    mPaint.setStrokeWidth(DisplayUtil.toPixels(2) * scale);
    canvas.drawPath(path, mPaint);

    // horizontal stroke of the cross-hair
    path = new Path();
    path.moveTo((origin.x - 5) * scale, origin.y * scale);
    path.lineTo((origin.x + 5) * scale, origin.y * scale);
    mPaint.setColor(res.getColor(lineColor));
    mPaint.setStrokeWidth(DisplayUtil.toPixels(2) * scale);
    canvas.drawPath(path, mPaint);
  }

  @Override
  public Dimensions getDisplaySize() {
    return getRequiredSize();
  }

  @Override
  public ArrowScore hitTest(Point2 pos) {
    return hitTestRing(pos, 6);
  }
}
