package com.velrazo.croberts.mantis.model.holster;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.velrazo.croberts.mantis.heatmap.Point2;

import java.util.ArrayList;

/**
 * An ordered polyline of points drawn in one colour. The colour is a colour resource id; traces
 * that split by section number pass that number instead, and compare it through color/section.
 */
public class ColorSection {

    // the constructor's value under the names the callers read it by
    public int colorRes;
    public int color;
    public int section;

    public boolean isAfterRelease;
    public int style;
    // the path runs through the midpoints of the points with curves instead of straight lines
    public boolean smoothed;
    // the path joins its last point back to its first
    public boolean closed;

    private final ArrayList<Point2> points = new ArrayList<>();

    public ColorSection(int colorRes) {
        this.colorRes = colorRes;
        this.color = colorRes;
        this.section = colorRes;
    }

    public void addPoint(Point2 point) {
        points.add(point);
    }

    /** The flag marks a point made between samples; it is drawn like any other. */
    public void addPoint(Point2 point, boolean sample) {
        points.add(point);
    }

    public void add(Point2 point) {
        addPoint(point);
    }

    public Path getPath() {
        Path path = new Path();
        if (points.isEmpty()) {
            return path;
        }

        Point2 first = points.get(0);
        path.moveTo(first.x, first.y);

        if (smoothed && points.size() > 2) {
            // Each point becomes the control point of a curve between the midpoints beside it.
            for (int i = 1; i < points.size() - 1; i++) {
                Point2 p = points.get(i);
                Point2 next = points.get(i + 1);
                path.quadTo(p.x, p.y, (p.x + next.x) / 2f, (p.y + next.y) / 2f);
            }
            Point2 last = points.get(points.size() - 1);
            path.lineTo(last.x, last.y);
        } else {
            for (int i = 1; i < points.size(); i++) {
                Point2 p = points.get(i);
                path.lineTo(p.x, p.y);
            }
        }

        if (closed) {
            path.close();
        }
        return path;
    }

    /**
     * Draws the path with the paint's current style and stroke, in this section's colour.
     */
    public void draw(Canvas canvas, Paint paint, Resources resources) {
        paint.setColor(resources.getColor(colorRes));
        canvas.drawPath(getPath(), paint);
    }
}
