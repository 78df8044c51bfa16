/*
 * Plots one shot's trace as a strip chart around a horizontal zero line. set loads the shot into a
 * ShotOverlay and calls recalculate. recalculate spreads the scored points across the width, fits
 * the largest magnitude into half the height, writes the scales and offsets into the overlay and
 * applies them. onDraw then draws the zero line, optional direction labels, optional tick marks
 * counted from the right end, each coloured section path, and circles on highlighted points.
 * setComparing and setVertical only change overlay settings, so they need a later set or
 * recalculate to reshape the data.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;
import com.velrazo.croberts.mantis.archerytrace.ArrowPoint;
import com.velrazo.croberts.mantis.archerytrace.ShotOverlay;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.model.holster.ColorSection;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

import java.text.DecimalFormat;

public class ArcheryChartView extends TargetView {

    private String tag = ArcheryChartView.class.getSimpleName();

    /**
     * Chooses the up/down or right/left labels and is mirrored into chartData.primaryAxis.
     */
    private boolean vertical = true;

    public ShotOverlay chartData = new ShotOverlay();

    /**
     * Pixels per scored point along x, and pixels per unit of magnitude along y.
     */
    public float xScale = 0;
    public float yScale = 0;

    public boolean showTicks = true;
    public boolean showLabels = true;

    /**
     * Prints a number with a literal "s" suffix, e.g. 3.0 becomes "3s".
     */
    private DecimalFormat tickFormat = new DecimalFormat("#0s");

    // CONSTRUCTOR
    public ArcheryChartView(Context context, AttributeSet attrs) { super(context, attrs); }


    @Override
    protected void refresh() {
        recalculate();
    }

    /**
     * Half the view height, where a value of zero is plotted.
     */
    public float getZeroLine(){
        return viewHeight / 2;
    }

    @Override
    public void recalculate(){

        float peak = chartData.maxMagnitude();

        float count = chartData.scoredCount;
        // With no scored points the count becomes 1, so xScale is the full width.
        if (count == 0) count = 1;
        // A width of 600 with 200 scored points gives 3 pixels per point.
        xScale = viewWidth / count;

        // This could generate two uneq scales
        yScale = (viewHeight / 2f) / peak;


        String axis = vertical ? "VERTICAL" : "HORIZONTAL";
        Logger.log(tag, axis + ": " + (viewHeight / 2.0f) + " height needs " + yScale + " to fit max " + peak + " for " + count + " points");

        Logger.log(tag, "scalePoints " + xScale + " " + yScale);
        float offsetX = 0;
        // A zero x offset starts plotting at the left edge; a y offset at the zero line makes
        // values measured from the middle.
        float offsetY = getZeroLine();

        chartData.scaleX = (xScale);
        chartData.scaleY = (yScale);
        chartData.offsetX = (offsetX);
        chartData.offsetY = (offsetY);
        // Applied only after all four fields are set, so the transform uses a consistent scale and
        // offset.
        chartData.applyTransform();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewHeight == 0 && viewWidth == 0){
            return;
        }
        // The first draw recalculates because data may have been set before the view had a size.
        if (!hasDrawn) {
            recalculate();
        }
        hasDrawn = true;

        // Ensure at least 1 slide
        if (chartData.bounds.isEmpty()) return;

        final float zeroAtY = getZeroLine();
        final float whiteStroke = DisplayUtil.dp(1);

        // DRAW ZERO LINE
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(whiteStroke);
        ColorSection zeroLine = new ColorSection(R.color.whiteSlight);
        zeroLine.addPoint(new Point2(0, zeroAtY));
        zeroLine.addPoint(new Point2(viewWidth, zeroAtY));
        paint.setColor(getResources().getColor(zeroLine.colorRes));
        canvas.drawPath(zeroLine.getPath(), paint);

        if (showLabels) {
            // CONTEXTUAL INFO
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(DisplayUtil.sp(14));
            // Half alpha for the labels, restored to full afterwards so later strokes are opaque.
            paint.setAlpha(127);
            float controlBufferX = DisplayUtil.dp(10);
            String upCopy = DisplayUtil.getString(vertical ? R.string.up : R.string.right);
            if (upCopy != null){
                canvas.drawText(upCopy, controlBufferX, zeroAtY - DisplayUtil.sp(5), paint);
            }
            String downCopy = DisplayUtil.getString(vertical ? R.string.down : R.string.left);
            if (downCopy != null){
                canvas.drawText(downCopy, controlBufferX, zeroAtY + DisplayUtil.sp(15), paint);
            }
            paint.setAlpha(255);
        }


        // DRAW MARKING LINES
        if (showTicks) {

            int index = 0;
            boolean labelNext = true;
            int interval = 100;
            // Walks the shots from last to first, so index 0 is at the right end and counts up
            // leftwards while left comes from p.
            for (int p = chartData.scaledShots.size() - 1; p >= 0; p--) {
                final float left = p * xScale;

                int len = 3;
                // Only every 100th index becomes a long tick, and only long ticks are drawn.
                if (index % interval == 0) {
                    len = 6;
                }

                // The tick at index 0 is drawn but never labelled.
                boolean interior = len == 6 && index != 0;

                // Starting lines
                if (len == 6) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(left, 0, left, DisplayUtil.sp(len / 2.0f), paint);
                }

                // Label every other interior tick
                if (interior) {
                    // labelNext alternates, so index 100 is labelled "1s", 200 is skipped and 300
                    // is labelled "3s".
                    if (labelNext) {
                        String s = tickFormat.format(index / (float)interval);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(DisplayUtil.sp(6));
                        canvas.drawText(s, left - DisplayUtil.sp(6), len + DisplayUtil.sp(8), paint);
                        labelNext = false;
                    } else {
                        labelNext = true;
                    }
                }

                index += 1;
            }

        }

        // DRAW PATHS
        paint.setStyle(Paint.Style.STROKE);
        Logger.log(tag, "Drawing " + chartData.sections.size() + " paths");
        for (ColorSection path : chartData.sections){
            paint.setColor(getResources().getColor(path.colorRes));
            canvas.drawPath(path.getPath(), paint);
        }

        // PLOT POINTS
        for (ArrowPoint point : chartData.scaledShots){
            // Only points with a highlight colour are marked.
            if (point.highlightColor != null) {
                paint.setColor(getResources().getColor(point.highlightColor));
                canvas.drawCircle(point.x, point.y, pointRadius, paint);
            }

        }
    }

    // DATA CONTROL
    public void set(ArcheryShot shot){
        // Recalculating after loading rescales the chart to the new shot and invalidates.
        chartData.loadShot(shot);
        recalculate();
    }

    public void setComparing(String mode){
        chartData.mode = mode;
    }

    public void setVertical(boolean vertical){
        this.vertical = vertical;
        chartData.primaryAxis = vertical;
    }
}
