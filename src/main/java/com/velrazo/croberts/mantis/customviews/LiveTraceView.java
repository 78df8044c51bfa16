package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The live aim trace: LiveTraceFragment fills points in pixels of a traceWidth x traceHeight
 * area (the view's size) and invalidates; the points are joined by lines.
 */
public class LiveTraceView extends View {
    public ArrayList<Point> points = new ArrayList<>();
    public int traceWidth;
    public int traceHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LiveTraceView(Context context) {
        this(context, null);
    }

    public LiveTraceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        traceWidth = w;
        traceHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ArrayList<Point> list = points;
        for (int i = 1; i < list.size(); i++) {
            Point a = list.get(i - 1), b = list.get(i);
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        }
    }
}
