/*
 * Runs an action and then polls every 200 ms to see whether the floating map for pkg has appeared.
 * Once it floats, a follow-up task is posted 500 ms later. While the current time is still before
 * deadline, polling continues; after that the map is woken and the action runs again.
 */
package app.action;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.engine.FloatMapManager;
import app.launcher.TaskRunner;
import app.launcher.ScheduledTask;

/** 回桌面后等悬浮地图浮上来：浮上来了就发，超时就照地图位「打开」的方式拉起它。 */
public final class FloatMapRetry implements Runnable {
    public final Context context;
    public final String pkg;
    public final Runnable action;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long deadline;
    public long suppressUntil;
    public final ScheduledTask poll = new ScheduledTask(this, 10);

    public FloatMapRetry(Context context, String pkg, Runnable action) {
        this.context = context;
        this.pkg = pkg;
        this.action = action;
    }

    /** 执行一次动作，记下 3 秒后的时间点，200ms 后开始检查。 */
    public final void runAndWatch() {
        action.run();
        suppressUntil = SystemClock.elapsedRealtime() + 3_000L;
        // Clearing first keeps repeated calls from stacking several poll chains.
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, 200L);
    }

    @Override
    public final void run() {
        FloatMapManager mm = FloatMapManager.getInstance(context);
        boolean floating = mm.isActiveFor(pkg);
        if (floating) {
            NavLog.append("  回桌面后悬浮地图浮上来了，发");
            handler.postDelayed(new TaskRunner(this, 25), 500L);
            return;
        }

        long now = SystemClock.elapsedRealtime();
        long ds = deadline;
        // deadline is compared against elapsedRealtime, so it must be on that clock; suppressUntil
        // is not read in this method.
        if (now < ds) {
            handler.postDelayed(this, 200L);
        } else {
            NavLog.append("  回了桌面 3 秒悬浮地图也没浮上来，照地图位「打开」那一套拉它");
            mm.wakeUpMap(pkg);
            action.run();
        }
    }

}
