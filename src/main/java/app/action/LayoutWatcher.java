package app.action;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import app.launcher.HomeFlagSupplier;
import app.launcher.TaskRunner;
import app.ui.StatusBarPaddingLayout;
import cn.elrerex.launcher.HomeActivity;
import launcher.ui.LayoutListener;

/**
 * Watches the layout of the navigation bar view and the decor view, running a throttled check.
 */
public final class LayoutWatcher {
    public final HomeActivity activity;
    public final StatusBarPaddingLayout navView;
    public final View decorView;
    public final HomeFlagSupplier callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final CountdownState throttle = new CountdownState();
    public final LayoutListener layoutListener = new LayoutListener(this, 2);

    public final TaskRunner checkTask =
        new TaskRunner(this, 21);

    public boolean attached;

    public LayoutWatcher(HomeActivity activity, StatusBarPaddingLayout navView, HomeFlagSupplier callback) {
        this.activity = activity;
        this.navView = navView;
        decorView = activity.getWindow().getDecorView();
        this.callback = callback;
    }

    /**
     * Whether both monitored layouts are fully empty.
     */
    public final boolean isViewEmpty() {
        // Both views must measure 0x0; a null navView counts as not empty.
        if (navView == null || navView.getWidth() != 0 || navView.getHeight() != 0) return false;
        return decorView.getWidth() == 0 && decorView.getHeight() == 0;
    }

    /** Reposts the check after the throttle's remaining delay, or detaches when none remains. */
    public final void scheduleCheck() {
        handler.removeCallbacks(checkTask);
        long delay = throttle.remainingMillis(SystemClock.elapsedRealtime());
        // A negative remaining delay ends watching entirely instead of rescheduling.
        if (delay < 0) detach();
        else handler.postDelayed(checkTask, delay);
    }

    /** Cancels the pending check and removes the layout listeners if attached. */
    public final void detach() {
        handler.removeCallbacks(checkTask);
        // Cancelling is always done, while listener removal runs only once per attach.
        if (!attached) return;
        navView.removeOnLayoutChangeListener(layoutListener);
        decorView.removeOnLayoutChangeListener(layoutListener);
        attached = false;
    }
}
