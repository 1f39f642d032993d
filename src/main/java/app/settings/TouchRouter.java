package app.settings;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler: mode 0 stops a stepper's press-repeat when the finger lifts (target is the
 * button, extra the one-slot holder of the repeat task); mode 1 feeds a window's drag bar to its
 * gesture detector (extra).
 */
public final class TouchRouter implements View.OnTouchListener {
    public final Object target;
    public final Object extra;
    public final int mode;

    public TouchRouter(Object target, Object extra, int mode) {
        this.target = target;
        this.extra = extra;
        this.mode = mode;
    }

    /**
     * Mode 1 returns the detector's result, so a recognised drag consumes the event.
     */
    @Override public boolean onTouch(View v, MotionEvent event) {
        if (mode == 1) return ((GestureDetector) extra).onTouchEvent(event);
        int action = event.getActionMasked();
        // The slot is read at lift time, so whichever repeat task is stored then is the one
        // removed.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ((View) target).removeCallbacks(((Runnable[]) extra)[0]);
        }
        // The click and long-click listeners still get the event.
        return false;
    }
}
