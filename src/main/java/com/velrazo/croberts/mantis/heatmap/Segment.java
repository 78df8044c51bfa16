/*
 * Holds a line segment between two points, with its Euclidean length computed once in the
 * constructor; for example (0,0) to (3,4) has length 5 and midpoint (1.5,2). A null endpoint
 * leaves length 0 and makes getMidpoint throw.
 */
package com.velrazo.croberts.mantis.heatmap;

public class Segment {
    private Point2 start;
    private Point2 end;
    private double length;

    public Segment(Point2 start, Point2 end) {
        this.start = start;
        this.end = end;

        if (start == null || end == null) {
            return;
        }
        length = Math.sqrt(Math.pow((end.x - start.x), 2)
                + Math.pow((end.y - start.y), 2));
    }

    public double getLength() {
        return length;
    }

    public Point2 getMidpoint() {
        return new Point2((start.x + end.x) / 2f, (start.y + end.y) / 2f);
    }
}
