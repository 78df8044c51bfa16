/*
 * Defines a WA 3-ring face, which the tri-spot and Danage composites use as their building block.
 * With a position, it is drawn at half size, 500 units square, centred 250 units in on each axis
 * from that position. The rings are created around a local copy of that centre, and the origin
 * field is set afterwards to the same value for the cross-hair. drawBackground strokes only the
 * outermost ring, so a composite can redraw outlines over neighbouring faces.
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

public class WaThreeRing extends TargetFace {

  int lineColor = R.color.ring_black;

  public WaThreeRing(Point2 position) {

    mRingSizes.add(40);
    mRingSizes.add(60);
    mRingSizes.add(80);
    mRingSizes.add(92);
    mRingSizes.add(122);

    center = position;
    if (center != null) {
      // Zoom 0.5 turns the 1000-unit face into 500 units. For example, position (0, 361) gives
      // centre (250, 611).
      zoom = 0.5f;
    }
    float ringLineWidth = DisplayUtil.toPixels(2);
    setSize(new Dimensions(1000f * zoom, 1000f * zoom));

    // This local shadows the origin field. When position is null, the rings get a null centre and
    // the field is left untouched.
    Point2 origin = null;
    if (position != null) {
      origin = new Point2(
          position.x + this.size.width / 2,
          position.y + this.size.height / 2);
    }

    // From the outside-in.
    // The outermost ring is 8 points.
    rings.add(new ScoringRing(1000 * zoom, origin, R.color.ring_10_red, lineColor, ringLineWidth, 8));
    // Each inner ring is a third of the full width smaller, and the trailing values 8, 9, 10, 10
    // mean the two innermost circles both carry 10.
    rings.add(new ScoringRing(666.67f * zoom, origin, R.color.ring_10_yellow, lineColor, ringLineWidth, 9));
    rings.add(new ScoringRing(333.33f * zoom, origin, null, lineColor, ringLineWidth, 10));
    rings.add(new ScoringRing(166.67f * zoom, origin, null, lineColor, ringLineWidth, 10));

    if (position != null) {
      // Same computation as the local above, so the rings and the cross-hair share one centre.
      this.origin = new Point2(
          position.x + this.size.width / 2,
          position.y + this.size.height / 2);
    }
    name = "WA 3 Ring";
  }

  @Override
  public void draw(
      Context context, Canvas canvas, Paint mPaint, Resources res, RectF arrowRect) {
    super.draw(context, canvas, mPaint, res, arrowRect);
  }

  @Override
  protected void drawBackground(
      Context context, Canvas canvas, Paint mPaint, Resources res, RectF arrowRect) {
    // Outline the outermost ring
    if (rings.size() > 0) {
      ScoringRing shape = rings.get(0);
      mPaint.setStyle(Paint.Style.STROKE);
      mPaint.setColor(res
                          .getColor(shape.strokeColor));
      mPaint.setStrokeWidth(shape.strokeScale * scale);
      shape.drawRing(canvas, mPaint);
    }
  }

  @Override
  protected void drawTarget(
      Context context, Canvas canvas, Paint mPaint, Resources res, RectF arrowRect) {
    drawHighlightedRings(context, canvas, mPaint, res, arrowRect, 2);
  }

  @Override
  protected void drawOverlay(Context context, Canvas canvas, Paint mPaint, Resources res,
                             RectF arrowRect) {
    // At zoom 0.5 each arm is 2.5 units before scaling.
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

  @Override
  public Dimensions getDisplaySize() {
    return getRequiredSize();
  }

  @Override
  public ArrowScore hitTest(Point2 pos) {
    return hitTestRing(pos, 3);
  }

  @Override
  public boolean acceptsName(String name) {
    // An exact, case-sensitive match.
    return name.equals("WA_3_ring");
  }


}
