/*
 * Draws and scores 3D animal faces where a background bitmap carries the picture and groups of
 * circular scoring zones are switched on by the face name. The constructor sets three zone flags
 * and adds rings in a fixed index order that drawTarget and hitTest both rely on: 0 background, 1
 * bitmap slot, 2 the large blue zone, 3 to 6 the ASA zones, 7 and 8 the ASA 14 zones, 9 and 10 the
 * IBO zones. hitTest scores from the last ring backwards, ignoring zones whose flag is off, and
 * falls back to an exact bitmap pixel colour match worth 8.
 */
package com.velrazo.croberts.mantis.bow.target;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.archerytrace.ArrowScore;
import com.velrazo.croberts.mantis.archerytrace.ScreenMapper;
import com.velrazo.croberts.mantis.util.DisplayUtil;

public class ThreeDTarget extends TargetFace
{
    /**
     * Each flag enables one group of ring indices for both drawing and hit testing; names not
     * listed in the constructor leave all three false, so only rings 0 to 2 take part.
     */
    private boolean hasAsaZone;
    private boolean hasAsa14Zone;
    private boolean hasIboZone;

    public ThreeDTarget(String name)
    {
        this.name = name;
        if (name.equals("3D ASA")) {
            hasAsaZone = true;
        } else if (name.equals("3D ASA 14")) {
            hasAsaZone = true;
            hasAsa14Zone = true;
        } else if (name.equals("3D IBO")) {
            hasIboZone = true;
        } else if (name.equals("3D NFAS")) {
            // 3D NFAS enables the same zones as 3D IBO.
            hasIboZone = true;
        } else if (name.equals("3D Dair")) {
            hasAsaZone = true;
            hasIboZone = true;
            hasAsa14Zone = true;
        }

        // Scores 0, so landing only inside the background counts as a miss unless the pixel check
        // in hitTest applies.
        rings.add(new ScoringRing(1000, new Point2(500, 500), R.color.threed_brown, R.color.threed_black, 2, 0));
        // Radius 0 placeholder: drawTarget paints the bitmap at this index and hitTest never
        // assigns its score.
        rings.add(new ScoringRing(0, null, R.color.threed_yellow, R.color.black, 2, 8));
        rings.add(new ScoringRing(417.88f, new Point2(355.44 + 208.94f, 368.88 + 208.94f), R.color.threed_blue, R.color.black, 2, 10));
        // Centres are written as corner plus half size, e.g. 575.2 + 62 and 393.4 + 62 give
        // (637.2, 455.4); each 124 zone scoring 11 is followed by a 53.4 zone scoring 12 with no
        // fill, so only its outline is drawn.
        rings.add(new ScoringRing(124f, new Point2(575.2 + 62, 393.4 + 62), R.color.threed_yellow, R.color.black, 2, 11));
        rings.add(new ScoringRing(53.4f, new Point2(610.5 + 26.7f, 428.7 + 26.7f), null, R.color.black, 2, 12));
        rings.add(new ScoringRing(124f, new Point2(429.45 + 62, 637.9 + 62), R.color.threed_yellow, R.color.black, 2, 11));
        rings.add(new ScoringRing(53.4f, new Point2(464.75 + 26.7f, 673.2 + 26.7f), null, R.color.black, 2, 12));
        rings.add(new ScoringRing(124f, new Point2(122.45 + 62, 188.57 + 62), R.color.threed_green, R.color.black, 2, 11));
        rings.add(new ScoringRing(53.4f, new Point2(157.75 + 26.7f, 223.87 + 26.7f), null, R.color.black, 2, 12));
        rings.add(new ScoringRing(124f, new Point2(501.45 + 62, 514.57 + 62), R.color.threed_red, R.color.black, 2, 11));
        rings.add(new ScoringRing(53.4f, new Point2(536.75 + 26.7f, 549.87 + 26.7f), null, R.color.black, 2, 12));
    }

