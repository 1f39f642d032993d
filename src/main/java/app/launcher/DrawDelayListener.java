/*
 * Pre-draw listener that cancels each frame of the host layout until the deadline passes on the
 * uptime clock or the layout leaves its window, then unregisters itself and lets drawing proceed.
 */
package app.launcher;

import android.os.SystemClock;
import android.view.ViewTreeObserver;

import app.ui.StatusBarPaddingLayout;

// Holds back drawing until the deadline passes or the view is detached.
public final class DrawDelayListener implements ViewTreeObserver.OnPreDrawListener {
    public final StatusBarPaddingLayout view;
    public final ViewTreeObserver observer;
    public final long deadline;

    public DrawDelayListener(StatusBarPaddingLayout host, long deadline, ViewTreeObserver observer) {
        this.view = host;
        this.deadline = deadline;
        this.observer = observer;
    }

    @Override
    public boolean onPreDraw() {
        // The deadline is compared with SystemClock.uptimeMillis, so it must be given on that
        // clock, not wall-clock time.
        if (!this.view.isAttachedToWindow() || SystemClock.uptimeMillis() >= this.deadline) {
            ViewTreeObserver tracker = this.observer;
            // Removing a listener from an observer that is no longer alive throws, so the removal
            // is guarded.
            if (tracker.isAlive()) {
                tracker.removeOnPreDrawListener(this);
            }
            return true;
        }
        // Returning false cancels this draw pass; the check repeats on the next pre-draw.
        return false;
    }
}
