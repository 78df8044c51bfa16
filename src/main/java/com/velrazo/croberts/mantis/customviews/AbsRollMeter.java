package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sensor's absolute roll (cant) in degrees, set by LiveTraceFragment, drawn as a level line
 * through the centre tilted by the roll, with the value.
 */
public class AbsRollMeter extends View {
    public float roll;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AbsRollMeter(Context context) {
        this(context, null);
    }

    public AbsRollMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        paint.setTextSize(32);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        double a = Math.toRadians(roll);
        float dx = (float) (cx * Math.cos(a)), dy = (float) (cx * Math.sin(a));
        canvas.drawLine(cx - dx, cy + dy, cx + dx, cy - dy, paint);
        canvas.drawText(String.format("%.1f°", roll), 0, paint.getTextSize(), paint);
    }
}