    @Override
    protected void drawTarget(Context context, Canvas canvas, Paint paint, Resources resources,
        RectF rect)
    {
        ScoringRing ring;
        for (int i = 0; i < rings.size(); i++) {
            // The bitmap is loaded once, kept in threeDBitmap and stretched over the rect size, so
            // the rings drawn after it appear on top.
            if (i == 1) {
                RectF targetRect = new RectF(0, 0, rect.width(), rect.height());
                if (threeDBitmap == null) {
                    threeDBitmap = DisplayUtil.loadBitmap(context, R.drawable.archery_three_d);
                }
                canvas.drawBitmap(threeDBitmap, null, targetRect, paint);
            } else if (i >= 3 && i <= 6 && !hasAsaZone) {
                // skip this one
            } else if (i >= 7 && i <= 8 && !hasAsa14Zone) {
                // skip this one
            } else if (i >= 9 && i <= 10 && !hasIboZone) {
                // skip this one
            } else {
                ring = rings.get(i);
                ring.scale = scale;

                if (ring.fillColor != null) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(resources.getColor(ring.fillColor));
                    paint.setAlpha(paintAlpha);

                    ring.drawRing(canvas, paint);
                }

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(resources.getColor(ring.strokeColor));
                paint.setStrokeWidth(ring.strokeScale * scale);
                paint.setAlpha(paintAlpha);

                ring.drawRing(canvas, paint);
            }
        }
    }

    @Override
    public ArrowScore hitTest(Point2 point)
    {
        if (center != null) {
            // We were told the center point, so figure out the offset that was used to
            // calculate this point, so we can do the same here.
            point = new Point2(point.x - size.width / 2.0, point.y - size.height / 2.0);
        }
        ScoringRing hitRing;
        ArrowScore score = new ArrowScore(0, false);
        // Example with ASA on and IBO off: a point inside ring 10 is ignored there, then ring 4
        // containing it sets 12 and stops the loop; with ASA off the same point falls through to
        // ring 2 and scores 10 if inside it.
        for (int i = rings.size() - 1; i >= 0; i--) {
            hitRing = rings.get(i);
            if (hitRing.containsPoint(point)) {
                if (hasIboZone && i >= 9 && i <= 10) {
                    score.score = hitRing.score;
                }
                if (hasAsa14Zone && i >= 7 && i <= 8) {
                    score.score = hitRing.score;
                }
                if (hasAsaZone && i >= 3 && i <= 6) {
                    score.score = hitRing.score;
                }
                // Rings 0 and 2 only count when no enabled zone has scored, and ring 0 scores 0,
                // so it never ends the loop.
                if (score.score == 0 && (i == 0 || i == 2)) {
                    score.score = hitRing.score;
                }
                if (score.score > 0) {
                    break;
                }
            }
        }
        boolean onScreen =  point.x >= 0 && point.y >= 0 &&
            point.x <= size.width && point.y <= size.height;
        // Only a point with no zone score, inside the face bounds, and after drawTarget has loaded
        // the bitmap, is looked up in the bitmap; an exact match of that ARGB value scores 8.
        if (score.score == 0 && onScreen && threeDBitmap != null) {
            float rectWidth = threeDBitmap.getWidth();
            float rectHeight = threeDBitmap.getHeight();
            ScreenMapper mapper = new ScreenMapper(rectWidth, rectHeight);
            mapper.scaleY = size.width;
            mapper.scaleX = size.height;
            Point2 mapped = mapper.toTarget(point);
            int pixel = threeDBitmap.getPixel((int)mapped.x, (int)mapped.y);
            if (pixel == -2368550) { // 0xFFDBDBDA
                score.score = 8;
            }
        }
        return score;
    }

    @Override
    public boolean hasSubFaces()
    {
        return true;
    }

    /**
     * Set by drawTarget on the first draw and null before that.
     */
    private Bitmap threeDBitmap;
}
