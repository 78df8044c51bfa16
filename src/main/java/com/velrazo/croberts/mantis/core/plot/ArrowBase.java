package com.velrazo.croberts.mantis.core.plot;

import com.velrazo.croberts.mantis.heatmap.Point2;

/**
 * One sample of an arrow's aim trace: x is the yaw, y the pitch, with the flags and deltas the
 * shot analysis marks on it.
 */
public class ArrowBase extends Point2 {

    public boolean isRelease;
    public boolean isAfterRelease;
    // an in-between sample kept only to draw the trace smoothly
    public boolean interpolated;
    public boolean aiming;
    public boolean hidden;
    // a masked sample is drawn only where the trace shows masked samples
    public boolean masked;
    // colour resource of a marked sample, drawn larger; null for none
    public Integer highlightColor;
    public int style;
    public float centerX;
    public float centerY;

    // colour resource the trace draws this sample with
    public int color;

    public float pitchDelta;
    public float verticalDelta;
    public float yawDelta;
    public float horizontalDelta;
    public float absolutePitch;
    public float cant;

    public ArrowBase(float x, float y) {
        super(x, y);
    }

    /** A dot of the given size in this point's colour (a colour resource; none draws nothing). */
    public void draw(android.graphics.Canvas canvas, float size, android.content.res.Resources res, android.graphics.Paint paint) {
        if (color == 0) return;
        paint.setColor(res.getColor(color));
        canvas.drawCircle(x, y, size, paint);
    }

    public void copyFrom(ArrowBase other) {
        normalized = other.normalized;
        section = other.section;
        isRelease = other.isRelease;
        isAfterRelease = other.isAfterRelease;
        interpolated = other.interpolated;
        aiming = other.aiming;
        style = other.style;
        centerX = other.centerX;
        centerY = other.centerY;
        color = other.color;
        pitchDelta = other.pitchDelta;
        verticalDelta = other.verticalDelta;
        yawDelta = other.yawDelta;
        horizontalDelta = other.horizontalDelta;
        absolutePitch = other.absolutePitch;
        cant = other.cant;
    }

    @Override
    protected ArrowBase clone() {
        ArrowBase p = new ArrowBase(x, y);
        p.copyFrom(this);
        return p;
    }
}
