/*
 * Lays out five NFAA indoor spots as sub-faces on a 917 by 919 face and routes drawing and hit
 * testing to them. Four spots sit at the corners and one sits near the middle, each placed by its
 * own offset.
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

public class NfaaIndoor5SpotFace extends TargetFace {

    public NfaaIndoor5SpotFace() {
        maxScores.add(40);

        NfaaIndoorSpotFace spot1 = new NfaaIndoorSpotFace(new Point2(0, 0));
        // Each placed spot uses zoom 0.368 and is 368 units across. Offsets 549 and 551 plus 368
        // give exactly the 917 and 919 of the overall size.
        NfaaIndoorSpotFace spot2 = new NfaaIndoorSpotFace(new Point2(549, 0));
        NfaaIndoorSpotFace spot3 = new NfaaIndoorSpotFace(new Point2(274, 275));
        NfaaIndoorSpotFace spot4 = new NfaaIndoorSpotFace(new Point2(0, 551));
        NfaaIndoorSpotFace spot5 = new NfaaIndoorSpotFace(new Point2(549, 551));

        subFaces.add(spot1);
        subFaces.add(spot2);
        subFaces.add(spot3);
        subFaces.add(spot4);
        subFaces.add(spot5);

        name = "NFAA Indoor 5 Spot";
        size = new Dimensions(917, 919);
    }

    @Override
    protected void drawTarget(Context context, Canvas canvas, Paint paint, Resources resources, RectF viewport) {
        // Sub-faces have no view size or scale of their own, so the parent's values are copied in
        // before each spot draws its rings and then its overlay. This override never calls the
        // base drawTarget.
        for (TargetFace subFace : subFaces) {
            subFace.viewWidth = viewWidth;
            subFace.viewHeight = viewHeight;
            subFace.scale = scale;
            subFace.updateAlpha();
            subFace.drawTarget(context, canvas, paint, resources, viewport);
            subFace.drawOverlay(context, canvas, paint, resources, viewport);
        }
    }

    @Override
    public ArrowScore hitTest(Point2 point) {
        // Returns whatever hitTestAll gives for the point.
        return hitTestAll(point);
    }

    @Override
    public boolean acceptsName(String name) {
        return name.equals("target_1_4_rings_5_set");
    }
}
