package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.ArrowPoint;
import com.velrazo.croberts.mantis.bow.target.TargetFace;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.geometry.Bounds;
import com.velrazo.croberts.mantis.util.DisplayUtil;

/**
 * Base of the views that draw a target face or a trace in a square frame. It keeps the view and
 * content sizes, the touch point (touchX/touchY in view pixels, fingerDown while the finger is on
 * the view) and the zoom margin left around the face.
 */
public abstract class TargetView extends View {

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int viewWidth, viewHeight, contentWidth, contentHeight;
    public boolean hasDrawn, drawn;
    public boolean readOnly = false;
    /** Rows of a list: a small view that shows the face and the landed arrows only. */
    public boolean compactMode = false;
    /** Arrows may be dragged on this view (the review's placement page). */
    public boolean editable = false;
    /** Touches are still reported, but the owner moves nothing while locked. */
    public boolean locked = false;
    public boolean compareMode, dragging, touchEnabled, hasTouch, fingerDown;

    public float scale = 1, zoomScale = 1;
    public float pointRadius = DisplayUtil.dp(4);
    public float lineWidth = DisplayUtil.dp(2);
    public float centerOffsetX, centerOffsetY;
    public float touchX, touchY;
    /** Lifts the point above the finger so it is not hidden under it. */
    public float touchOffsetY = 0;

    protected Bitmap startBitmap, riseBitmap;

    private int zoomMargin = DisplayUtil.dpToPx(40);

    public TargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        paint.setStyle(Paint.Style.STROKE);
        if (startBitmap == null) {
            startBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.archery_trace_start);
            riseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.archery_trace_rise);
        }
    }

    public void initView() {
        init();
    }

    /** Called after a touch moved or lifted. */
    protected void refresh() {
        recalculate();
    }

    public void recalculate() {
        invalidate();
    }

    public void updateZoom() {
        invalidate();
    }

    protected void onTargetChanged() {
    }

    protected void onPointChanged(Point2 newPoint) {
    }

    public void redraw() {
        recalculate();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        contentWidth = w - getPaddingLeft() - getPaddingRight();
        contentHeight = h - getPaddingTop() - getPaddingBottom();
        recalculate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || readOnly) {
            return super.onTouchEvent(event);
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                hasTouch = true;
                fingerDown = true;
                break;
            default:
                fingerDown = false;
                break;
        }
        refresh();
        return true;
    }

    /** Forgets the touch, so nothing is drawn under a lifted finger. */
    public void clearFinger() {
        hasTouch = false;
        fingerDown = false;
        touchX = 0;
        touchY = 0;
        invalidate();
    }

    public int getTargetFrameSize() {
        return Math.max(0, Math.min(contentWidth, contentHeight));
    }

    public int getZoomMargin() {
        return zoomMargin;
    }

    /** The margin the face keeps from the frame at this screen's resolution. */
    public int getResolutionZoomMargin() {
        return zoomMargin;
    }

    public void setZoomMargin(int margin) {
        zoomMargin = margin;
        invalidate();
    }

    /** Scale that fits the bounds into the frame. */
    public float scaleFor(Bounds bounds) {
        float size = Math.max(bounds.width(), bounds.height());
        return size <= 0 ? 1 : getTargetFrameSize() / size;
    }

    /** Draws the face in a square of the given size around the canvas origin. */
    public void drawTarget(Canvas canvas, TargetFace target, float size, Point2 center, boolean highlight) {
        if (target == null) return;
        float half = size / 2f;
        canvas.save();
        target.highlightAll = highlight || !target.hasSubFaces();
        target.draw(getContext(), canvas, paint, getResources(), new RectF(-half, -half, half, half));
        canvas.restore();
    }

    public void drawMarker(Canvas canvas, Point2 point) {
        paint.setAlpha(0xff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(getResources().getColor(R.color.heat_red));
        canvas.drawCircle(point.x, point.y, DisplayUtil.dp(10), paint);
        canvas.drawLine(point.x - DisplayUtil.dp(14), point.y, point.x + DisplayUtil.dp(14), point.y, paint);
        canvas.drawLine(point.x, point.y - DisplayUtil.dp(14), point.x, point.y + DisplayUtil.dp(14), paint);
    }

    public void drawFinger(Canvas canvas, Point2 point) {
        paint.setAlpha(0x80);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.violet));
        canvas.drawCircle(point.x, point.y, DisplayUtil.dp(12), paint);
        paint.setAlpha(0xff);
    }

    public void drawPreviewCircle(Canvas canvas, ArrowPoint point, float size) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(point.color == 0 ? R.color.whiteSlight : point.color));
        canvas.drawCircle(point.x, point.y, size, paint);
    }
}
