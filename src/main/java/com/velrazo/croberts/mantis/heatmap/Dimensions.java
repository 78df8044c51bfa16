/*
 * A mutable float width and height, printed as "width x height", such as "3.0 x 2.0".
 */
package com.velrazo.croberts.mantis.heatmap;

public class Dimensions {

    public float width;
    public float height;

    public Dimensions(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + " x " + height;
    }
}
