/*
 * Scores and draws animal-style faces where the points for a hit depend on both the zone struck
 * and which arrow of a three-arrow set struck it. The constructor fills three lookup tables from
 * the face name and adds three rings. drawTarget paints ring 0, then a cached bitmap in place of
 * ring 1, then ring 2. hitTest turns a point into a zone number of 1 to 3 from the rings and an
 * exact bitmap pixel colour match, and onHit later replaces that zone number with points from the
 * table chosen by the shot index.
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
import com.velrazo.croberts.mantis.util.Logger;

import java.util.Hashtable;

public class AnimalTarget extends TargetFace
{
    /**
     * Loaded on the first drawTarget call and reused afterwards; hitTest reads its pixels and
     * skips that check while it is still null.
     */
    private Bitmap backgroundBitmap;
    /**
     * Each table maps a zone number (1 to 3, as produced by hitTest) to points; inner is used when
     * the shot index modulo 3 is 1, middle when it is 2, and outer when it is 0.
     */
    private Hashtable<Integer,Integer> innerRingScores = new Hashtable<>();
    private Hashtable<Integer,Integer> middleRingScores = new Hashtable<>();
    private Hashtable<Integer,Integer> outerRingScores = new Hashtable<>();

    public AnimalTarget(String name)
    {
        this.name = name;
        // Only these three names fill the score tables; any other name leaves all three empty
        // while still adding the same rings.
        if (name.equals("IFAA Animal")) {
            innerRingScores.put(1,18);
            innerRingScores.put(2,20);
            innerRingScores.put(3,20);
            middleRingScores.put(1,14);
            middleRingScores.put(2,16);
            middleRingScores.put(3,16);
            outerRingScores.put(1,10);
            outerRingScores.put(2,12);
            outerRingScores.put(3,12);
        } else if (name.equals("NFAA Animal")) {
            innerRingScores.put(1,18);
            innerRingScores.put(2,20);
            innerRingScores.put(3,21);
            middleRingScores.put(1,14);
            middleRingScores.put(2,16);
            middleRingScores.put(3,17);
            outerRingScores.put(1,10);
            outerRingScores.put(2,12);
            outerRingScores.put(3,13);
        } else if (name.equals("NFAS Field")) {
            innerRingScores.put(1,16);
            innerRingScores.put(2,20);
            innerRingScores.put(3,24);
            middleRingScores.put(1,10);
            middleRingScores.put(2,14);
            middleRingScores.put(3,14);
            outerRingScores.put(1,4);
            outerRingScores.put(2,8);
            outerRingScores.put(3,8);
        }
        // Ring order matters: index 0 is the full face scoring zone 1, index 1 has radius 0 and is
        // painted as the background bitmap instead of a ring, and index 2 scores zone 3.
        rings.add(new ScoringRing(1000, new Point2(500, 500), R.color.nfas_gray, R.color.black, 2, 1));
        rings.add(new ScoringRing(0, null, R.color.nfas_yellow, R.color.black, 2, 2));
        // 80.7 + 419.3 is 500, so this ring shares the (500, 500) centre of ring 0.
        rings.add(new ScoringRing(161.4f, new Point2(80.7f + 419.3, 80.7f + 419.3), R.color.nfas_yellow, R.color.black, 2, 3));
    }

    @Override
    protected void drawTarget(Context context, Canvas canvas, Paint paint, Resources resources,
        RectF rect)
    {
        ScoringRing ring;
        for (int i = 0; i < rings.size(); i++) {
            // Index 1 is replaced by the bitmap stretched from (0, 0) to the given rect's size, so
            // it covers ring 0 and sits under ring 2.
            if (i == 1) {
                RectF targetRect = new RectF(0, 0, rect.width(), rect.height());
                if (backgroundBitmap == null) {
                    backgroundBitmap = DisplayUtil.loadBitmap(context, R.drawable.archery_rounded_rect);
                }
                canvas.drawBitmap(backgroundBitmap, null, targetRect, paint);
            } else if (i == 2 && name.equals("IFAA Animal")) {
                // skip this one
            } else {
                ring = rings.get(i);
                ring.scale = scale;

                // Rings with no fill colour get only the outline; the stroke width is the ring's
                // strokeScale times the current scale, e.g. 2 × 1.5 gives 3.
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
        // Walks from the last ring to the first, so the inner ring is tested before the full face;
        // the first containing ring with a score above zero ends the search, and a point outside
        // every ring keeps score 0.
        for (int i = rings.size() - 1; i >= 0; i--) {
            hitRing = rings.get(i);
            if (hitRing.containsPoint(point)) {
                if (i == 3 && !name.equals("IFAA Animal")) {
                    score.score = hitRing.score;
                } else {
                    score.score = hitRing.score;
                }
                if (score.score > 0) {
                    break;
                }
            }
        }
        // Bounds are checked against the face size, using the offset point when a centre was set.
        boolean onScreen =  point.x >= 0 && point.y >= 0 &&
                point.x <= size.width && point.y <= size.height;
        // For anything but a zone 3 hit, the point is mapped into bitmap pixel coordinates and an
        // exact ARGB match of the pixel there sets zone 2; this needs drawTarget to have loaded
        // the bitmap first.
        if (score.score != 3 && onScreen && backgroundBitmap != null) {
            float rectWidth = backgroundBitmap.getWidth();
            float rectHeight = backgroundBitmap.getHeight();
            ScreenMapper mapper = new ScreenMapper(rectWidth, rectHeight);
            mapper.scaleY = size.width;
            mapper.scaleX = size.height;
            Point2 mapped = mapper.toTarget(point);
            int pixel = backgroundBitmap.getPixel((int)mapped.x, (int)mapped.y);
            // Logs every sampled pixel as a signed int.
            Logger.logInfo("NFAS", "Pixel: " + pixel);
            if (pixel == -22941) { // 0xFFFFA663
                score.score = 2;
            }
        }
        return score;
    }

    @Override
    public void onHit(ArrowScore score, int shotIndex)
    {
        // Misses with score 0 are left unchanged.
        if (score.score > 0) {
            // the value of a zone depends on which arrow of the set this is
            int group = shotIndex % 3;
            // Example for NFAS Field, zone 3: shot index 4 gives group 1 and 24 points, 5 gives
            // group 2 and 14, 6 gives group 0 and 8. A negative index gives a negative remainder
            // and also falls through to the outer table.
            if (group == 1) {
                score.score = innerRingScores.get(score.score);
            } else if (group == 2) {
                score.score = middleRingScores.get(score.score);
            } else {
                score.score = outerRingScores.get(score.score);
            }
        }
    }

    @Override
    public boolean hasSubFaces()
    {
        return true;
    }
}
