/*
 * Draws a pitch and cant gauge centred on a quartered grey circle. onSizeChanged stores the size,
 * and onDraw moves the origin to the view centre, shifted up or down by pitch. It then paints the
 * quarters, calls drawLabel for the tilt text and drawGoodCircle for the reading wedge and centre
 * dot, and draws the outline, two yellow ticks rotated by the tilt, and the pitch text. Callers
 * set pitch, cant, cantOffset and reading directly. drawGoodCircle rewrites inGoodCircle on every
 * draw, and the only invalidate in this class runs from onSizeChanged before the first draw.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.archerytrace.FormTip;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.model.holster.ColorSection;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

/**
 * Draws a quartered circle that moves up or down with pitch, turns two yellow ticks to the cant,
 * labels the tilt above it and overlays a wedge from the current reading.
 */
public class ArcheryCantView extends View {

    private String tag = ArcheryCantView.class.getSimpleName();

    /**
     * Pitch in degrees; onDraw limits its effect on placement to 25 degrees either way, but prints
     * the full value.
     */
    public float pitch;
    /**
     * The tilt shown is cant plus cantOffset, in degrees.
     */
    public float cant;
    public double cantOffset  = 0;
    /**
     * When null, drawGoodCircle draws nothing and leaves inGoodCircle false.
     */
    public FormTip reading;
    /**
     * Output flag, recomputed in each draw by drawGoodCircle.
     */
    public boolean inGoodCircle = false;

    protected int viewWidth;
    protected int viewHeight;

    protected Paint paint;

    /**
     * Distance between the top of the circle and the tilt label's baseline.
     */
    private float labelGap  = DisplayUtil.dp(30);
    private float radius    = DisplayUtil.dp(50);
    /**
     * Divisor for reading.scale, so a scale of 1.5 fills the whole radius.
     */
    private float ratio     = 1.5f;
    protected boolean hasDrawn = false;

