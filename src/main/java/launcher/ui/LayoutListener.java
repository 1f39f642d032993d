/*
 * Serves as one layout-change listener for several owners, chosen by mode, with target cast to the
 * matching type in each branch. Modes 1 and 3 act only when the width or height changes, not on a
 * move alone.
 */
package launcher.ui;

import android.os.SystemClock;
import android.view.View;

import app.action.CountdownState;
import app.action.LayoutWatcher;
import app.engine.VirtualDisplayWindow;
import app.ui.VideoSurfacePlayer;

public final class LayoutListener implements View.OnLayoutChangeListener {
    public final Object target; public final int mode;
    public LayoutListener(Object target, int mode) { this.mode = mode; this.target = target; }

    @Override public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (mode) {
            // SlotSplit registers this on its anchor, so any anchor layout change repositions the
            // panel.
            case 0: ((SlotSplit) target).requestLayout(); break;
            case 1: {
                DashboardView dashboard = (DashboardView) target;
                // 仅在尺寸变化时处理
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) dashboard.post(new DelayedTask(dashboard, 6));
                break;
            }
            case 2: {
                LayoutWatcher watcher = (LayoutWatcher) target;
                boolean active = watcher.isViewEmpty();
                CountdownState countdown = watcher.throttle;
                // When the view is not empty, the countdown is marked inactive.
                if (!active) countdown.active = false;
                // A negative remaining time makes the watcher detach.
                if (countdown.remainingMillis(SystemClock.elapsedRealtime()) < 0L) watcher.detach();
                break;
            }
            case 3: {
                VideoSurfacePlayer player = (VideoSurfacePlayer) target;
                // 仅在尺寸变化时处理
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) player.applyTransform();
                break;
            }
            // Any mode other than 0 to 3 treats the target as a VirtualDisplayWindow.
            default: ((VirtualDisplayWindow) target).applyTextureTransform(); break;
        }
    }
}
