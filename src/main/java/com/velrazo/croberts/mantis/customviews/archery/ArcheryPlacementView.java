/*
 * Draws a target face, possibly made of sub-faces, with arrow landings numbered on it, and lets
 * the user tap to zoom into a sub-face and drag the selected shot to a new scored position. Zoom
 * state lives in touchPoint, zoomOffset and the inherited zoomScale: selectTargetAt and
 * focusSelectedTarget set zoomOffset, dragShotTo sets touchPoint, and updateZoom derives zoomScale
 * from them and invalidates. onDraw translates the canvas by the content centre minus those
 * offsets and maps each land point from target units to pixels with a ScreenMapper. Dragging
 * converts the touch back to target units, hit-tests it and saves the score on the selected shot.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Dimensions;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;
import com.velrazo.croberts.mantis.archerytrace.ArrowScore;
import com.velrazo.croberts.mantis.archerytrace.ScreenMapper;
import com.velrazo.croberts.mantis.bow.target.TargetFace;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class ArcheryPlacementView extends TargetView {

    /**
     * Shot moved by dragShotTo and drawn with the marker in onDraw; it is matched to the list with
     * equals.
     */
    private ArcheryShot selectedShot;

    private String logTag = "ArcheryPlacementView";

    /**
     * Offset of the zoomed sub-face from the target centre, in pixels before zoomScale is applied;
     * onDraw and dragShotTo multiply it by zoomScale.
     */
    public Point2 zoomOffset = null;
    /**
     * Finger position during a drag; when non-null the drawing is shifted by it and the marker is
     * hidden.
     */
    public Point2 touchPoint = null;
    /**
     * While null, getZoomScaler returns 1 and dragShotTo saves no score.
     */
    public Dimensions referenceFrame = null;
    /**
     * When true, selectTargetAt looks for the sub-face under the tap; a miss with mayAutoClear set
     * turns it off.
     */
    public boolean autoFocus = true;

    private ArrayList<Shot> shots = new ArrayList<>();

    private TargetFace target;

    public ArcheryShot getSelected() {
        return selectedShot;
    }

    public TargetFace getTarget() {
        return target;
    }

    /**
     * Ratio of the target's drawn width to the reference frame width, halved. Example: drawn width
     * 800 px and reference width 200 give 2.0.
     */
    public float getZoomScaler() {
        if (referenceFrame == null)
            return 1.0f;

        float contentFrame = getTargetFrameSize();
        Dimensions scaledSize = target.getScaledSize(contentFrame);

        return scaledSize.width / referenceFrame.width / 2.0f;
    }

    public ArcheryPlacementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void init() {
        super.init();
        readOnly = false;
    }

    @Override
    public void updateZoom() {

        // True when the zoom state flips: losing both touch and offset while zoomScale is not 1,
        // or gaining either while it is still 1. The shots are then pushed into the target again.
        boolean reapShots = touchPoint == null && zoomOffset == null ? zoomScale != 1 : zoomScale == 1;
        if (touchPoint == null && zoomOffset == null) {
            zoomScale = 1.0f;
        } else {
            // Without sub-faces a fixed 2× zoom is used.
            if (target.subFaces.size() == 0) {
                zoomScale = 2.0f;
            } else {
                float contentFrame = getTargetFrameSize();
                Dimensions scaledSize = target.getScaledSize(contentFrame);
                TargetFace subFace = target.subFaces.get(0);
                // Fits the first sub-face into the frame at 115% of its size when only zoomOffset
                // is set, or 65% while touching, which zooms in further. Example: frame 1000,
                // drawn width 1000, target width 100 and sub-face width 20 give 230 px and
                // zoomScale about 4.35, or 130 px and about 7.7 while touching, if the width is
                // the larger span.
                float scaleFraction = touchPoint == null ? 1.15f : .65f;

                float subPixelWidth = scaledSize.width * subFace.getSize().width * scaleFraction  / target.getSize().width;
                float subPixelHeight = scaledSize.height * subFace.getSize().height * scaleFraction / target.getSize().height;

                zoomScale = contentFrame / Math.max(subPixelWidth, subPixelHeight);
            }
        }

        if (reapShots) {
            setShots(shots);
            setShot(selectedShot);
        }

        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn while both content sizes are zero.
        if (contentHeight == 0 && contentWidth == 0)
            return;

        drawn = true;

        float contentFrame = getTargetFrameSize();

        Dimensions scaledSize = target.getScaledSize(contentFrame);
        float zoomSize = contentFrame;

        // The origin moves to the content centre, back by the touch point, and back by the zoom
        // offset scaled to the current zoom so the chosen sub-face is centred.
        float offsetX = (float) (contentWidth / 2.0);
        float offsetY = (float) (contentHeight / 2.0);

        if (touchPoint != null) {
            offsetX -= touchPoint.x;
            offsetY -= touchPoint.y;
        }

        if (zoomOffset != null) {
            offsetX -= zoomOffset.x * zoomScale;
            offsetY -= zoomOffset.y * zoomScale;
        }

        Point2 drawOffset = new Point2(offsetX, offsetY);

        canvas.save();
        canvas.translate(drawOffset.x, drawOffset.y);

        // Marks are skipped while comparing or dragging; with sub-faces a shot marks only the face
        // named by its target_index extra, and a shot without one marks nothing.
        if (!compareMode && !dragging) {
            // mark the landed shots on the target faces
            for (Shot shot : this.shots) {
                Point2 landPoint = shot.getLandPoint();
                if (landPoint == null)
                    continue;

                ScreenMapper mapper = new ScreenMapper(target.getSize().width, target.getSize().height);
                mapper.scaleX = scaledSize.width;
                mapper.scaleY = scaledSize.height;

                Point2 mappedPoint = mapper.toScreen(landPoint);
                if (target.subFaces.size() > 0) {
                    int targetIndex = shot.extras.optInt("target_index", -1);
                    if (targetIndex >= 0) {
                        TargetFace subTarget = target.subFaces.get(targetIndex);
                        subTarget.marker.mark(mappedPoint, true);
                    }
                } else {
                    target.marker.mark(mappedPoint, true);
                }
            }
        }

        drawTarget(canvas, target, zoomSize, drawOffset, false);

        Point2 selectedPoint = null;

        for (int index = 0; index < shots.size(); index++) {
            Shot shot = shots.get(index);

            Point2 landPoint = shot.getLandPoint();
            if (landPoint == null)
                continue;

            // No shot is drawn while the controller has no session.
            if (ArcheryController.getInstance().getSession() == null)
                continue;

            ScreenMapper mapper = new ScreenMapper(target.getSize().width, target.getSize().height);
            mapper.scaleX = scaledSize.width;
            mapper.scaleY = scaledSize.height;

            Point2 mappedPoint = mapper.toScreen(landPoint);

            Logger.logInfo(logTag, "Shot " + (index + 1) + ": " + landPoint + " => " + mappedPoint + " in " + scaledSize.toString() + " on target " + target.getSize().toString());

            // The selected shot gets the marker below instead of a numbered dot, except in compare
            // mode where every shot is a small violet dot.
            if (shot.equals(selectedShot))
                selectedPoint = mappedPoint;

            if (compareMode || !shot.equals(selectedShot)) {
                if (compareMode) {
                    paint.setAlpha(0xff);
                    paint.setColor(getResources().getColor(R.color.violet));

                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(mappedPoint.x, mappedPoint.y, DisplayUtil.px(2), paint);
                } else {
                    paint.setColor(getResources().getColor(R.color.mantisGray));
                    paint.setAlpha((int) (255.0f * .6f));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(mappedPoint.x, mappedPoint.y, DisplayUtil.px(8), paint);

                    paint.setStrokeWidth(DisplayUtil.dp(1));
                    paint.setColor(getResources().getColor(R.color.white35));
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(mappedPoint.x, mappedPoint.y, DisplayUtil.px(8), paint);

                    if (!dragging) {
                        paint.setAlpha(0xff);
                        paint.setTextSize(DisplayUtil.px(8));
                        float textOffset = DisplayUtil.px(2);
                        paint.setStyle(Paint.Style.FILL);
                        // Labels are 1-based list positions, nudged 2 px left and down.
                        canvas.drawText("" + (index + 1), mappedPoint.x - textOffset, mappedPoint.y + textOffset, paint);

                    }
                }
            }
        }

        if (compareMode)
            return;

        if (touchPoint != null)
            return;

        // A selected shot that produced no mapped point, for example one with no land point, gets
        // the marker 20dp inside the top-left corner of the frame.
        if (selectedShot != null && selectedPoint == null)
            selectedPoint = new Point2(-(zoomSize / 2.0f) + DisplayUtil.dp(20), -(zoomSize / 2.0f) + DisplayUtil.dp(20));

        if (selectedPoint == null)
            return;

        drawMarker(canvas, selectedPoint);
    }

    @Override
    protected void onTargetChanged() {
    }

    /**
     * Moves the selected shot to a touch location, or ends the drag when touchPoint is null, which
     * also drops the zoom offset. pnt is scaled by zoomScale over getZoomScaler and shifted by the
     * scaled zoom offset before being mapped into target units; updateZoom then recomputes the
     * zoom and redraws.
     */
    public void dragShotTo(Point2 pnt, Point2 touchPoint) {
        this.touchPoint = touchPoint;
        if (this.touchPoint == null) {
            zoomOffset = null;
            dragging = false;
        } else {
            dragging = true;
        }

        Point2 mappedPoint;

        float pixelToRatioExpansion = getZoomScaler();

        mappedPoint = new Point2(pnt.x * zoomScale / pixelToRatioExpansion, pnt.y * zoomScale / pixelToRatioExpansion);
        if (zoomOffset != null) {
            mappedPoint.x += zoomOffset.x * zoomScale;
            mappedPoint.y += zoomOffset.y * zoomScale;
        }


        if (dragging) {
            if (selectedShot != null) {

                // A score is computed and saved only when referenceFrame is set.
                if (referenceFrame != null) {
                    float contentFrame = getTargetFrameSize();

                    Dimensions scaledSize = target.getScaledSize(contentFrame);
                    Dimensions originalSize = target.getSize();

                    ScreenMapper mapper = new ScreenMapper(originalSize.width, originalSize.height);
                    mapper.scaleX = scaledSize.width;
                    mapper.scaleY = scaledSize.height;

                    Point2 targetPoint = mapper.toTarget(mappedPoint);
                    // The point is normalised and rescaled to the target's own size before
                    // hit-testing; the hit is recorded against the controller's selected index
                    // plus one.
                    Point2 normalizedPoint = targetPoint.normalized;
                    Point2 resizedPoint = new Point2(normalizedPoint.x * originalSize.width, normalizedPoint.y * originalSize.height);
                    ArrowScore result = target.hitTest(resizedPoint);

                    target.onHit(result, ArcheryController.getInstance().getSelectedIndex() + 1);

                    selectedShot.saveTargetShot(result, targetPoint);
                }
            } else {
                target.clearArrows();
                for (Shot shot : shots) {
                    target.addArrow((ArcheryShot)shot);
                }
            }
        }

        updateZoom();
    }


    /**
     * Highlights the selected shot's sub-face if it is selectable and points zoomOffset at it,
     * using the drawn size at zoom 1. It does not call updateZoom, so the caller must refresh the
     * zoom. A target_index that is present must index into subFaces; without one, only the
     * highlights are cleared.
     */
    public void focusSelectedTarget() {
        if (target.subFaces.size() == 0)
            return;

        if (selectedShot == null)
            return;

        for (TargetFace face : target.subFaces)
            face.highlighted = false;

        int targetIndex = selectedShot.extras.optInt("target_index", -1);
        if (targetIndex >= 0) {
            Dimensions scaledSize = target.getScaledSize(this.getTargetFrameSize() / zoomScale);
            TargetFace subFace = target.subFaces.get(targetIndex);
            if (subFace.selectable)
                subFace.highlighted = true;

            float subPixelOffsetX = scaledSize.width * subFace.center.x / target.getSize().width;
            float subPixelOffsetY = scaledSize.height * subFace.center.y / target.getSize().height;
            float subPixelWidth = scaledSize.width * subFace.getSize().width / target.getSize().width;
            float subPixelHeight = scaledSize.height * subFace.getSize().height / target.getSize().height;
            // Measured from the target centre: the left or top edge, plus the sub-face centre in
            // pixels, plus half the sub-face size. Example: drawn width 1000, target width 100,
            // centre x 10 and width 20 give −500 + 100 + 100 = −300.
            Point2 centeredOrigin = new Point2(-(scaledSize.width / 2.0f) + subPixelWidth / 2.0f + subPixelOffsetX, -(scaledSize.height / 2.0f)  + subPixelHeight / 2.0f + subPixelOffsetY);

            zoomOffset = centeredOrigin;

            Logger.logInfo(logTag, "Assign zoom at " + zoomOffset);
        }


    }

    /**
     * A tap while zoomed only zooms back out. Otherwise, with autoFocus on, the sub-face under the
     * tap is found, highlighted and made the zoom target. mayAutoClear false first ends any drag
     * and re-enables autoFocus. With true, a miss turns autoFocus off, and later taps of that kind
     * then only clear highlights until a call with false.
     */
    public void selectTargetAt(Point2 pnt, boolean mayAutoClear) {
        if (target.subFaces.size() == 0)
            return;

        if (!mayAutoClear) {
            dragging = false;
            touchPoint = null;
            autoFocus = true;
        }

        if (zoomOffset != null) {
            zoomOffset = null;
            updateZoom();
            return;
        }

        float contentFrame = getTargetFrameSize();
        Dimensions scaledSize = target.getScaledSize(contentFrame);

        // Tap position relative to the content centre, the origin onDraw uses.
        float offsetX = pnt.x - contentWidth / 2.0f;
        float offsetY = pnt.y - contentHeight / 2.0f;

        Point2 mappedPoint;

        ScreenMapper mapper = new ScreenMapper(target.getSize().width, target.getSize().height);
        // Unlike onDraw, this mapper scales to the content size, not the target's drawn size.
        mapper.scaleX = contentWidth;
        mapper.scaleY = contentHeight;

        boolean foundSubtarget = false;
        TargetFace subFace = null;

        for (TargetFace face : target.subFaces)
            face.highlighted = false;

        float rawWidth = scaledSize.width;
        float rawHeight = scaledSize.height;

        float startX = -(rawWidth / 2.0f);
        float startY = -(rawHeight / 2.0f);

        if (autoFocus) {
            mappedPoint = mapper.toTarget(new Point2(offsetX, offsetY));
            Point2 relativePoint = mappedPoint.normalized;
            Dimensions originalSize = target.getSize();
            Point2 resizedPoint = new Point2(relativePoint.x * originalSize.width, relativePoint.y * originalSize.height);

            subFace = target.findSubFace(resizedPoint);
            foundSubtarget = subFace != null;
            if (subFace != null) {
                float subPixelOffsetX = rawWidth * subFace.center.x / target.getSize().width;
                float subPixelOffsetY = rawHeight * subFace.center.y / target.getSize().height;
                float subPixelWidth = rawWidth * subFace.getSize().width / target.getSize().width;
                float subPixelHeight = rawHeight * subFace.getSize().height / target.getSize().height;
                Point2 centeredOrigin = new Point2(startX + subPixelWidth / 2.0f + subPixelOffsetX, startY + subPixelHeight / 2.0f + subPixelOffsetY);

                subFace.highlighted = true;
                this.zoomOffset = centeredOrigin;
            }
        }

        if (mayAutoClear && !foundSubtarget)
            autoFocus = false;

        updateZoom();
    }

    /**
     * Only stores the selection; nothing is redrawn until the next invalidate, such as from
     * updateZoom.
     */
    public void setShot(ArcheryShot shot) {
        this.selectedShot = shot;
    }

    /**
     * Null becomes an empty list, and the list is kept by reference. When a target is set, its
     * arrows are replaced by the shots that have a land point, each cast to ArcheryShot.
     */
    public void setShots(ArrayList<Shot> shots) {
        if (shots == null)
            shots = new ArrayList<>();

        this.shots = shots;
        if (target == null)
            return;

        target.clearArrows();

        for (Shot shot : shots) {
            if (shot.getLandPoint() == null)
                continue;

            target.addArrow((ArcheryShot)shot);
        }

    }

    /**
     * Flags the face for refresh and stores it; its arrows are filled by setShots or a drag, not
     * here.
     */
    public void setTarget(TargetFace target) {
        target.needsRefresh = true;
        this.target = target;
    }


}
