/*
 * Base class for an archery target face. It has a list of scoring rings and optional sub faces for
 * multi-spot targets, and it stores the arrows shot at it. draw fits the face into a rectangle,
 * sets the paint alpha, draws the rings and then an overlay hook that subclasses may fill. Hit
 * tests move a point from corner-based to center-based coordinates when no center is set, then
 * take the last ring that contains it. hitTestAll chooses among sub faces. maxScore, sizeOverride
 * and the base size drive the reported score and dimensions.
 */
package com.velrazo.croberts.mantis.bow.target;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;
import com.velrazo.croberts.mantis.archerytrace.ArrowScore;
import com.velrazo.croberts.mantis.heatmap.Dimensions;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.geometry.Bounds;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class TargetFace {

    private boolean debugDraw = false;

    protected String name = "";

    // when null, the max score is 2000
    private Integer maxScore = null;

    public ArrayList<ScoringRing> rings = new ArrayList<>();

    // when specified, its width is used as the display diameter
    private Dimensions sizeOverride = null;

    // base dimensions used for scaling
    protected Dimensions size = new Dimensions(1000, 1000);

    public boolean enabled = false;

    // true for a face that is one spot of a multi-spot target
    public boolean subFace = false;

    // the view the face is drawn in, handed on to sub faces
    public int viewWidth;
    public int viewHeight;

    /**
     * Lists that this class exposes but never reads itself.
     */
    public ArrayList<Integer> maxScores = new ArrayList<>();
    public ArrayList<Integer> mRingSizes = new ArrayList<>();

    public ArrayList<Integer> ringIndices = new ArrayList<>();

    // sub faces of a multi-face target
    public ArrayList<TargetFace> subFaces = new ArrayList<>();

    public float zoom = 1;
    // when null, hit points are offset by half the size
    public Point2 center = null;

    // a sub face that is both preferred and forced wins hit tests outright
    public boolean preferred = false;
    public boolean forced = false;

    public boolean highlightAll = false;
    // set by the views that show the face: a preview, the focused spot, a spot that may be focused
    public boolean previewMode = false;
    public boolean highlighted = false;
    public boolean selectable = true;
    public boolean needsRefresh = false;
    // the screen points of the arrows landed on this face, marked before it is drawn
    public final Marker marker = new Marker();

    /**
     * Collects only points whose landed flag is true. Other points are ignored.
     */
    public static class Marker {
        public final ArrayList<Point2> points = new ArrayList<>();

        public void mark(Point2 point, boolean landed) {
            if (landed) points.add(point);
        }
    }
    public boolean dimWhenEmpty = false;

    // scaled to current canvas, in view coordinates (not target coordinates)
    public float scale;

    public ArrayList<ArcheryShot> arrows = new ArrayList<>();

    // bounding box for arrows
    public Bounds bounds = new Bounds();

    protected int paintAlpha = 255;
    protected int highlightRing = -1;

    /**
     * Sets full opacity only when highlightAll is true and the face is not an empty face set to
     * dim. Every other case uses 76, about 30% of 255.
     */
    protected void updateAlpha() {
        if (dimWhenEmpty && arrows.size() == 0) {
            paintAlpha = 76;
        } else if (highlightAll) {
            paintAlpha = 255;
        } else {
            paintAlpha = 76;
        }
    }

    public boolean hasSubFaces() {
        return subFaces.size() > 0;
    }

    public Point2 origin = new Point2(0, 0);

    /**
     * Uses the smaller of the two ratios so the whole face fits. For example, a 600x400 rect and
     * size 1000x1000 give scale 0.4 and a fitted 400x400 square. With sub faces, the canvas is
     * then moved by (-200,-200).
     */
    protected void fitToRect(Context context, Canvas canvas, Paint paint, Resources res, RectF rect) {
        float xscale = rect.width() / size.width;
        float yscale = rect.height() / size.height;

        // fit by smallest dimension
        scale = Math.min(xscale, yscale);

        float sw = scale * size.width;
        float sh = scale * size.height;

        float rw = sw / 2;
        float rh = sh / 2;


        if (debugDraw) {
            paint.setColor(res.getColor(R.color.heat_yellow));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rect, paint);

            paint.setColor(res.getColor(R.color.heat_teal));
            paint.setStyle(Paint.Style.STROKE);

            Logger.logInfo("ArcheryTarget", "Fitting " + size.toString() + " into " + rect.width() + " x " + rect.height() + " :: " + scale);
            canvas.drawRect(new RectF(-rw, -rh, rw, rh), paint);
        }


        if (hasSubFaces()) {
            canvas.translate(-rw, -rh);
        }

    }

    /**
     * The shot is always stored on this face. It is also passed to the sub face named by
     * extras.target_index when that index is in range, and an out-of-range index only skips the
     * sub face.
     */
    public void addArrow(ArcheryShot shot) {
        if (subFaces.size() > 0 && shot.extras.has("target_index")) {
            int index = shot.extras.optInt("target_index");
            if (index >= 0 && index < subFaces.size()) {
                subFaces.get(index).addArrow(shot);
            }
        }

        arrows.add(shot);
    }

    /**
     * Also resets the bounds, and clears the arrows of direct sub faces only, not their own sub
     * faces.
     */
    public void clearArrows() {
        arrows.clear();
        bounds = new Bounds();

        for (TargetFace subFace : subFaces) {
            subFace.arrows.clear();
            subFace.bounds = new Bounds();
        }
    }

    /**
     * The order matters: fitToRect sets scale before the rings read it, and updateAlpha runs
     * before any ring is painted.
     */
    public void draw(Context context, Canvas canvas, Paint paint, Resources res, RectF rect) {
        fitToRect(context, canvas, paint, res, rect);

        updateAlpha();

        drawTarget(context, canvas, paint, res, rect);


        drawOverlay(context, canvas, paint, res, rect);

    }

    /**
     * Rings are painted in list order, so later rings cover earlier ones. Each ring gets a fill
     * when it has a fill color, then a stroke whose width follows the face scale.
     */
    protected void drawTarget(Context context, Canvas canvas, Paint paint, Resources res, RectF rect) {
        for (int i = 0; i < rings.size(); i++) {
            ScoringRing ring = rings.get(i);
            ring.scale = scale;

            if (ring.fillColor != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(res.getColor(ring.fillColor));
                paint.setAlpha(paintAlpha);
                ring.drawRing(canvas, paint);
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(res.getColor(ring.strokeColor));
            paint.setStrokeWidth(ring.strokeScale * scale);
            paint.setAlpha(paintAlpha);
            ring.drawRing(canvas, paint);

        }
    }

    /**
     * Works like drawTarget, except that the stroke of the ring at highlightRing is skipped when
     * the controller reports face type 5.
     */
    protected void drawHighlightedRings(Context context, Canvas canvas, Paint paint, Resources res, RectF rect, int highlightRing) {
        int faceType = ArcheryController.getInstance().getFaceType();

        for (int i = 0; i < rings.size(); i++) {
            ScoringRing ring = rings.get(i);
            ring.scale = scale;

            if (ring.fillColor != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(res.getColor(ring.fillColor));
                paint.setAlpha(paintAlpha);
                ring.drawRing(canvas, paint);
            }

            // face type 5 draws no stroke for the highlighted ring
            if (i == highlightRing && faceType == 5) {

            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(res.getColor(ring.strokeColor));
                paint.setStrokeWidth(ring.strokeScale * scale);
                paint.setAlpha(paintAlpha);
                ring.drawRing(canvas, paint);
            }

        }
    }

    protected void drawBackground(Context context, Canvas canvas, Paint paint, Resources res, RectF rect) {

    }

    protected void drawOverlay(Context context, Canvas canvas, Paint paint, Resources res, RectF rect) {

    }

    public void onHit(ArrowScore score, int shotIndex) {

    }

    public boolean acceptsName(String name) { return false; }

    // display diameter of the target face
    public Dimensions getDisplaySize() {
        float diameter = 40;
        if (sizeOverride != null) {
            diameter = sizeOverride.width;
        }

        if (subFaces.size() > 0) {
            Dimensions unscaled = subFaces.get(0).size;
            Dimensions size2 = subFaces.get(0).getDisplaySize();
            float w = size2.width * size.width / unscaled.width;
            float h = size2.height * size.height / unscaled.height;
            return new Dimensions(w, h);
        }

        return new Dimensions(diameter, diameter);
    }

    public Dimensions getSizeOverride() {
        return sizeOverride;
    }

    /**
     * A max score of zero or below counts as unset, so setMaxScore(0) still gives 2000.
     */
    public int getMaxScore() {
        if (!hasMaxScore()) {
            return 2000;
        }
        return maxScore;
    }

    /**
     * With the default maximum this is 2000/100 = 20.
     */
    public int getSpotScale() {
        return getMaxScore() / 100;
    }

    /** The face fitted into a square frame of the given size. */
    public Dimensions getFrameSize(float frame) {
        return getScaledSize(frame);
    }

    /**
     * Keeps the aspect ratio and sets the longer side to maxDimension, and a square takes the else
     * branch. For example, size 1000x500 with max 200 gives 200x100. The results are cut to whole
     * numbers.
     */
    public Dimensions getScaledSize(float maxDimension) {
        float w = size.width;
        float h = size.height;

        if (w > h) {
            // landscape
            h = maxDimension * (size.height / size.width);
            w = maxDimension;
        } else {
            w = maxDimension * (size.width / size.height);
            h = maxDimension;
        }

        return new Dimensions((int)w, (int)h);
    }

    public String getName() {
        return name;
    }

    public Dimensions getSize() { return size; }

    /**
     * When center is null, the point is shifted by half the size. For example, (600,400) on a
     * 1000x1000 face becomes (100,-100). Rings are then checked from the last to the first, and
     * the first one that contains the point sets the score. A point outside every ring scores 0.
     */
    public ArrowScore hitTest(Point2 hitPoint) {
        if (center == null) {
            hitPoint = new Point2(hitPoint.x - (double)size.width / 2, hitPoint.y - (double)size.height / 2);
        }

        ArrowScore score = new ArrowScore(0, false);

        for (int i = rings.size() - 1; i >=0; i--) {
            ScoringRing ring = rings.get(i);
            if (ring.containsPoint(hitPoint)) {
                score.isInnerX = i == highlightRing;
                score.score = ring.score;
                break;
            }
        }

        return score;
    }

    // returns the highest score of the sub faces
    public ArrowScore hitTestAll(Point2 hitPoint) {
        ArrowScore highScore = new ArrowScore();

        for (int ri = 0; ri < subFaces.size(); ri++) {
            TargetFace subFace = subFaces.get(ri);
            ArrowScore testScore = subFace.hitTest(hitPoint);
            testScore.tieBreak = ri;

            // a forced, preferred sub face wins outright
            if (subFace.forced && subFace.preferred) {
                highScore = testScore;
                break;
            }

            // on a tie, the earlier sub face wins
            if (testScore.score > highScore.score) {
                highScore = testScore;
            }

        }

        return highScore;
    }

    // find respective subface for highlighting
    public TargetFace findSubFace(Point2 hitPoint) {
        if (subFaces.size() == 0) {
            return null;
        }

        for (int ri = 0; ri < subFaces.size(); ri++) {
            TargetFace subFace = subFaces.get(ri);
            boolean hit = subFace.rings.size() > 0 && subFace.rings.get(0).containsPoint(hitPoint);
            if (hit) {
                return subFace;
            }
        }

        return null;
    }

    public Dimensions getRequiredSize() {
        float diameter = 40;
        if (sizeOverride != null) {
            diameter = sizeOverride.width;
        }

        // For example, 11 rings with diameter 40 give 40 * 10/10 = 40. A face with no rings gives
        // a negative size.
        float imageSize = diameter * ((rings.size() - 1) / 10.0f);
        return new Dimensions(imageSize, imageSize);
    }

    /**
     * Works like hitTest, with a face-type rule for a chosen ring. With ringIndex 3, a hit that
     * first lands in ring 2 scores one less on face type 5. On face type 4, a hit in ring 3 is
     * marked inner X.
     */
    protected ArrowScore hitTestRing(Point2 hitPoint, int ringIndex) {
        if (center == null) {
            hitPoint = new Point2(hitPoint.x - (double)size.width / 2, hitPoint.y - (double)size.height / 2);
        }

        ArrowScore score = new ArrowScore(0, false);

        int faceType = ArcheryController.getInstance().getFaceType();

        // start from the top ring
        for (int i = rings.size() - 1; i >=0; i--) {

            ScoringRing ring = rings.get(i);

            if (ring.containsPoint(hitPoint)) {
                if (i == ringIndex - 1) {
                    score.score = ring.score;
                    if (faceType == 5) {
                        // face type 5 scores one point less in the ring below the given one
                        score.score--;
                    }
                } else if (i == ringIndex && faceType == 4) {
                    // face type 4 counts the given ring as inner X
                    score.isInnerX = true;
                    score.score = ring.score;
                } else {
                    score.score = ring.score;
                }
                break;
            }
        }

        return score;
    }

    public boolean hasSizeOverride() {
        return sizeOverride != null;
    }

    public boolean hasMaxScore() {
        return maxScore != null && maxScore > 0;
    }

    /**
     * An override of acceptsName can accept extra names. Otherwise the name must match exactly and
     * is case-sensitive.
     */
    public boolean matchesName(String thatName) {
        if (acceptsName(thatName)) {
            return true;
        }
        return thatName.equals(name);
    }

    public void setSize(Dimensions newSize) {
        size = newSize;
    }

    public void setSizeOverride(Dimensions newSize) {
        sizeOverride = newSize;
    }

    public void setMaxScore(int score) {
        maxScore = score;
    }

}
