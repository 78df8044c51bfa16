/*
 * Overlays several shots on one canvas, drawing the selected one in colour over the others in
 * grey. set loads the shots into a GroupedShotOverlay and calls recalculate. recalculate finds one
 * scale for the combined bounds, centres each trace inside that box plus any per-trace offset, and
 * applies the transform to the trace. onDraw then draws a preview circle, the grey paths, the
 * coloured paths and points, and start and rise markers for the selected trace. comparisonMode
 * controls whether the last section is dropped and whether the rise marker appears.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;
import com.velrazo.croberts.mantis.archerytrace.ArrowPoint;
import com.velrazo.croberts.mantis.archerytrace.GroupedShotOverlay;
import com.velrazo.croberts.mantis.archerytrace.SingleShotTrace;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.model.holster.ColorSection;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class ArcheryCompareView extends TargetView {

    private String tag = ArcheryCompareView.class.getSimpleName();

    public GroupedShotOverlay compareData = new GroupedShotOverlay();

    /**
     * Held here and in compareData.mode by setComparing; "SET_UP" hides each trace's last section
     * and "FOLLOW_THROUGH" adds the rise marker.
     */
    private String comparisonMode = "SET_UP";

    /**
     * Matched by equals against each group's series; if no group matches, onDraw draws nothing.
     */
    public ArcheryShot selectedTrace;

    // CONSTRUCTOR
    public ArcheryCompareView(Context context, AttributeSet attrs) { super(context, attrs); }


    @Override
    protected void refresh() {
        recalculate();
    }

    @Override
    public void recalculate(){

        // Ensure at least 1 slide
        if (compareData.bounds.isEmpty()) {
            invalidate();
            return;
        }

        scale = scaleFor(compareData.bounds);

        // Each session is centered in the center and offset accordingly
        float centerX = viewWidth / 2 + centerOffsetX;
        float centerY = viewHeight / 2 + centerOffsetY;
        Float offCenter = compareData.offCenterY;
        Float leftOffCenter = compareData.offCenterX;
        // A group-wide offset moves the centre down by offCenterY and left by offCenterX, in
        // scaled units; null means no shift.
        if (offCenter != null){
            centerY += offCenter * scale;
        }

        if (leftOffCenter != null){
            centerX -= leftOffCenter * scale;
        }

        // FILL TRACE POSITION DATA
        for (SingleShotTrace trace : compareData.groups){
            if (trace.bounds.isEmpty()) {
                continue;
            }
            // Half the size difference between the group box and this trace centres the trace. A
            // group width of 10 and a trace width of 6 give 2 units, or 40 pixels at scale 20, so
            // offsetX = centerX - 40.
            float offsetX = ((compareData.bounds.width() - trace.bounds.width()) / 2.0f) * scale;
            float offsetY = ((compareData.bounds.height() - trace.bounds.height()) / 2.0f);
            float movedScale = scale;

            trace.offsetX = (centerX - offsetX);
            trace.offsetY = (centerY - offsetY * movedScale);

            trace.scaleY = (movedScale);
            trace.scaleX = (movedScale);
            trace.midX = (trace.bounds.extentX() / 2.0f);
            trace.midY = (trace.bounds.extentY() / 2.0f);
            // A per-trace offset adds to x but subtracts from y, so a positive y moves the trace
            // up on screen.
            if (trace.offset != null){
                trace.offsetX += (trace.offset.x * movedScale);
                trace.offsetY -= (trace.offset.y * movedScale);
            }
            // Run only after all scale, offset and mid values are set, so the scaled points are
            // rebuilt from consistent values.
            trace.applyTransform();
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewHeight == 0 && viewWidth == 0){
            return;
        }
        hasDrawn = true;

        Logger.log(tag, compareData.groups.size() + " traces to draw");

        ArrayList<SingleShotTrace> muteTraces = new ArrayList<>();
        SingleShotTrace vibrantTrace = null;
        for (int i = 0; i < compareData.groups.size(); i++) {
            SingleShotTrace next = compareData.groups.get(i);
            // Splits the groups into the one selected trace and the muted rest, keeping the last
            // match if several are equal.
            if (next.series.equals(selectedTrace)) {
                vibrantTrace = next;
            } else {
                muteTraces.add(next);
            }
        }

        if (vibrantTrace != null) {

            Integer startIndex = vibrantTrace.startIndex();
            Integer risingIndex = vibrantTrace.risingIndex();

            // Preview circle
            if (startIndex < vibrantTrace.scaledShots.size()){
                ArrowPoint point = vibrantTrace.scaledShots.get(startIndex);
                drawPreviewCircle(canvas, point, scale);
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtil.dp(2));
            for (SingleShotTrace trace : muteTraces){
                int lastIndex = trace.sections.size();
                if (comparisonMode.equals("SET_UP")) {
                    // In SET_UP mode the final section is left out, here and for the selected
                    // trace below.
                    lastIndex = lastIndex - 1;
                }
                for (int path = 0; path < lastIndex; path++){
                    ColorSection section = trace.sections.get(path);
                    // Each drawn section is marked smoothed before its path is built.
                    section.smoothed = true;

                    paint.setColor( getResources().getColor(R.color.gray) );
                    canvas.drawPath(section.getPath(), paint);
                }
            }


            // The selected trace's paths use lineWidth and their own section colours, over the 2dp
            // grey ones.
            paint.setStrokeWidth(lineWidth);
            int lastIndex = vibrantTrace.sections.size();
            if (comparisonMode.equals("SET_UP")) {
                lastIndex = lastIndex - 1;
            }
            for (int path = 0; path < lastIndex; path++){
                ColorSection section = vibrantTrace.sections.get(path);
                section.smoothed = true;

                paint.setColor( getResources().getColor(section.colorRes) );
                canvas.drawPath(section.getPath(), paint);
            }

            paint.setStyle(Paint.Style.FILL);
            for (ArrowPoint point : vibrantTrace.scaledShots){
                float r = pointRadius;

                if (point.highlightColor != null) {
                    // Highlighted points are drawn at triple radius in their highlight colour.
                    r = r * 3;
                    paint.setColor(getResources().getColor(point.highlightColor));
                } else {
                    paint.setColor(getResources().getColor(point.color));
                }

                // Masked points appear only when the trace's showMasked is set.
                if (!point.masked || vibrantTrace.showMasked) {
                    canvas.drawCircle(point.x, point.y, r, paint);
                }

            }

            // The start marker is a 14dp square centred on the start point, with the bitmap scaled
            // to fill it.
            float startSize = DisplayUtil.dp(14);
            if (startIndex < vibrantTrace.scaledShots.size()){
                ArrowPoint start = vibrantTrace.scaledShots.get(startIndex);
                RectF startF = new RectF(start.x - startSize/2,
                        start.y - startSize/2,
                        start.x + startSize/2,
                        start.y + startSize/2);
                canvas.drawBitmap(startBitmap, null, startF, paint);
            }

            // The rise marker appears only in FOLLOW_THROUGH mode and only for an index within the
            // point list.
            if (comparisonMode.equals("FOLLOW_THROUGH")
                    && risingIndex < vibrantTrace.scaledShots.size()){
                ArrowPoint rise = vibrantTrace.scaledShots.get(risingIndex);
                RectF riseF = new RectF(rise.x - startSize/2,
                        rise.y - startSize/2,
                        rise.x + startSize/2,
                        rise.y + startSize/2);
                canvas.drawBitmap(riseBitmap, null, riseF, paint);
            }
        }

    }

    // DATA CONTROL
    public void set(ArrayList<ArcheryShot> shots){
        compareData.loadShots(shots);
        recalculate();
    }

    /**
     * Changes the mode without recalculating or invalidating.
     */
    public void setComparing(String mode){
        this.comparisonMode = mode;
        compareData.mode = mode;
    }
}
