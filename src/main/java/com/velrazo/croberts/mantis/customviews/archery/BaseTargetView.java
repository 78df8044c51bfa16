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
import com.velrazo.croberts.mantis.bow.target.TargetFace;
import com.velrazo.croberts.mantis.heatmap.Dimensions;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.geometry.Bounds;
import com.velrazo.croberts.mantis.util.DisplayUtil;

/**
 * Base of the views that draw round a centre with a scale (radius = pixels per unit): the
 * spider view and the target preview. Sizes are known from onSizeChanged, which lays the view
 * out again through updateLayout and onLayoutChanged.
 */
public abstract class BaseTargetView extends View {

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int viewWidth, viewHeight;
    /** The same sizes under the names the hosts read. */
    public int width, height;
    public boolean hasDrawn, initialized, touchEnabled = true;
    public float radius = 1;
    public float offsetX, offsetY;
    public float strokeWidth = DisplayUtil.dp(2);
    public float pointSize = DisplayUtil.dp(4);
    public Point2 center = new Point2(0, 0);
    protected Bitmap releaseBitmap;

    public BaseTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        paint.setStyle(Paint.Style.STROKE);
        if (releaseBitmap == null) {
            releaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.archery_release);
        }
    }

    public void updateLayout() {
        invalidate();
    }

    protected abstract void onLayoutChanged();

    protected void handleTouch(MotionEvent event) {
    }

    public void redraw() {
        updateLayout();
        invalidate();
    }

    /** Back to the unscaled radius; the next layout fits it again. */
    public void resetRadius() {
        radius = 1;
        updateLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = width = w;
        viewHeight = height = h;
        updateLayout();
        onLayoutChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            handleTouch(event);
        }
        return true;
    }

    public void drawRings(Canvas canvas, Point2 ringCenter, double size) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.whiteSlight));
        canvas.drawCircle(ringCenter.x, ringCenter.y, (float) size, paint);
    }

    /** Draws the face in a square of the given size around the canvas origin. */
    public void drawTarget(Canvas canvas, TargetFace target, int size, Point2 targetCenter, boolean highlight) {
        if (target == null) return;
        float half = size / 2f;
        canvas.save();
        target.highlightAll = true;
        target.draw(getContext(), canvas, paint, getResources(), new RectF(-half, -half, half, half));
        canvas.restore();
    }

    public int getTargetFrameSize() {
        return Math.max(0, Math.min(viewWidth, viewHeight) - DisplayUtil.dpToPx(8));
    }

    /** Pixels per unit that fit the bounds into the rectangle. */
    public float scaleToFit(Dimensions rect, Bounds bounds) {
        float w = bounds.width(), h = bounds.height();
        if (w <= 0 || h <= 0) return 1;
        return Math.min(rect.width / w, rect.height / h);
    }
}
