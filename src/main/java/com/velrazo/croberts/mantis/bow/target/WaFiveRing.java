/*
 * Defines a WA 5-ring face of six concentric circles, used on its own or at a position inside a
 * composite target. The constructor fixes zoom, size and centre from the optional position before
 * it creates the rings, because each ring takes the centre it is drawn around. drawTarget,
 * drawOverlay and hitTest then all work from those rings and that centre.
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

public class WaFiveRing extends TargetFace {

  /**
   * Colour resource id for every ring line and both cross-hair strokes.
   */
  int lineColor = R.color.ring_black;

  public WaFiveRing(Point2 position) {

    mRingSizes.add(40);
    mRingSizes.add(60);
    mRingSizes.add(80);
    mRingSizes.add(92);
    mRingSizes.add(122);

    center = position;
    // A positioned face is drawn at 0.479 scale, 479 units square, which is the size
    // WaVerticalThreeSpot stacks. An unpositioned face keeps the inherited zoom.
    if (center != null) {
      zoom = 0.479f;
    }
    // Unlike WaField and WaThreeRing, the line width here comes from toPixelsScaled rather than
    // toPixels.
    float ringLineWidth = DisplayUtil.toPixelsScaled(2);
    setSize(new Dimensions(1000f * zoom, 1000f * zoom));

    // Origin depends on size, so setSize has to run first. For example, position (0, 1046) gives
    // origin (239.5, 1285.5).
    if (position != null) {
      this.origin = new Point2(
          position.x + this.size.width / 2,
          position.y + this.size.height / 2);
    }

    // From the outside-in.
    rings.add(new ScoringRing(1000 * zoom, origin, R.color.ring_10_blue, lineColor, ringLineWidth, 6));
    // The trailing values go 6, 7, 8, 9, 10, 10 from the outside in, so the two innermost circles
    // carry the same value.
    rings.add(new ScoringRing(800 * zoom, origin, R.color.ring_10_red, lineColor, ringLineWidth, 7));
    rings.add(new ScoringRing(600 * zoom, origin, null, lineColor, ringLineWidth, 8));
    rings.add(new ScoringRing(400 * zoom, origin, R.color.ring_10_yellow, lineColor, ringLineWidth, 9));
    rings.add(new ScoringRing(200 * zoom, origin, null, lineColor, ringLineWidth, 10));
    rings.add(new ScoringRing(100 * zoom, origin, null, lineColor, ringLineWidth, 10));

    name = "WA 5 Ring";
  }

  @Override
  protected void drawTarget(
      Context context, Canvas canvas, Paint mPaint, Resources res, RectF arrowRect) {
    drawHighlightedRings(context, canvas, mPaint, res, arrowRect, 4);
  }

  @Override
  protected void drawOverlay(Context context, Canvas canvas, Paint mPaint, Resources res,
                             RectF arrowRect) {
    // At zoom 0.479 each arm is 2.395 units, and the arms are then multiplied by scale along with
    // the origin.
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
    // Reports the same dimensions as getRequiredSize.
    return getRequiredSize();
  }


  @Override
  public ArrowScore hitTest(Point2 pos) {
    return hitTestRing(pos, 5);
  }

  @Override
  public boolean acceptsName(String name) {
    // An exact, case-sensitive match, so any other identifier is refused.
    return name.equals("vegas_1_5_ring");
  }
}
