/*
 * Turns touches into a finger position measured from the view centre, for placing a point on a
 * target face. TargetView supplies touchX, touchY, hasTouch and the frame and zoom helpers.
 * recalculate converts the touch into finger and rounds the image frame into frameSize. refresh
 * recalculates and reports the raw touch through onCenterSet, while onPointChanged forwards to
 * onFingerChanged. onDraw draws on top of TargetView's own drawing: optional frame guides, then
 * the finger marker when a touch exists and it is not hidden. set stores the target face and may
 * drop the zoom margin for tall faces.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Dimensions;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.bow.target.TargetFace;
import com.velrazo.croberts.mantis.model.holster.ColorSection;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

public class ArcheryCoordinateView extends TargetView {

    private String tag = ArcheryCoordinateView.class.getSimpleName();

    private TargetFace imageModel;

    /**
     * Callbacks for touch movement and for a finished refresh; with no listener set, both events
     * are ignored.
     */
    public interface FingerListener {
        void onFingerChanged(Point2 newLocation);
        void onCenterSet(Point2 newCenter);
    }

    public ArcheryCoordinateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FingerListener fingerListener;

    // TARGET
    private boolean clampToFrame = false;
    /**
     * Set by recalculate to the image frame less the zoom margin, each side rounded down to an
     * even number; null before that.
     */
    public Dimensions frameSize         = null;

    /**
     * Pixel offset from the view centre; (0,0) until a touch has been recalculated.
     */
    private Point2 finger = new Point2(0, 0);
    public boolean fingerHidden = false;

    @Override
    protected void refresh() {
        recalculate();
        if (fingerListener != null) {
            // Receives the raw view coordinates, not the centre-relative finger.
            fingerListener.onCenterSet(new Point2(touchX, touchY));
        }
    }

    @Override
    protected void onPointChanged(Point2 newPoint) {
        if (fingerListener != null) {
            fingerListener.onFingerChanged(newPoint);
        }
    }

    /**
     * Clamps each axis on its own to plus or minus half the target frame. With a frame of 400, a
     * finger at (250, -30) becomes (200, -30).
     */
    public Point2 getCenter(){
        float centerX = 0 + finger.x;
        float centerY = 0 + finger.y;
        if (clampToFrame) {
            float radius = (float)(getTargetFrameSize() / 2.0);
            if (centerX > radius) {
                centerX = radius;
            } else if (centerX < -radius) {
                centerX = -radius;
            }

            if (centerY > radius) {
                centerY = radius;
            } else if (centerY < -radius) {
                centerY = -radius;
            }
        }

        // A new point, so callers cannot change finger through it, unlike getFinger, which returns
        // the live object.
        return new Point2(centerX, centerY);
    }

    public Point2 getFinger(){
        return finger;
    }


    /**
     * Without a target face the image frame is a square the size of the target frame.
     */
    public Dimensions getImageFrameSize(){
        int size = getTargetFrameSize();
        if (imageModel == null) {
            return new Dimensions(size, size);
        } else {
            return imageModel.getFrameSize(size);
        }

    }

    @Override
    public void initView(){
        super.initView();
        touchEnabled = true;

    }

    @Override
    public void recalculate() {

        scale = 1.0f;
        Dimensions imageFrame = getImageFrameSize();
        double size = imageFrame.width - getZoomMargin();
        double sizeY = imageFrame.height - getZoomMargin();
        // Rounds down to an even whole number so half-sizes stay integral, e.g. 301.7 gives 150 *
        // 2 = 300.
        int fullX = (int)(size / 2) * 2;
        int fullY = (int)(sizeY / 2) * 2;
        frameSize = new Dimensions(fullX, fullY);

        float centerX = (float) (viewWidth / 2.0);
        float centerY = (float) (viewHeight / 2.0);

        // Finger position relative to the view center
        if (touchX != 0 || touchY != 0) {
            float x = touchX - centerX;
            float y = touchY - centerY - touchOffsetY;
            finger = new Point2(x, y);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs TargetView's drawing first so the guides and finger lie over it.
        super.onDraw(canvas);
        if (viewHeight == 0 && viewWidth == 0){
            return;
        }
        hasDrawn = true;

        float centerX = (float) (viewWidth / 2.0);
        float centerY = (float) (viewHeight / 2.0);
        canvas.save();
        canvas.translate(centerX, centerY);

        if (clampToFrame) {
            float clampSize = getTargetFrameSize();

            // Draw frame border
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.heat_green));
            canvas.drawRect(new RectF(-clampSize / 2,
                            -clampSize / 2,
                            clampSize / 2,
                            clampSize / 2),
                    paint);

            // The image frame is sized from the target frame less the zoom margin, so it sits
            // inside the green square.
            Dimensions imageFrameSize = imageModel.getFrameSize(clampSize - getZoomMargin());

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtil.dp(2));
            paint.setColor(getResources().getColor(R.color.heat_blue));
            canvas.drawRect(new RectF(-imageFrameSize.width / 2f,
                            -imageFrameSize.height / 2f,
                            imageFrameSize.width / 2f,
                            imageFrameSize.height / 2f),
                    paint);

            // Draw line in horizontal and vertical center
            float size2 = clampSize - getZoomMargin();
            ColorSection verticalLine = new ColorSection(R.color.cellGray);
            ColorSection horizontalLine = new ColorSection(R.color.cellGray);
            verticalLine.addPoint(new Point2(-imageFrameSize.width / 2.0, 0.0));
            verticalLine.addPoint(new Point2(imageFrameSize.width / 2.0, 0.0));
            horizontalLine.addPoint(new Point2(0.0, -imageFrameSize.height / 2.0));
            horizontalLine.addPoint(new Point2(0.0, imageFrameSize.height / 2.0));
            paint.setColor(getResources().getColor(verticalLine.colorRes));
            canvas.drawPath(verticalLine.getPath(), paint);
            canvas.drawPath(horizontalLine.getPath(), paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.violet));
            // A violet square half of size2 wide, centred on the finger.
            canvas.drawRect(new RectF(finger.x - size2 / 4,
                    finger.y - size2 / 4,
                    finger.x + size2 / 4,
                    finger.y + size2 / 4),
                    paint);

        }

        // Each early return restores the canvas to balance the save above.
        if (! hasTouch){
            canvas.restore();
            return;
        }

        if (fingerHidden) {
            canvas.restore();
            return;
        }

        drawFinger(canvas, finger);
        canvas.restore();

    }

    public void set(TargetFace model){
        imageModel = model;
        if (model != null) {
            Dimensions imageFrameSize = model.getFrameSize(getTargetFrameSize());
            Logger.log(tag, viewWidth + " x " + viewHeight + " -- " +  (imageFrameSize.height - imageFrameSize.width) + " > " + getZoomMargin());
            // A face whose frame is taller than wide by more than the zoom margin sets the margin
            // to zero. With a 300 by 500 frame and a margin of 100, the difference of 200 exceeds
            // it. Nothing is recalculated here.
            if (imageFrameSize.height - imageFrameSize.width > getZoomMargin()) {
                Logger.log(tag, "Go to zero");
                setZoomMargin(0);
            } else {
                Logger.log(tag, "Stay zoom margin");
            }
        }
    }
}
