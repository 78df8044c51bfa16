/*
 * Draws a target's face scaled to the view, a blue hold dot, and a red dot for the selected shot
 * when that shot's extras name this target. Positions are kept as fractions of the view's width
 * and height, clamped to 0..1, so they hold at any view size. A drag writes target_guid, target_x
 * and target_y into the shot's extras and hands the shot to the target. A long press removes those
 * three keys.
 */
package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.heatmap.Recordable;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.Target;
import com.velrazo.croberts.mantis.util.Logger;

import org.json.JSONException;

/**
 * A target's face with its hold and the selected shot. A drag places the selected shot on the
 * target (its extras get the target's guid and spot), or the hold when placement is enabled; a long
 * press takes the selected shot off the target.
 */
public class ShotPlacementView extends View {
    public boolean placementEnabled;
    public ShotPlacementListener listener;

    private Target target;
    private Session session;
    private Recordable shot;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface ShotPlacementListener {
        void onShotDeleted(Recordable recordable);
    }

    public ShotPlacementView(Context context) {
        super(context);
    }

    public ShotPlacementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(v -> deleteShot());
    }

    public void bind(Target target, Session session, boolean editable) {
        this.target = target;
        this.session = session;
        // onTouchEvent ignores drags on a disabled view, so passing false for editable makes the
        // face read-only.
        setEnabled(editable);
        refresh();
    }

    public void setShot(Recordable shot) {
        this.shot = shot;
    }

    public void refresh() {
        invalidate();
    }

    private boolean deleteShot() {
        // Returns false, leaving the long press unconsumed, unless the selected shot is placed on
        // this target.
        if (shot == null || target == null || !target.guid.equals(shot.extras.optString("target_guid"))) return false;
        shot.extras.remove("target_guid");
        shot.extras.remove("target_x");
        shot.extras.remove("target_y");
        // Clears the target only when it holds this same shot object.
        if (target.getShot() == shot) target.setShot(null);
        if (listener != null) listener.onShotDeleted(shot);
        refresh();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The size check comes before the divisions below, which would otherwise divide by zero.
        if (target == null || !isEnabled() || getWidth() == 0 || getHeight() == 0) return super.onTouchEvent(event);
        // Down and other actions go to the base view, so only move and up events place anything.
        if (event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // Example: a touch at x 150 in a 300 px wide view gives 0.5, and a drag past the right
        // edge gives 1.
        float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
        float y = Math.max(0, Math.min(1, event.getY() / getHeight()));
        if (shot != null) {
            try {
                shot.extras.put("target_guid", target.guid);
                shot.extras.put("target_x", x);
                shot.extras.put("target_y", y);
            } catch (JSONException e) {
                Logger.logError("ShotPlacementView", "" + e, e);
            }
            target.setShot(shot);
        } else if (placementEnabled) {
            target.holdX = x;
            target.holdY = y;
        } else {
            return super.onTouchEvent(event);
        }
        refresh();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (target == null) return;
        int w = getWidth(), h = getHeight();
        android.graphics.drawable.Drawable face = ContextCompat.getDrawable(getContext(), target.iconRes);
        if (face != null) {
            face.setBounds(0, 0, w, h);
            face.draw(canvas);
        }
        // The dot radius is a thirtieth of the smaller side, for example 10 px on a 300 px view.
        float r = Math.min(w, h) / 30f;
        if (target.holdX >= 0) {
            paint.setColor(Color.BLUE);
            canvas.drawCircle(target.holdX * w, target.holdY * h, r, paint);
        }
        // Uses the same test as deleteShot, so a shot placed on another target is not drawn here.
        if (shot != null && target.guid.equals(shot.extras.optString("target_guid"))) {
            paint.setColor(Color.RED);
            canvas.drawCircle((float) shot.extras.optDouble("target_x") * w, (float) shot.extras.optDouble("target_y") * h, r, paint);
        }
    }
}
