/*
 * Stacks three WA field faces in one column and draws them as a single target. Each face is 479
 * units square and sits at y 0, 523 or 1046, leaving 44-unit gaps and giving the 479 by 1525 size.
 * Drawing copies the parent's view size and scale into every face, and hit tests go to hitTestAll.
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

public class WaFieldThreeSpot extends TargetFace {

  public WaFieldThreeSpot() {

    mRingSizes.add(40);
    mRingSizes.add(60);


    WaField top = new WaField(
        new Point2(0f, 0f));
    WaField middle = new WaField(
        new Point2(0f, 523f));
    WaField bottom = new WaField(
        new Point2(0f, 1046f));

    subFaces.add(top);
    subFaces.add(middle);
    subFaces.add(bottom);
    name = "WA Field 3 Spot";
    size = new Dimensions(479f, 1525f);
  }

  @Override
  protected void drawTarget(Context context, Canvas canvas, Paint mPaint, Resources res,
                            RectF arrowRect) {
    // Unlike the 3-ring and 5-ring composites, this loop does not call updateAlpha on the faces.
    for (TargetFace subFace : subFaces) {
      subFace.viewWidth = viewWidth;
      subFace.viewHeight = viewHeight;
      subFace.scale = scale;

      subFace.drawTarget(context, canvas, mPaint, res, arrowRect);
      subFace.drawOverlay(context, canvas, mPaint, res, arrowRect);
    }
  }

  @Override
  public ArrowScore hitTest(Point2 point2){
    return hitTestAll(point2);
  }
}
