/*
 * A Point2 subtype that adds no state or behavior; its constructor only forwards x and y.
 */
package com.velrazo.croberts.mantis.heatmap;

public class SimplePoint extends Point2 {
    public SimplePoint(float x, float y) {
        super(x, y);
    }
}
