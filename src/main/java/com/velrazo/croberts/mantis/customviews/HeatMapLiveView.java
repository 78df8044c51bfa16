package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.heatmap.HeatCell;
import com.velrazo.croberts.mantis.heatmap.HeatMap;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.Shot;

import java.util.ArrayList;

/**
 * The aim path of one hold as a heat map: grid cells coloured by how long the aim stayed there,
 * with rings 4 MOA apart around the start. The scores come from HeatMap.
 */
public class HeatMapLiveView extends View {
    // one MOA in the trace's units (HeatMap.updateBoxSize divides by the same)
    private static final float MOA = 0.016666668f;
    private static final int CELLS = 24;

    public final Scores scores = new Scores();
    private final HeatMap map = new HeatMap();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static class Scores {
        /** the path score, 0..100 */
        public double pathScore;
        /** the size of the aim box in MOA */
        public double boxSizeMoa;
    }

    public HeatMapLiveView(Context context) {
        super(context);
    }

    public HeatMapLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPoint(Point2 point) {
        map.addPoint(point);
    }

    public void setShot(Shot shot) {
        map.loadShot(shot);
    }

    public void recalculate() {
        if (map.points.isEmpty()) {
            scores.pathScore = 0;
            scores.boxSizeMoa = 0;
            return;
        }
        map.updateScores();
        scores.pathScore = map.score;
        scores.boxSizeMoa = map.moa;
    }

    public void reset() {
        map.reset();
        scores.pathScore = 0;
        scores.boxSizeMoa = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        float cx = w / 2f, cy = h / 2f;
        // 16 MOA across the smaller side
        float scale = Math.min(w, h) / (16 * MOA);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(128, 0, 160));
        for (int ring = 1; ring <= 2; ring++) {
            canvas.drawCircle(cx, cy, ring * 4 * MOA * scale, paint);
        }
        if (map.points.isEmpty()) return;

        // the path starts at the centre; points run newest first
        Point2 first = map.points.get(map.points.size() - 1);
        map.offsetX = first.x;
        map.offsetY = first.y;
        map.scaleX = scale;
        map.scaleY = scale;
        map.translateX = cx;
        map.translateY = cy;
        map.rebuildShots();

        // one spare column and row, so a point on the far edge has a cell
        float cell = Math.max(map.shotBounds.width(), map.shotBounds.height()) / CELLS + 1f;
        int columns = (int) (map.shotBounds.width() / cell) + 2;
        int rows = (int) (map.shotBounds.height() / cell) + 2;
        ArrayList<ArrayList<HeatCell>> colours = map.buildHeatGrid(columns, rows, cell);
        int[] res = {com.velrazo.croberts.mantis.archery.R.color.heat_green,
                com.velrazo.croberts.mantis.archery.R.color.heat_lime,
                com.velrazo.croberts.mantis.archery.R.color.heat_yellow,
                com.velrazo.croberts.mantis.archery.R.color.heat_orange,
                com.velrazo.croberts.mantis.archery.R.color.heat_red};
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < colours.size(); i++) {
            if (i == 0) continue; // empty and sparse cells stay clear
            paint.setColor(getResources().getColor(res[i]));
            for (HeatCell c : colours.get(i)) {
                if (c.count == 0) continue;
                canvas.drawRect(c.point.x, c.point.y, c.point.x + cell, c.point.y + cell, paint);
            }
        }

        // the end of the trace in a white circle
        Point2 end = map.shots.get(map.shots.size() - 1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(end.x, end.y, 6, paint);
    }
}
