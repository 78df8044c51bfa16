/*
 * Stacks three positioned WA 5-ring faces in one column and draws and hit-tests them as one
 * target. Each face is 479 units square and sits at y 0, 523 or 1046, so the last one ends at
 * 1525, the stored height, with 44-unit gaps between faces. Before each face is painted, the
 * parent's view size and scale are copied into it and updateAlpha is called. Scoring goes to
 * hitTestAll.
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

public class WaVerticalThreeSpot extends TargetFace {

  public WaVerticalThreeSpot() {

    mRingSizes.add(20);
    mRingSizes.add(40);
    mRingSizes.add(60);
    mRingSizes.add(80);


    WaFiveRing top = new WaFiveRing(
        new Point2(0f, 0f));
    WaFiveRing middle = new WaFiveRing(
        new Point2(0f, 523f));
    WaFiveRing bottom = new WaFiveRing(
        new Point2(0f, 1046f));

    subFaces.add(top);
    subFaces.add(middle);
    subFaces.add(bottom);
    name = "WA Vertical 3 Spot";
    size = new Dimensions(479f, 1525f);
  }

  @Override
  protected void drawTarget(Context context, Canvas canvas, Paint mPaint, Resources res,
                            RectF arrowRect) {
    for (TargetFace subFace : subFaces) {
      subFace.viewWidth = viewWidth;
      subFace.viewHeight = viewHeight;
      subFace.scale = scale;
      subFace.updateAlpha();

      subFace.drawTarget(context, canvas, mPaint, res, arrowRect);
      subFace.drawOverlay(context, canvas, mPaint, res, arrowRect);
    }
  }

  @Override
  public ArrowScore hitTest(Point2 point2){
    return hitTestAll(point2);
  }

  @Override
  public boolean acceptsName(String name) {
    // Exact match only, so the single-face identifier on WaFiveRing is refused here.
    return name.equals("vegas_1_5_ring_3_vertical");
  }
}
