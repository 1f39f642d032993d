/*
 * Turns touches on a floating view into a tap, a press-and-hold status menu, or a drag that moves
 * the view inside the activity's floating area. Down records the raw start point and schedules the
 * long-press task after 500 ms; movement past the touch slop before pressArmed is set marks the
 * gesture as moved, while movement after it starts a drag. Up or cancel ends the gesture, and a
 * finished drag asks the controller to update the window fraction. The flags are reset on each
 * down and shared between the event branches.
 */
package launcher.ui;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import cn.elrerex.launcher.HomeActivity;

import app.launcher.ClickDispatcher;
import app.launcher.HomeActions;
import app.launcher.LongClickDispatcher;
import app.launcher.TaskRunner;
import app.ui.UiStyle;
import app.ui.WallpaperRenderer;

public final class FloatingViewTouchListener implements View.OnTouchListener {
    /**
     * Raw screen coordinates of the down event; raw values stay valid while the view itself is
     * translated during a drag.
     */
    public float downX;
    public float downY;
    /**
     * Cleared on each down; the move branch checks it to tell a held press from a plain touch.
     */
    public boolean pressArmed;
    public boolean dragging;
    public boolean moved;
    public boolean cancelled;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final View view;
    /**
     * Posted 500 ms after each down and removed on up, cancel or early movement.
     */
    public final TaskRunner longPressTask = new TaskRunner(this, 17);
    public final HomeActions controller;
    public final int touchSlop;

    public FloatingViewTouchListener(View view, HomeActions actions) {
        this.view = view;
        this.controller = actions;
        // Minimum travel in pixels before a touch counts as movement.
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnTouchListener(this);
        // performClick on a plain tap fires this dispatcher.
        view.setOnClickListener(new ClickDispatcher(actions, 9));
        view.setOnLongClickListener(new LongClickDispatcher(actions, 2));
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            // ACTION_DOWN: reset all gesture flags and restart the long-press timer; removing it
            // first keeps only one run pending.
            case 0:
                this.downX = event.getRawX();
                this.downY = event.getRawY();
                this.cancelled = false;
                this.moved = false;
                this.dragging = false;
                this.pressArmed = false;
                this.view.setPressed(true);
                this.handler.removeCallbacks(this.longPressTask);
                this.handler.postDelayed(this.longPressTask, 500L);
                return true;
            // ACTION_UP: a drag ends by updating the window fraction, an armed press opens the
            // status menu, and only an unmoved, uncancelled touch counts as a click.
            case 1:
                this.handler.removeCallbacks(this.longPressTask);
                this.view.setPressed(false);
                if (this.dragging) {
                    this.controller.updateWindowFraction();
                } else if (this.pressArmed) {
                    this.controller.showStatusMenu();
                } else if (!this.moved && !this.cancelled) {
                    this.view.performClick();
                }
                return true;
            // ACTION_MOVE, measured from the down point in raw coordinates.
            case 2:
                float dx = event.getRawX() - this.downX;
                float dy = event.getRawY() - this.downY;
                if (this.cancelled) {
                    return true;
                }
                // Before the press is armed, leaving the slop cancels the long press; moved then
                // stays true for the gesture, so the later up does no click.
                if (!this.pressArmed) {
                    if (!this.moved && Math.hypot(dx, dy) > this.touchSlop) {
                        this.moved = true;
                        this.handler.removeCallbacks(this.longPressTask);
                        this.view.setPressed(false);
                    }
                    return true;
                }
                // The drag starts only once the slop is passed while armed, recording the view's
                // current visual position as layout position plus translation.
                if (!this.dragging && Math.hypot(dx, dy) > this.touchSlop) {
                    this.dragging = true;
                    this.view.setPressed(false);
                    HomeActivity activity = this.controller.activity;
                    activity.dragStartX = activity.floatingView.getLeft() + activity.floatingView.getTranslationX();
                    activity.dragStartY = activity.floatingView.getTop() + activity.floatingView.getTranslationY();
                }
                if (this.dragging) {
                    // Keeps the floating view inside the allowed area with a small margin
                    HomeActivity activity = this.controller.activity;
                    Rect bounds = activity.getFloatingArea();
                    if (bounds != null) {
                        int margin = UiStyle.dpToPx(activity, 8);
                        int width = bounds.width();
                        int left = bounds.left;
                        int w = activity.floatingView.getWidth();
                        // Math.max keeps the range valid when the view is wider than the area
                        // minus margins; e.g. area 1080 wide, view 200, margin 24px gives 24 to
                        // 856, and a start of 800 moved 200 clamps to 856.
                        float maxX = Math.max((float) margin, (float) (width - w - margin));
                        float targetLeft = left + WallpaperRenderer.clamp(activity.dragStartX + dx - (float) left, (float) margin, maxX);
                        int height = bounds.height();
                        int top = bounds.top;
                        int h = activity.floatingView.getHeight();
                        float maxY = Math.max((float) margin, (float) (height - h - margin));
                        float targetTop = top + WallpaperRenderer.clamp(activity.dragStartY + dy - (float) top, (float) margin, maxY);
                        // Translation is the clamped target minus the layout position, so the view
                        // moves without a relayout.
                        activity.floatingView.setTranslationX(targetLeft - (float) activity.floatingView.getLeft());
                        activity.floatingView.setTranslationY(targetTop - (float) activity.floatingView.getTop());
                        activity.onFloatingViewMoved();
                    }
                }
                return true;
            // ACTION_CANCEL: stop the timer and keep a drag's position, but never click or open
            // the menu.
            case 3:
                this.handler.removeCallbacks(this.longPressTask);
                this.view.setPressed(false);
                if (this.dragging) {
                    this.controller.updateWindowFraction();
                }
                return true;
            // Other actions, such as extra pointers, are not consumed.
            default:
                return false;
        }
    }
}
