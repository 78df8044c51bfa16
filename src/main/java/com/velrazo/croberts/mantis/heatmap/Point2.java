package com.velrazo.croberts.mantis.heatmap;

/**
 * A point in two dimensions. normalized, when set, holds the same point scaled so that the
 * middle of its frame is 0.5, 0.5.
 */
public class Point2 {

    public float x;
    public float y;

    public Point2 normalized = null;

    public int section;

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point2(double x, double y) {
        this((float) x, (float) y);
    }

    @Override
    public String toString() {
        return x + ", " + y;
    }
}
