/*
 * Converts a shot's sampled path into a series of speeds and lays them out as coloured sections
 * for drawing. loadShot resets all state and feeds each yaw/pitch pair to addTracePoint, which
 * keeps a sliding window of recent step lengths and appends one speed per step. buildSegments then
 * maps each speed to a plotted point using the scale, translate and offset inherited from
 * PointSeries. It also records overall and tail bounds and groups consecutive points that share a
 * section value.
 */
package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.heatmap.geometry.Bounds;
import com.velrazo.croberts.mantis.heatmap.series.PointSeries;
import com.velrazo.croberts.mantis.model.holster.ColorSection;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

/**
 * Turns a shot's yaw/pitch path into a speed series: smoothed step length per sample. It is
 * split into coloured sections for drawing.
 */
public class Trace extends PointSeries {

    public Shot shot;
    public ArrayList<Float> speeds;
    private Point2 lastPoint;
    /**
     * Sliding window of the most recent step lengths, at most 20.
     */
    public ArrayList<Float> distances;

    private ArrayList<Point2> points;
    /**
     * Bounds of only the last quarter of the speeds, rebuilt by buildSegments.
     */
    public Bounds tailBounds;


    public Trace() {
        speeds = new ArrayList();
        points = new ArrayList();
        tailBounds = new Bounds();
        distances = new ArrayList();
    }

    @Override
    public Point2 getPoint() {
        return null;
    }

    @Override
    public PointSeries getSeries(int index) {
        return null;
    }

    private Point2 pointAt(int index) {
        float v = this.speeds.get(index);
        float fIndex = index;
        Point2 point = new Point2(fIndex, v);
        point.x = fIndex * this.scaleX + this.translateX;
        // The speed is negated after offsetting, so a higher speed gives a smaller y.
        point.y = (-(v - this.offsetY)) * this.scaleY + this.translateY;
        return point;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public void reset() {
        super.reset();
        this.shot = null;
        this.speeds.clear();
        this.distances.clear();
        this.lastPoint = null;
        this.points.clear();
        this.tailBounds = new Bounds();
    }

    /**
     * The first point only sets lastPoint; each later point adds one speed, so n points yield n −
     * 1 speeds.
     */
    public void addTracePoint(Point2 point) {
        if (this.lastPoint != null) {
            float dx = this.lastPoint.x - point.x;
            float dy = this.lastPoint.y - point.y;
            float newDistance = (float) Math.sqrt(Math.pow(dx, 2.0d)
                    + Math.pow(dy, 2.0d));

            this.distances.add(newDistance);
            // Dropping the oldest entry keeps a moving window; after 25 points the window holds
            // steps 5 through 24.
            if (this.distances.size() > 20) {
                this.distances.remove(0);
            }

            this.speeds.add(DisplayUtil.average(this.distances));
        }

        this.lastPoint = point;
    }

    public void buildSegments() {
        this.points = new ArrayList();
        this.sections = new ArrayList();
        this.bounds = new Bounds();
        this.tailBounds = new Bounds();
        // With no speeds, sections and bounds stay empty.
        if (this.speeds.isEmpty()) {
            Logger.logInfo("Trace", "There are no points to scale");
            return;
        }

        ColorSection colorSection = null;

        for (int x = 0; x < this.speeds.size(); x = x + 1) {
            Float value = this.speeds.get(x);
            Point2 point = this.pointAt(x);
            // Only indexes above three quarters of the count go into tailBounds; with 100 speeds
            // that is 76 to 99.
            if (x > this.speeds.size() * 0.75d) {
                this.tailBounds.addSample((float) x, value);
            }

            this.bounds.addSample((float) x, value);
            this.points.add(point);


            // Index 0 opens the first section with its own section value.
            if (x == 0) {
                colorSection = new ColorSection(point.section);
                colorSection.add(point);
            } else if (x >= this.speeds.size() - 2) {
                if (colorSection != null) {
                    colorSection.add(point);
                }
            } else {
                // When the next point's section differs, the open section is closed and a new one
                // begins with the current point. Adjacent sections therefore share that point, and
                // drawn segments join.
                Point2 nextPoint = this.pointAt(x + 1);
                int nextSection = nextPoint.section;
                if (colorSection.section != nextSection) {
                    this.sections.add(colorSection);
                    colorSection = new ColorSection(nextSection);
                    colorSection.add(point);
                }

                colorSection.add(nextPoint);
            }
        }

        // Closes the final open section.
        if (colorSection != null) {
            this.sections.add(colorSection);
        }
    }

    public void loadShot(Shot shot) {
        reset();
        this.shot = shot;

        for (int i = 0; i < shot.pitches.size(); i++) {
            float y = shot.pitches.get(i);
            float x = shot.yaws.get(i);
            this.addTracePoint(new Point2(x, y));
        }
    }

}
