package layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.drag.DragState;
import app.launcher.TaskRunner;
import app.net.Quat;
import app.ui.UiStyle;

/**
 * The handle on one shared boundary of the canvas (dragState). Dragging it previews the moved
 * boundary through an AxisLayout and commits the new boxes on release; a long press
 * (TaskRunner kind 4) restores the target layout. pixelsPerUnit and indexWidth are the pixel
 * sizes of a grid unit along and across the boundary's move.
 */
public final class ResizeHandleView extends View {
    public final SplitLayout owner;
    public final LaneGroup dragState;
    public final Rect bounds = new Rect();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float pixelsPerUnit;
    public float indexWidth;
    public boolean pressed;
    public boolean cancelled;
    public boolean dragging;
    public float downX, downY;
    public TaskRunner longPress;
    public LaneLayout lane;

    public ResizeHandleView(SplitLayout owner, Context context, LaneGroup group) {
        super(context);
        this.owner = owner;
        this.dragState = group;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!owner.dividersShown && !pressed) return;
        drawGrip(this, canvas, paint, 4f, 36f, dragState.vertical, pressed || dragging ? UiStyle.highlightColor : 0x99FFFFFF);
    }

    /** The grip in a handle's middle: a rounded bar thickDp thick and up to lenDp long, along the handle. */
    public static void drawGrip(View v, Canvas canvas, Paint paint, float thickDp, float lenDp, boolean vertical, int color) {
        float thick = UiStyle.dpToPx(v.getContext(), thickDp);
        // The bar is never longer than the view along the handle.
        float len = Math.min(UiStyle.dpToPx(v.getContext(), lenDp), vertical ? v.getHeight() : v.getWidth());
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        paint.setColor(color);
        canvas.drawRoundRect(vertical
                ? new RectF(cx - thick / 2, cy - len / 2, cx + thick / 2, cy + len / 2)
                : new RectF(cx - len / 2, cy - thick / 2, cx + len / 2, cy + thick / 2), thick / 2, thick / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int a = event.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            // With no canvas, or another boundary's preview running, the gesture is refused, so
            // only one boundary moves at a time.
            if (owner.layoutState == null || owner.slotPreview != null) return false;
            pressed = true;
            cancelled = false;
            dragging = false;
            lane = null;
            downX = event.getRawX();
            downY = event.getRawY();
            longPress = new TaskRunner(this, 4);
            // The long press fires after 550 ms unless a drag past touch slop removes it first.
            owner.postDelayed(longPress, 550);
            // The parent must not take over the gesture once the handle holds it.
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            return true;
        }
        if (a == MotionEvent.ACTION_MOVE) {
            if (cancelled) return true;
            // Only movement across the boundary counts: an upright boundary moves along x.
            float d = dragState.vertical ? event.getRawX() - downX : event.getRawY() - downY;
            if (!dragging) {
                // Within touch slop it stays a press, so the long press can still fire.
                if (Math.abs(d) <= owner.touchSlop) return true;
                dragging = true;
                owner.removeCallbacks(longPress);
                owner.slotPreview = new AxisLayout(0, owner.slotHostView, dragState, owner.layoutState, false);
                owner.slotPreviewInfo = new CrashReporter();
                owner.previewActive = true;
                DragState.setActive(true);
                owner.refreshVisibility();
            }
            preview(d);
            return true;
        }
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            owner.removeCallbacks(longPress);
            pressed = false;
            if (dragging) {
                dragging = false;
                CrashReporter info = owner.slotPreviewInfo;
                // Only a released, uncancelled drag that produced boxes builds a layout; otherwise
                // the preview is just dropped.
                CanvasLayout next = a == MotionEvent.ACTION_UP && !cancelled && lane != null && info != null && info.cells != null
                        ? lane.buildGroup(info.cells) : null;
                owner.clearPreview();
                // A result that breaks the canvas rules snaps back to the old boxes.
                if (next != null && !next.getKey().equals(owner.layoutState.getKey())) owner.setState(next, true);
            }
            invalidate();
        }
        return true;
    }

    /** Moves the boundary by d pixels, snapped to the nearby levels and kept within what fits. */
    public void preview(float d) {
        AxisLayout axis = owner.slotPreview;
        CrashReporter info = owner.slotPreviewInfo;
        // Nothing to move without a running preview or a measured grid unit.
        if (axis == null || info == null || pixelsPerUnit <= 0) return;
        // The pixel move becomes grid units before snapping; the first element is the snapped
        // move.
        double moved = axis.snapToLevel(d / pixelsPerUnit, owner.unitSize(dragState.vertical))[0];
        // The sign picks the lane that takes the move; no move counts as backward.
        lane = axis.layoutFor(moved > 0 ? 1 : -1);
        // The move is capped at what the lane can give, e.g. 2.5 units against an extent of 1.5
        // gives 1.5.
        double amount = Math.min(Math.abs(moved), lane.getExtent());
        Quat q = lane.simulate(amount);
        info.cells = lane.toRects(q, true);
        info.factor = dragState.index + (moved > 0 ? amount : -amount);
        owner.requestLayout();
    }
}
