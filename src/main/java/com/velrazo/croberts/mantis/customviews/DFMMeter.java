/*
 * Holds one number and draws it with two decimals in white 32 px text at the top left.
 */
package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The dry-fire measurement of a DFMX sensor, set by LiveTraceFragment, drawn as its number.
 */
public class DFMMeter extends View {
    private float value;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DFMMeter(Context context) {
        this(context, null);
    }

    public DFMMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextSize(32);
    }

    /**
     * Only stores the value; nothing here calls invalidate, so the caller must redraw the view.
     */
    public void setValue(float value) {
        this.value = value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A baseline at the text size keeps the digits inside the top of the view.
        canvas.drawText(String.format("%.2f", value), 0, paint.getTextSize(), paint);
    }
}
