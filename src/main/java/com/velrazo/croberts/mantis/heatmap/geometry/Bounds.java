/*
 * Every add path ends in includeX and includeY, which track each axis on its own: the first value
 * on an axis sets both of its edges, and later values only widen them. Merging, copying and the
 * size queries all work from the four public edge fields.
 */
package com.velrazo.croberts.mantis.heatmap.geometry;

import com.velrazo.croberts.mantis.heatmap.Point2;

/**
 * The smallest box holding every point added. An empty box has no values and zero size.
 */
public class Bounds {

    public float minX;
    public float minY;
    public float maxX;
    public float maxY;

    /**
     * Turns false on the first value of either axis, so after includeX alone the box is non-empty
     * while minY and maxY are still 0.
     */
    private boolean empty = true;
    /**
     * Kept per axis so that a first value such as x = -5 becomes both minX and maxX, rather than
     * being compared with the default 0.
     */
    private boolean hasX, hasY;

    public void add(float x, float y) {
        includeX(x);
        includeY(y);
    }

    /** Widens the box along x only; the first value on an axis sets both of its edges. */
    public void includeX(float x) {
        if (!hasX) {
            minX = maxX = x;
            hasX = true;
        } else {
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
        }
        empty = false;
    }

    public void includeY(float y) {
        if (!hasY) {
            minY = maxY = y;
            hasY = true;
        } else {
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        empty = false;
    }

    public void addPoint(Point2 point) {
        add(point.x, point.y);
    }

    /**
     * y is unboxed when passed on, so a null y throws NullPointerException.
     */
    public void addSample(float x, Float y) {
        add(x, y);
    }

    public void include(float x, float y) {
        add(x, y);
    }

    public void include(Point2 point) {
        add(point.x, point.y);
    }

    /**
     * Adding the two opposite corners reproduces the other box's extent. An empty box is skipped
     * so that its zero edges do not stretch this one.
     */
    public void include(Bounds other) {
        if (!other.isEmpty()) {
            add(other.minX, other.minY);
            add(other.maxX, other.maxY);
        }
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean hasValues() {
        return !empty;
    }

    public Bounds copy() {
        Bounds copy = new Bounds();
        copy.include(this);
        return copy;
    }

    /**
     * Reads the raw fields, so an empty box gives 0; x values 2 and 7 give 5.
     */
    public float width() {
        return maxX - minX;
    }

    public float height() {
        return maxY - minY;
    }

    public float extentX() {
        return width();
    }

    public float extentY() {
        return height();
    }

    public float getWidth() {
        return width();
    }

    public float getHeight() {
        return height();
    }

    /** Null while the box is empty. */
    public Double getDiagonal() {
        return empty ? null : Math.hypot(width(), height());
    }

    /**
     * Unlike getDiagonal, this gives 0 rather than null for an empty box; a 3 by 4 box gives 5.0.
     */
    public double spread() {
        return Math.hypot(width(), height());
    }
}
