/*
 * Performs the first activity launch onto the window's virtual display after a delay, then arms
 * the follow-up watchers. The launch goes ahead only if cancelCount still equals expectedToken,
 * the session and display id match, and the state is 1 or 3; otherwise the watchers are cancelled.
 */
package app.engine;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import app.launcher.LyricCache;

// run 里看见的还是同一块虚拟屏、同一个视图时才放第一次启动
public final class MinimapLaunchTask implements Runnable {
    public final VirtualDisplayWindow window;
    public final int expectedToken;
    public final LyricCache session;
    public final int displayId;
    public final View view;
    public final Intent intent;
    public final ActivityOptions options;

    public MinimapLaunchTask(VirtualDisplayWindow window, int expectedToken, LyricCache session, int displayId, View view, Intent intent, ActivityOptions options) {
        this.window = window;
        this.expectedToken = expectedToken;
        this.session = session;
        this.displayId = displayId;
        this.view = view;
        this.intent = intent;
        this.options = options;
    }

    @Override
    public void run() {
        VirtualDisplayWindow w = window;
        if (expectedToken != w.cancelCount || w.virtualDisplayRef != session
                || w.displayId != displayId
                || (w.windowState != 1 && w.windowState != 3)) {
            w.cancelWatchers();
            return;
        }
        // 视图已换掉或已脱离窗口：收掉监视，留待重新启动
        if (w.contentView != view || !view.isAttachedToWindow()) {
            w.cancelWatchers();
            w.pendingRelaunch = true;
            return;
        }
        // A failed start sets state 4 with the message, but the watch, rotation and guard steps
        // below still run.
        try {
            w.context.startActivity(intent, options.toBundle());
            w.stateSince = SystemClock.uptimeMillis();
            w.armReclaim();
        } catch (Throwable t) {
            Log.w("YecaiVD", "minimap initial launch: " + t);
            w.setState("启动失败：" + t.getMessage(), 4);
        }
        // Removing first keeps a single pending watchTask. guard is cleared once and then posted
        // twice, at 600 ms and 2500 ms, so both checks happen.
        w.handler.removeCallbacks(w.watchTask);
        w.handler.postDelayed(w.watchTask, 500);
        if (w.displayId >= 0) {
            VirtualDisplayWindow.lockRotation(w.displayId);
        }
        w.addOrientationOverlayToAmapDisplay();
        w.handler.removeCallbacks(w.guard);
        w.handler.postDelayed(w.guard, 600);
        w.handler.postDelayed(w.guard, 2500);
    }
}
