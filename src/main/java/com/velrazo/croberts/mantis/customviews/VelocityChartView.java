/*
 * Collects aim points in series, either live or from a saved shot's yaw and pitch lists. On
 * refresh it replays them into a fresh Trace, which derives the speeds. Each draw stretches the
 * speeds across the width, scales the largest speed to full height with zero at the bottom, and
 * draws the sections in teal.
 */
package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.heatmap.Trace;
import com.velrazo.croberts.mantis.heatmap.series.PointSeries;
import com.velrazo.croberts.mantis.model.holster.ColorSection;

/**
 * The aim speed over the hold: the live points in series become a Trace, whose speed sections
 * are drawn left to right.
 */
public class VelocityChartView extends View {
    public final PointSeries series = new PointSeries();
    private Trace trace = new Trace();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VelocityChartView(Context context) {
        super(context);
    }

    public VelocityChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
    }

    /** Rebuilds the speeds from the points so far and redraws. */
    public void refresh() {
        // Built from scratch on every refresh, so the trace holds only the points now in series.
        Trace t = new Trace();
        for (Point2 p : series.points) {
            t.addTracePoint(p);
        }
        trace = t;
        invalidate();
    }

    public void setShot(Shot shot) {
        series.reset();
        // Iterates over the pitch list, so the yaw list needs at least as many entries.
        for (int i = 0; i < shot.pitches.size(); i++) {
            series.addPoint(new Point2(shot.yaws.get(i), shot.pitches.get(i)));
        }
        refresh();
    }

    public void reset() {
        series.reset();
        trace = new Trace();
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (trace.speeds.isEmpty() || getWidth() == 0) return;
        float max = 0;
        for (Float v : trace.speeds) max = Math.max(max, v);
        // Example: 200 speeds on a 400 px wide view are spaced 2 px apart. A peak of 50 on a 300
        // px tall view scales by 6.
        trace.scaleX = getWidth() / (float) trace.speeds.size();
        // If every speed is zero the maximum is zero, so the scale falls back to 1 instead of
        // dividing by zero.
        trace.scaleY = max > 0 ? getHeight() / max : 1;
        trace.translateY = getHeight();
        trace.buildSegments();
        for (ColorSection section : trace.sections) {
            section.colorRes = com.velrazo.croberts.mantis.archery.R.color.heat_teal;
            section.draw(canvas, paint, getResources());
        }
    }
}
