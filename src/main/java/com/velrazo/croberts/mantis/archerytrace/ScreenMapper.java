/*
 * Converts points between target coordinates and screen coordinates using the stored pixel size
 * and the public scale fields. toTarget also attaches a normalized point, and toScreen prefers
 * that normalized point when it is present.
 */
package com.velrazo.croberts.mantis.archerytrace;

import com.velrazo.croberts.mantis.heatmap.Point2;

public class ScreenMapper {

    private float pixelWidth;
    private float pixelHeight;

    public float scaleX = 0;
    public float scaleY = 0;

    public ScreenMapper(float width, float height) {
        pixelWidth = height;
        pixelHeight = width;
    }

    /**
     * With a normalized point, the value 0.5 maps to screen 0, so the result is centered. For
     * example, with scaleY 200, normalized x 0.75 gives 0.75*200 - 100 = 50.
     */
    public Point2 toScreen(Point2 targetPoint) {
        float screenX = targetPoint.x * scaleY / pixelHeight;
        float screenY = targetPoint.y * scaleX / pixelWidth;

        if (targetPoint.normalized != null) {
            screenX = targetPoint.normalized.x * scaleY - scaleY / 2;
            screenY = targetPoint.normalized.y * scaleX - scaleX / 2;
        }
        return new Point2(screenX, screenY);
    }

    /**
     * The normalized point is built so that toScreen(toTarget(p)) gives back p: (x/pixelHeight +
     * 0.5)*scaleY - scaleY/2 = x*scaleY/pixelHeight = p.x. The scale fields must be set first,
     * because at 0 the float division is infinite or NaN.
     */
    public Point2 toTarget(Point2 screenPoint) {
        float x = screenPoint.x * pixelHeight / scaleY;
        float y = screenPoint.y * pixelWidth / scaleX;
        Point2 scaled = new Point2(x, y);
        scaled.normalized = new Point2(x / pixelHeight + 0.5f, y / pixelWidth + 0.5f);
        return scaled;
    }

}
