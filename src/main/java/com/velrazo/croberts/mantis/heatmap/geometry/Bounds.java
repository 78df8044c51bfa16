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

    private boolean empty = true;

    public void add(float x, float y) {
        if (empty) {
            minX = maxX = x;
            minY = maxY = y;
            empty = false;
            return;
        }
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public void addSample(float x, Float y) {
        add(x, y);
    }

    public void include(float x, float y) {
        add(x, y);
    }

    public void include(Point2 point) {
        add(point.x, point.y);
    }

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

    public float width() {
        return maxX - minX;
    }

    public float height() {
        return maxY - minY;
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

    public double spread() {
        return Math.hypot(width(), height());
    }
}
