/*
 * One circular scoring zone of a target face. It is defined in unscaled target coordinates by a
 * radius, a center and a score, with fill and stroke color resources. containsPoint tests a hit
 * against the unscaled geometry. drawRing multiplies everything by scale, which the owning face
 * sets before drawing.
 */
package com.velrazo.croberts.mantis.bow.target;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

public class ScoringRing {

    /**
     * Half of the diameter given to the constructor, in target units.
     */
    public float radius;

    public float centerX = 0.0f;
    public float centerY = 0.0f;

    public Integer fillColor;
    public int strokeColor;
    public float strokeScale = 1.0f;

    public int score;

    // scale to current canvas
    public float scale;

    public ScoringRing(float diameter, Point2 center, Integer fill, int stroke, float strokeWidth, int scoreValue) {
        radius = diameter / 2;
        if (center != null) {
            centerX = center.x;
            centerY = center.y;
        }
        fillColor = fill;
        strokeColor = stroke;
        strokeScale = strokeWidth;
        score = scoreValue;
    }

    /**
     * The test is strict, so a point exactly on the edge is outside. For example, with radius 50
     * and center (0,0), the point (30,40) is at distance 50 and does not count.
     */
    public boolean containsPoint(Point2 point) {
        Point2 center = new Point2(centerX, centerY);
        double dist = DisplayUtil.distance(center, point);

        if (dist < radius) {
            Logger.logInfo("ArcherySection", "SCORE POINT: " + dist + " < " + radius + " for score " + score + " " + point + " in " + centerX + ", " + centerY);
        }
        return dist < radius;
    }

    /**
     * Uses the paint exactly as the caller set it up, so the same method draws both the fill and
     * the stroke.
     */
    public void drawRing(Canvas canvas, Paint paint) {
        float r = radius * scale;
        float x = centerX * scale;
        float y = centerY * scale;

        canvas.drawCircle(x, y, r, paint);
    }

}
