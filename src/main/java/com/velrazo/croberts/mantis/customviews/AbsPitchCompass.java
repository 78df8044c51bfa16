package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sensor's absolute pitch in degrees, set by LiveTraceFragment, drawn as a needle from the
 * centre (0 points right, up is positive) with the value.
 */
public class AbsPitchCompass extends View {
    public float pitch;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AbsPitchCompass(Context context) {
        this(context, null);
    }

    public AbsPitchCompass(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        paint.setTextSize(32);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        double a = Math.toRadians(pitch);
        canvas.drawLine(cx, cy, cx + (float) (r * Math.cos(a)), cy - (float) (r * Math.sin(a)), paint);
        canvas.drawText(String.format("%.1f°", pitch), 0, paint.getTextSize(), paint);
    }
}
