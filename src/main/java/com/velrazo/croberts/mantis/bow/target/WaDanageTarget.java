/*
 * Builds one target out of several WA 3-ring faces. The name passed in picks either a three-spot
 * or a six-spot layout. The constructor fills subFaces and the overall size. drawTarget copies the
 * parent's view size and scale into each child, paints its rings and cross-hair, and then runs a
 * second loop that redraws every child's background once all faces are down. acceptsName tests the
 * stored name the same way as the constructor, so the chosen layout and the accepted identifier
 * stay in step.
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

public class WaDanageTarget extends TargetFace {

  public WaDanageTarget(String name) {

    this.name = name;

    mRingSizes.add(40);
    mRingSizes.add(60);

    // Only this exact string selects the three-spot layout, and every other name builds the
    // six-spot one. A null name throws here.
    if (name.equals("WA Danage 3 Spot")) {

      // A positioned WaThreeRing uses zoom 0.5, so each child is 500 units square. An x of 208.5
      // centres the top face: (917 - 500) / 2 = 208.5.
      TargetFace top = new WaThreeRing(
          new Point2(208.5, 0.0));
      TargetFace bottomLeft = new WaThreeRing(
          new Point2(0f, 361f));
      // The bottom faces run from y 361 to 861, which is the total height, so they overlap the top
      // face by 139 units.
      TargetFace bottomRight = new WaThreeRing(
          new Point2(417f, 361f));
      top.subFace = true;
      bottomLeft.subFace = true;
      bottomRight.subFace = true;

      // drawTarget paints in list order, so a face added later covers earlier faces where they
      // overlap.
      subFaces.add(bottomLeft);
      subFaces.add(top);
      subFaces.add(bottomRight);
      size = new Dimensions(917f, 861f);

    } else {

      TargetFace top = new WaThreeRing(
          new Point2(397.3, 0.0));
      TargetFace upperLeft = new WaThreeRing(
          new Point2(1.4, 287.6));
      TargetFace upperCenter = new WaThreeRing(
          new Point2(397.3, 416.6));
      TargetFace upperRight = new WaThreeRing(
          new Point2(793.6, 287.6));
      TargetFace lowerLeft = new WaThreeRing(
          new Point2(152f, 753f));
      TargetFace lowerRight = new WaThreeRing(
          new Point2(643f, 753f));

      top.subFace = true;
      upperLeft.subFace = true;
      upperCenter.subFace = true;
      upperRight.subFace = true;
      lowerLeft.subFace = true;
      lowerRight.subFace = true;

      // The top and upper-centre faces are added last, so they are painted over the four outer
      // faces.
      subFaces.add(upperLeft);
      subFaces.add(upperRight);
      subFaces.add(lowerLeft);
      subFaces.add(lowerRight);
      subFaces.add(top);
      subFaces.add(upperCenter);
      size = new Dimensions(1295f, 1264f);
    }
  }

  @Override
  protected void drawTarget(
      Context context, Canvas canvas, Paint mPaint, Resources res, RectF arrowRect) {
    // The children's draw methods multiply by their own scale field, so the parent's values are
    // copied in before each call.
    for (TargetFace subFace : subFaces) {
      subFace.viewWidth = viewWidth;
      subFace.viewHeight = viewHeight;
      subFace.scale = scale;
      subFace.updateAlpha();

      subFace.drawTarget(context, canvas, mPaint, res, arrowRect);
      subFace.drawOverlay(context, canvas, mPaint, res, arrowRect);
    }
    // Second pass so every outer ring outline lies on top of the overlapping faces
    for (TargetFace subFace : subFaces) {
      subFace.viewWidth = viewWidth;
      subFace.viewHeight = viewHeight;
      subFace.scale = scale;

      subFace.drawBackground(context, canvas, mPaint, res, arrowRect);
    }
  }

  /**
   * Delegates to the inherited hitTestAll with the point unchanged.
   */
  @Override
  public ArrowScore hitTest(Point2 point2){
    return hitTestAll(point2);
  }

  @Override
  public boolean acceptsName(String name) {
    // This repeats the constructor's exact-string test, so a three-spot instance accepts only the
    // three-spot identifier and any other instance accepts only the six-spot one.
    if (this.name.equals("WA Danage 3 Spot")) {
      return name.equals("WA_3_ring_3_danage");
    } else {
      return name.equals("WA_3_ring_6_danage");
    }
  }
}
