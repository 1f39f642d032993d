/*
 * Draws a grip while the owner's dividers are shown and treats a short press as a tap. ACTION_DOWN
 * records the point. ACTION_UP within touchSlop of that point, while a maximizeState exists,
 * maximizes at that state's offset.
 */
package layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/**
 * The strip between the main window of a stage arrangement and its row of small windows; a tap
 * maximizes the main window. vertical means the strip stands upright.
 */
public final class EdgeTriggerView extends View {
    public final SplitLayout owner;
    public final Rect bounds = new Rect();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean vertical;
    public float downX, downY;

    public EdgeTriggerView(SplitLayout owner, Context context) {
        super(context);
        this.owner = owner;
        setContentDescription("\u653e\u5927\u4e3b\u5c4f");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!owner.dividersShown) return;
        ResizeHandleView.drawGrip(this, canvas, paint, 4f, 36f, vertical, 0x99FFFFFF);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int a = event.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return true;
        }
        if (a == MotionEvent.ACTION_UP && owner.maximizeState != null
                && Math.hypot(event.getX() - downX, event.getY() - downY) <= owner.touchSlop) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            owner.host.activity.setMaximized(owner.maximizeState.offset);
        }
        // Every action is consumed, so the gesture stays with this view even when the release does
        // nothing.
        return true;
    }
}
