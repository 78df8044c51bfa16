/*
 * Arranges three WA 3-ring faces in a triangle and treats them as one target. Each face is 500
 * units square. The top face sits at x 264.5, centred in the 1029 width, and the bottom two start
 * at y 460, overlapping the top face by 40 units and filling the 960 height. drawTarget paints in
 * list order (bottom-left, top, bottom-right), so later faces cover earlier ones where they meet.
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

public class WaThreeRingTriSpot extends TargetFace {

  public WaThreeRingTriSpot() {

    mRingSizes.add(40);
    mRingSizes.add(60);


    WaThreeRing top = new WaThreeRing(
        new Point2(264.5,0.0));
    WaThreeRing bottomLeft = new WaThreeRing(
        new Point2(0f,460f));
    WaThreeRing bottomRight = new WaThreeRing(
        new Point2(529f,460f));

    subFaces.add(bottomLeft);
    subFaces.add(top);
    subFaces.add(bottomRight);

    name = "WA 3 Ring 3 Spot";
    size = new Dimensions(1029f,960f);
  }

  @Override
  protected void drawTarget(
      Context context, Canvas canvas, Paint paint, Resources res, RectF arrowRect) {
    // Each face receives the parent's view size and scale before it draws, and it paints its rings
    // and then its cross-hair. There is no second outline pass here, unlike WaDanageTarget.
    for (TargetFace subFace : subFaces) {
      subFace.viewWidth = viewWidth;
      subFace.viewHeight = viewHeight;
      subFace.scale = scale;
      subFace.updateAlpha();

      subFace.drawTarget(context, canvas, paint, res, arrowRect);
      subFace.drawOverlay(context, canvas, paint, res, arrowRect);
    }
  }

  @Override
  public ArrowScore hitTest(Point2 point2){
    return hitTestAll(point2);
  }

  @Override
  public boolean acceptsName(String name) {
    return name.equals("WA_3_ring_tri");
  }
}
