package com.velrazo.croberts.mantis.heatmap.series;

import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.geometry.Bounds;
import com.velrazo.croberts.mantis.model.holster.ColorSection;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of points with its bounds, the transform that places it on screen
 * (screen = offset + scale * (point - origin)) and the coloured sections it is drawn with.
 * Series made of other series list them through getItem/getCount or getSeries/getSeriesCount.
 */
public class PointSeries {

    public ArrayList<Point2> points = new ArrayList<>();
    public Bounds bounds = new Bounds();
    public ArrayList<ColorSection> colorSections = new ArrayList<>();
    // the sections of a chart series such as Trace
    public ArrayList<ColorSection> sections = new ArrayList<>();
    public List<Bounds> traceBounds = new ArrayList<>();
    public Bounds displayBounds = new Bounds();
    public List<Bounds> boundsList = new ArrayList<>();

    public float offsetX, offsetY;
    public float scaleX = 1, scaleY = 1;
    public float originX, originY;
    public float translateX, translateY;
    public float centerX, centerY;

    public boolean followThrough = false;
    public boolean connected = true;

    /** How the series is shown; an excluded series is left out of the layout. */
    public final Config config = new Config();

    public static class Config {
        public boolean excluded = false;

        public boolean isExcluded() {
            return excluded;
        }
    }

    /** The series' own points and bounds, which the traces' parts are collected into. */
    public final Chart chart = new Chart();

    public class Chart {
        public void addPoint(Point2 point) {
            PointSeries.this.addPoint(point);
        }

        public void addBounds(Bounds other) {
            bounds.include(other);
        }

        public Bounds getBounds() {
            return bounds;
        }
    }

    public void addPoint(Point2 point) {
        points.add(point);
        bounds.include(point);
    }

    public void reset() {
        points = new ArrayList<>();
        bounds = new Bounds();
        colorSections = new ArrayList<>();
        sections = new ArrayList<>();
        boundsList.clear();
        translateX = 0;
        translateY = 0;
    }

    public PointSeries getItem(int idx) {
        return getSeries(idx);
    }

    public int getCount() {
        return getSeriesCount();
    }

    public Point2 getPoint() {
        return getAnchorPoint();
    }

    public PointSeries getSeries(int index) {
        return null;
    }

    public int getSeriesCount() {
        return 0;
    }

    public Point2 getAnchorPoint() {
        return null;
    }

    /** Called when all points are in: the origin moves to the middle of the bounds. */
    public void finish() {
        if (bounds.hasValues()) {
            originX = (bounds.minX + bounds.maxX) / 2f;
            originY = (bounds.minY + bounds.maxY) / 2f;
        }
    }

    public void compute() {
        finish();
        chart.addBounds(bounds);
    }

    public void refresh() {
        for (int i = 0; i < getCount(); i++) {
            PointSeries item = getItem(i);
            if (item != null) bounds.include(item.bounds);
        }
        finish();
    }

    public void finishUpdate() {
        refresh();
    }
}
