/*
 * Turns touches on a view into tap, long-press and drag gestures. ACTION_DOWN records the raw
 * finger position and the view's position, restores full alpha and schedules longPressTask. Moving
 * past the touch slop starts a drag and cancels that task. UP or CANCEL then either stores the new
 * centre as fractions of the anchor or, on a plain UP, runs onTap, and finally schedules hideTask;
 * all timed work goes through mainHandler.
 */
package launcher.ui;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.ui.UiStyle;

/**
 * Makes a floating button inside anchor draggable. A tap runs onTap, a long press onLongTap, and a
 * drag moves the button; its centre is saved in prefs under keyX and keyY as fractions of the
 * anchor. hideTask dims the button 3 s after the last touch unless tapPending is set.
 */
public final class DraggableButton implements View.OnTouchListener {
    public final View anchor;
    public final View view;
    public final SharedPreferences prefs;
    public final String keyX, keyY;
    /** Inset of the default bottom-left position, in px. */
    public final int slot;
    public final Runnable onTap, onLongTap;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final DeferredRunnable longPressTask = new DeferredRunnable(this, 0);
    public final DeferredRunnable hideTask = new DeferredRunnable(this, 1);
    public boolean dragging, longPressed, tapPending;
    public float downX, downY, startX, startY;

    public DraggableButton(View anchor, View view, SharedPreferences prefs, String keyX, String keyY, int slot, Runnable onTap, Runnable onLongTap) {
        this.anchor = anchor;
        this.view = view;
        this.prefs = prefs;
        this.keyX = keyX;
        this.keyY = keyY;
        this.slot = slot;
        this.onTap = onTap;
        this.onLongTap = onLongTap;
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                longPressed = false;
                downX = ev.getRawX(); downY = ev.getRawY();
                startX = view.getX(); startY = view.getY();
                mainHandler.removeCallbacks(hideTask);
                // Any running view animation is cancelled so it cannot override the full alpha set
                // next.
                view.animate().cancel();
                view.setAlpha(1f);
                mainHandler.postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getRawX() - downX, dy = ev.getRawY() - downY;
                // Once dragging is set it stays set until the finger lifts; raw coordinates are
                // used because the view itself moves under the finger.
                if (!dragging && !longPressed && Math.hypot(dx, dy) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    // A drag therefore never also fires the long-press task.
                    mainHandler.removeCallbacks(longPressTask);
                }
                if (dragging) {
                    // The button is kept fully inside the anchor.
                    float x = Math.max(0, Math.min(anchor.getWidth() - view.getWidth(), startX + dx));
                    float y = Math.max(0, Math.min(anchor.getHeight() - view.getHeight(), startY + dy));
                    UiStyle.setViewPosition(view, x, y);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mainHandler.removeCallbacks(longPressTask);
                if (dragging) {
                    float r = view.getWidth() / 2f;
                    // Skipped while the anchor has no size, which would divide by zero; x 450 and
                    // width 100 on an anchor 1000 wide store 0.5.
                    if (anchor.getWidth() > 0 && anchor.getHeight() > 0) {
                        prefs.edit().putFloat(keyX, (view.getX() + r) / anchor.getWidth())
                                .putFloat(keyY, (view.getY() + r) / anchor.getHeight()).apply();
                    }
                } else if (!longPressed && ev.getActionMasked() == MotionEvent.ACTION_UP && onTap != null) {
                    onTap.run();
                }
                dragging = false;
                // Scheduled after every gesture and removed at the next ACTION_DOWN, so it only
                // runs 3 s after the last lift.
                mainHandler.postDelayed(hideTask, 3000L);
                return true;
            default:
                return false;
        }
    }
}