    // CONSTRUCTOR
    public ArcheryCantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reading = null;
        initPaint();
    }
    /**
     * Runs with the canvas already translated to the circle centre, so x 0 is centred and negative
     * y is above the circle.
     */
    private void drawLabel(Canvas canvas){
        float tilt = (float)(cant + cantOffset);
        // Tilt strictly between 135 and 180 is shown as a negative angle, e.g. 170 becomes -10.
        if (tilt > 135 && tilt < 180) {
            tilt = -1 * (180 - tilt);
        }
        // A positive tilt reads "L", and zero or negative reads "R", so 170 is printed as "R 10°".
        String dirCode = tilt > 0 ? "L" : "R";
        String label = dirCode + " " + DisplayUtil.decimalFormat.format(Math.abs(tilt)) + '°';
        float largeCopyText = DisplayUtil.dp(14);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(largeCopyText);
        paint.setColor(getResources().getColor(R.color.heat_yellow));
        canvas.drawText(label, 0, -radius - labelGap, paint);
    }

    private void drawGoodCircle(Canvas canvas){
        // Reset before the null check, so a missing reading clears the flag.
        inGoodCircle = false;
        if (reading == null) {
            return;
        }
        // With radius 50dp and scale 0.9, r = 0.9 * 50 / 1.5 = 30dp; any scale above 1.5 is capped
        // at the full radius below.
        float r = reading.scale * radius / ratio;
        if (reading.scale < 0.2) {
            inGoodCircle = true;
        }
        if (r > radius) r = radius;
        // drawArc measures angles clockwise from 3 o'clock, so the 45 degree wedge is centred on
        // -value. A value of 90 starts at 247.5 and covers up to 292.5, pointing straight up.
        float rot = 360f - reading.value - 22.5f;
        paint.setColor( getResources().getColor(R.color.mantisRed) );
        paint.setStyle(Paint.Style.FILL);
        RectF arcOval = new RectF(-r, -r, r, r);

        // The first pass fills the wedge including its centre, and the second strokes only the
        // curved edge in a light outline.
        canvas.drawArc(arcOval, rot, 45, true, paint);

        paint.setStrokeWidth(DisplayUtil.dp(1));
        paint.setColor( getResources().getColor(R.color.whiteSlight) );
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(arcOval, rot, 45, false, paint);

        // Draw the center point
        float dotRadius = radius * 0.2f / ratio;
        Logger.log(tag, "GOOD CIRCLE: " + dotRadius);
        paint.setStyle(Paint.Style.FILL);
        if (inGoodCircle) {
            paint.setColor(getResources().getColor(R.color.green));
        } else {
            paint.setColor(getResources().getColor(R.color.mantisGray));
        }
        canvas.drawCircle(0, 0, dotRadius, paint);

    }

    protected void initPaint(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until onSizeChanged has given a size.
        if (viewHeight == 0 && viewWidth == 0){
            return;
        }
        hasDrawn = true;
        // Usable height (less 20dp) spans 60 degrees, and pitch is capped at 25. With viewHeight
        // 620px and 20dp = 20px, that is 10px per degree, so a pitch of 30 moves the circle 250px
        // up. Negative pitch moves it down.
        float pixelsPerDegree  = (viewHeight - DisplayUtil.dp(20) ) / 60f;
        // Zero pitch yields -1 here, but deg is then 0, so y is still 0.
        float dir = pitch > 0 ? 1 : -1;
        float deg = Math.abs(pitch);
        if (deg > 25) deg = 25;
        float y = deg * pixelsPerDegree * dir;

        float centerX = viewWidth / 2f;
        // Subtracting y moves the circle up for positive pitch and down for negative pitch.
        float centerY = viewHeight / 2f - y;
        float tilt = (float) (cant + cantOffset);

        // Transform
        canvas.save();
        canvas.translate(centerX, centerY);

        // RENDER
        paint.setStyle(Paint.Style.FILL);
        RectF arcOval = new RectF(-radius, -radius, radius, radius);
        // Quarters 0 and 2 (starting at 0 and 180 degrees) are darker, and 1 and 3 lighter, giving
        // a checkered circle.
        for (int q = 0; q < 4; q++){

            if (q % 2 == 0) {
                paint.setColor(getResources().getColor(R.color.cellGray));
            } else {
                paint.setColor(getResources().getColor(R.color.lightCellGray));
            }
            canvas.drawArc(arcOval, (q * 90), 90, true, paint);
        }
        // The label and wedge come after the quarters so they lie on top; the outline that follows
        // is drawn over the wedge edge.
        drawLabel(canvas);
        drawGoodCircle(canvas);

        paint.setColor( getResources().getColor(R.color.cellGray) );
        paint.setStrokeWidth(DisplayUtil.dp(1));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(0,0,radius,paint);

        paint.setStrokeWidth(DisplayUtil.dp(3));
        // Rotates so the ticks at top and bottom follow the cant. rotate(tilt) below undoes it, so
        // the pitch text stays level.
        canvas.rotate(-tilt);
        // Each tick runs 10dp outward from the rim, one at the top and one at the bottom.
        ColorSection topTick = new ColorSection(R.color.heat_yellow);
        topTick.addPoint(new Point2(0, -radius));
        topTick.addPoint(new Point2(0,-radius - DisplayUtil.dp(10)));
        topTick.draw(canvas, paint, getResources());

        ColorSection bottomTick = new ColorSection(R.color.heat_yellow);
        bottomTick.addPoint(new Point2(0, +radius));
        bottomTick.addPoint(new Point2(0, +radius + DisplayUtil.dp(10)));
        bottomTick.draw(canvas, paint, getResources());

        canvas.rotate(tilt);


        float mediumCopyText = DisplayUtil.sp(14);
        paint.setTextSize(mediumCopyText);
        paint.setTextAlign(Paint.Align.LEFT);
        String pitchCopy = DisplayUtil.decimalFormat.format(pitch) + '°';
        paint.setColor( getResources().getColor(R.color.whiteSlight) );
        paint.setStyle(Paint.Style.FILL);
        // In translated coordinates, -centerX + 5dp is 5dp from the view's left edge; a y of half
        // the text size sets the baseline just below the circle's centre line.
        canvas.drawText(pitchCopy, -centerX + DisplayUtil.dp(5), mediumCopyText / 2, paint);
        // Balances the save so the translation does not leak into later drawing.
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        // Only the first size triggers a redraw here; later redraws depend on callers
        // invalidating.
        if (! hasDrawn){
            invalidate();
        }
    }
}
