/*
 * Listens for a navigation app's broadcasts and records whether it has started route calculation
 * or guidance. onReceive reads the type code from the extras. One code carries a response code,
 * and a non-zero value schedules timeoutTask once, 3 seconds later, on the main-thread handler.
 * Another code carries a state, and any of six listed states sets navigationStarted and
 * unregisters the receiver. unregister runs its work only once, guarded by released, and cancels
 * both pending callbacks, so later broadcasts are ignored.
 */
package app.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.launcher.TaskRunner;

/**
 * 监听高德的广播。
 */
public final class AmapRouteReceiver extends BroadcastReceiver implements Runnable {

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TaskRunner timeoutTask = new TaskRunner(this, 26);

    /**
     * released blocks all work after unregister; retryScheduled makes the response log line and
     * the 3-second post happen at most once per receiver.
     */
    public boolean released, retryScheduled;

    public final boolean keepAlive;

    /** 高德这趟是不是开始算路/导航了。 */
    public boolean navigationStarted;

    public AmapRouteReceiver(Context context, boolean keepAlive) {
        this.context = context;
        this.keepAlive = keepAlive;
    }

    public void unregister() {
        if (released) return;
        released = true;
        handler.removeCallbacks(this);
        handler.removeCallbacks(timeoutTask);
        try {
            // unregisterReceiver throws if the receiver is not registered; the Throwable is
            // swallowed so unregister never fails here.
            context.unregisterReceiver(this);
        } catch (Throwable ignored) { /* 已经注销了 */ }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final var extras = intent.getExtras();
        if (released || extras == null) return;
        final int type = DeviceHelper.toInt(extras.get("KEY_TYPE"));
        if (type == 60074) {
            final int rc = DeviceHelper.toInt(extras.get("EXTRA_RESPONSE_CODE"));
            if (!retryScheduled) NavLog.append("  高德回了 60074，码 " + rc);
            // 非 0 时 3 秒后跑 timeoutTask，只排一次
            if (rc != 0 && !retryScheduled) {
                retryScheduled = true;
                handler.postDelayed(timeoutTask, 3000L);
            }
        } else if (type == 10019) {
            switch (DeviceHelper.toInt(extras.get("EXTRA_STATE"))) {
                case 8:
                case 16:
                case 18:
                case 47:
                case 103:
                case 107:
                    NavLog.append("  高德开始算路 / 导航（状态 "
                            + DeviceHelper.toInt(extras.get("EXTRA_STATE")) + "）");
                    navigationStarted = true;
                    // Unregistering right after setting the flag stops later state broadcasts from
                    // being handled and removes the pending timeout.
                    unregister();
            }
        }
    }

    @Override
    public void run() {
        unregister();
    }
}
