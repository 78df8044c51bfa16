package com.velrazo.croberts.mantis.heatmap.series;

import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.geometry.Bounds;
import com.velrazo.croberts.mantis.model.holster.ColorSection;

import java.util.ArrayList;

/**
 * A series of points for a chart, with the scale and offsets that map it to screen positions and
 * the coloured sections it is drawn in.
 */
public class PointSeries {
    public ArrayList<Point2> points = new ArrayList<>();
    public ArrayList<ColorSection> sections = new ArrayList<>();
    public Bounds bounds = new Bounds();

    public float offsetY = 0.0f;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public float translateX = 0.0f;
    public float translateY = 0.0f;

    public void addPoint(Point2 point) {
        points.add(point);
        bounds.include(point);
    }

    public Point2 getPoint() {
        return points.isEmpty() ? null : points.get(points.size() - 1);
    }

    public PointSeries getSeries(int index) {
        return this;
    }

    public int getCount() {
        return points.size();
    }

    public void reset() {
        points = new ArrayList<>();
        sections = new ArrayList<>();
        bounds = new Bounds();
        offsetY = 0.0f;
        scaleX = 1.0f;
        scaleY = 1.0f;
        translateX = 0.0f;
        translateY = 0.0f;
    }
}
