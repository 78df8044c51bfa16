/*
 * Shows one TargetFace centred in a view with touch turned off. setTarget marks the face as a
 * preview and stores it, and onDraw moves the canvas origin to the view centre before drawTarget
 * draws the face at getTargetFrameSize.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.bow.target.TargetFace;

public class ArcheryTargetPreview extends BaseTargetView {

    private TargetFace target;

    public ArcheryTargetPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TargetFace getTarget() {
        return target;
    }

    @Override
    protected void init(){
        super.init();

        touchEnabled = false;
        initialized = true;
    }

    @Override
    public void updateLayout(){
        // Layout only sets a unit radius and asks for a redraw.
        radius = 1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas formCanvas) {
        // The base drawing runs first; the target is then drawn on top.
        super.onDraw(formCanvas);

        if(viewHeight == 0 && viewWidth == 0){
            return;
        }

        hasDrawn = true;

        /* Draw the target centered in the view */
        int ringSize = getTargetFrameSize();

        Point2 center = new Point2((float) (viewWidth / 2.0), (float) (viewHeight / 2.0));

        formCanvas.save();
        formCanvas.translate(center.x, center.y);
        drawTarget(formCanvas, target, ringSize, center, false);
        formCanvas.restore();
    }

    public void setTarget(TargetFace target){
        // previewMode is set on the given face before it is stored. No invalidate is called, so it
        // shows on the next redraw.
        target.previewMode = true;
        this.target = target;
    }

    @Override
    protected void onLayoutChanged() {

    }
}
