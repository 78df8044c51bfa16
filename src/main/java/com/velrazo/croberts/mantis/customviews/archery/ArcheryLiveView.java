/*
 * Plots a rolling set of recent arrow points as fading dots scaled to fit the view, and overlays
 * an attitude sight driven by the public yaw, roll and pitch fields. Callers push points with
 * addShot, which keeps the newest first in shotList and calls layoutShots to recompute screen
 * positions, their bounds and the pivot. onDraw then reads those results to draw concentric rings
 * at the pivot, then the sight, then the dots. Layout uses the size recorded in onSizeChanged, so
 * points added before the first size change are all placed at the origin of a zero-sized view.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.archerytrace.ArrowPoint;
import com.velrazo.croberts.mantis.heatmap.geometry.Bounds;
import com.velrazo.croberts.mantis.core.plot.ArrowBase;
import com.velrazo.croberts.mantis.model.holster.ColorSection;
import com.velrazo.croberts.mantis.ble.DataPipe;
import com.velrazo.croberts.mantis.util.DisplayUtil;

import java.util.ArrayList;

public class ArcheryLiveView extends View {

    /**
     * Upper bound on stored points; while the list is below it, addShot refreshes it from the data
     * pipe's buffer size.
     */
    private int maxShots = 30;
    private Paint paint;
    private int viewWidth;
    private int viewHeight;
    private int dotRadius = 4;
    /**
     * Bounds of the first hundred points after and before mapping to the screen; onDraw sizes the
     * rings from the ratio of their diagonals.
     */
    private Bounds screenShots = new Bounds();
    private Bounds rawShots = new Bounds();
    /**
     * Midpoint of the raw bounding box, which layoutShots places at the view centre.
     */
    private float centerX = 0;
    private float centerY = 0;
    /**
     * Centre of the rings drawn in onDraw: the view centre, or the newest point once the spread
     * exceeds minSpan.
     */
    private float pivotX = 0;
    private float pivotY = 0;
    /**
     * Smallest span, in raw point units, that fills the layout; tighter spreads are not magnified
     * further.
     */
    private float minSpan = 5;

    /**
     * Attitude angles in degrees, written by the owner and read by drawSights on the next draw.
     */
    public float yawAngle = 0;
    public float rollAngle = 0;
    public float pitchAngle = 0;


    /**
     * Maps every raw point into view pixels: the bounding box of all points is centred on the view
     * and its longer side, floored at minSpan, is stretched to 80% of the shorter view side.
     * Example: a 500×400 view gives spreadSize 320; points spanning 10 by 4 units give maxSpan 10,
     * so a point 5 units right of centre lands at 250 + 160 = 410 px.
     */
    private void layoutShots() {
        Bounds shotBounds = new Bounds();
        for (ArrowBase pt : this.shotList)
            shotBounds.include(pt);

        float spanX = shotBounds.getWidth();
        float spanY = shotBounds.getHeight();

        this.centerX = shotBounds.minX + spanX / 2f;
        this.centerY = shotBounds.minY + spanY / 2f;

        this.pivotX = this.viewWidth / 2f;
        this.pivotY = this.viewHeight / 2f;


        float maxSpan = Math.max(spanX, spanY);
        maxSpan = Math.max(maxSpan, minSpan);

        float spreadSize = Math.min(this.viewWidth, this.viewHeight) * .8f;
        float baseX = this.pivotX;
        float baseY = this.pivotY;

        Bounds correctedShots = new Bounds();
        // This local shadows the field until it is assigned at the end.
        Bounds rawShots = new Bounds();
        ArrayList<ArrowPoint> newShots = new ArrayList<>();

        for (int index = 0; index < this.shotList.size(); index++ ) {
            ArrowPoint pt = this.shotList.get(index);

            float x = (pt.x - this.centerX) / maxSpan * spreadSize;
            // Screen y grows downward, so the raw y offset is negated to keep higher points drawn
            // higher.
            float y = (pt.y - this.centerY) / maxSpan * spreadSize * -1;

            x = baseX + x;
            y = baseY + y;

            // Index 0 is the newest point because addShot inserts at the front; while the spread
            // is at or below minSpan the pivot stays at the view centre.
            if (maxSpan > this.minSpan && index == 0) {
                // once the spread exceeds the minimum span, centre on the latest shot
                this.pivotX = x;
                this.pivotY = y;
            }

            ArrowPoint mapped = new ArrowPoint(x, y);

            newShots.add(mapped);

            if (index < 100) {
                // use the latest one hundred shots to determine zoom factor
                rawShots.include(pt);
                correctedShots.include(mapped);
            } 
        }

        this.screenShots = correctedShots;
        this.rawShots = rawShots;
        this.shots = newShots;
    }

    /**
     * Draws two ticks at opposite ends of a circle inset 20dp from the shorter side, turned by
     * −(yaw + roll) so that at 0° one sits straight up and one straight down, each pointing
     * outward for a fifth of the radius. A signed angle label sits above the upper tick, and a
     * pitch readout with a short level bar sits at the circle's left edge.
     */
    private void drawSights(Canvas canvas) {
        paint.setAlpha(0xff);

        float moveAngle = this.yawAngle + this.rollAngle;
        Point2 center = new Point2(this.viewWidth / 2.0, this.viewHeight / 2.0);

        float radius = (Math.min(this.viewWidth, this.viewHeight) - DisplayUtil.dp(40)) / 2f;

        // A positive combined angle reads as L; zero and negative read as R, with the magnitude
        // shown unsigned.
        String directionSymbol = "L";
        if (moveAngle > 0)
            directionSymbol = "L";
        else
            directionSymbol = "R";

        float angle = -moveAngle;
        float sin = (float) Math.sin((float) Math.toRadians(angle));
        float cos = (float) Math.cos((float) Math.toRadians(angle));

        // Sine gives the horizontal and cosine the vertical offset, so the position and the canvas
        // rotation turn together; at moveAngle 30 the upper tick sits 30° counter-clockwise from
        // the top.
        float x = sin * radius;
        float y = cos * radius;

        // Yaw within ±60° inclusive shows yellow, beyond it red; roll does not affect the colour.
        int tiltColor = yawAngle>=-60 && yawAngle<=60?R.color.heat_yellow:R.color.heat_red;

        canvas.save();
        canvas.translate(center.x + x, center.y - y);
        canvas.rotate(angle);
        paint.setStrokeWidth(DisplayUtil.dp(4));
        ColorSection section = new ColorSection(tiltColor);
        section.addPoint(new Point2(0, 0));
        section.addPoint(new Point2(0, -radius * .2));
        section.draw(canvas, paint, getResources());
        canvas.restore();


        canvas.save();
        canvas.translate(center.x - x, center.y + y);
        canvas.rotate(angle);
        section = new ColorSection(tiltColor);
        section.addPoint(new Point2(0, 0));
        section.addPoint(new Point2(0, radius * .2));
        section.draw(canvas, paint, getResources());
        canvas.restore();

        paint.setStrokeWidth(DisplayUtil.dp(1));
        float textSize = DisplayUtil.dp(16);

        canvas.save();
        canvas.translate(center.x + x, center.y - y);

        String label = directionSymbol + " " + DisplayUtil.decimalFormat.format(Math.abs(moveAngle)) + "°";

        // tiltColor holds a resource id, so it is resolved to a colour before use.
        paint.setColor(getResources().getColor(tiltColor));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        // The label sits 2.5 text sizes above the tick's base, past the outward-pointing tick.
        canvas.drawText(label, 0, -textSize * 2.5f, paint);
        canvas.restore();

        int pitchColor = R.color.whiteSlight;
        // Pitch beyond ±50° turns the readout and bar red.
        if (Math.abs(pitchAngle) > 50)
            pitchColor = R.color.heat_red;

        label = DisplayUtil.decimalFormat.format(pitchAngle) + "°";

        paint.setColor(getResources().getColor(pitchColor));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);

        canvas.save();

        canvas.translate(center.x - radius, center.y);
        canvas.drawText(label, 0, -DisplayUtil.dp(7), paint);

        paint.setStyle(Paint.Style.STROKE);

        section = new ColorSection(pitchColor);
        section.addPoint(new Point2(-DisplayUtil.dp(15), 0));
        section.addPoint(new Point2(DisplayUtil.dp(15), 0));
        section.draw(canvas, paint, getResources());

        canvas.restore();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        dotRadius = DisplayUtil.px(2);
    }

    /**
     * Inserts the point as newest; once the list reaches maxShots the oldest is dropped, so with
     * maxShots 30 it settles at 29 entries. Below the cap, maxShots becomes one sixth of the pipe
     * buffer size, which takes effect on later calls.
     */
    public void addShot(ArrowPoint point) {
        this.shotList.add(0, point);
        if (this.shotList.size() >= this.maxShots) {
            this.shotList.remove(this.shotList.size()-1);
        } else {
            this.maxShots = DataPipe.getInstance().bufferSize / 6;
        }
        layoutShots();
    }

    /**
     * Screen positions from layoutShots, in the same newest-first order as the raw points in
     * shotList.
     */
    private ArrayList<ArrowPoint> shots = new ArrayList<>();
    private ArrayList<ArrowPoint> shotList = new ArrayList<>();

    public ArcheryLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.shots = new ArrayList<>();
        this.shotList = new ArrayList<>();

        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int lightColor = getResources().getColor(R.color.whiteSlight);
        int dotColor = getResources().getColor(R.color.mantisRed);

        // The rings show how large minSpan raw units appear on screen, using the ratio of screen
        // to raw diagonals. Example: raw diagonal 10, screen diagonal 300 and minSpan 5 give
        // dotSize 150 and rings of radius 75 down to 0 px.
        if (!this.rawShots.isEmpty() && this.shots.size() > 0) {
            Bounds rawShotBounds = rawShots.copy();
            Bounds screenShotBounds = screenShots.copy();
            Double rawShotSpan = rawShotBounds.getDiagonal();
            Double screenShotSpan = screenShotBounds.getDiagonal();

            if (rawShotSpan != null && screenShotSpan != null) {


                double minDiagonal = minSpan * screenShotSpan / rawShotSpan;

                float dotSize = (float) minDiagonal;

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(DisplayUtil.dp(1));
                paint.setColor(lightColor);

                // Step 5 has alpha 0.4 (102 of 255) at half of dotSize; each smaller ring is
                // fainter, down to 0.15 at radius zero.
                for (int step = 5; step >= 0; step--) {
                    double alpha = 0.15 + (0.05 * step);
                    paint.setAlpha((int)(alpha * 255.0));

                    canvas.drawCircle(this.pivotX, this.pivotY, (float)step/10f * dotSize, paint);
                }

            }
        }

        drawSights(canvas);
        // drawSights leaves the paint stroked; the shot dots are filled.
        paint.setStyle(Paint.Style.FILL);

        for (int index = 0; index < this.shots.size(); index++) {

            ArrowPoint point = this.shots.get(index);
            // Dots fade with age: the newest at full opacity, the oldest at 1/size; with 4 points
            // the alphas are 1, 0.75, 0.5 and 0.25.
            float alpha = (float)(this.shots.size() - index) / (float)this.shots.size();

            paint.setColor(lightColor);
            paint.setAlpha((int)(alpha*255.0f));
            // A light halo twice dotRadius is drawn under each red core.
            canvas.drawCircle(point.x, point.y, dotRadius * 2, paint);

            paint.setColor(dotColor);
            paint.setAlpha((int)(alpha*255.0f));
            canvas.drawCircle(point.x, point.y, dotRadius, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Only the size is stored; positions are recomputed at the next addShot.
        this.viewWidth = w;
        this.viewHeight = h;


    }

}
