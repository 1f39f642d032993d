/*
 * Task that reposts itself every 2 seconds. Type 0 polls usage events for foreground changes while
 * AppOpenTracker is initialized. Any other type measures how long the main thread has gone without
 * updating StallWatchdog.aliveAt. A gap of 8 seconds starts a stall record with the main thread's
 * stack, and once the gap drops below 2.5 seconds the stall is closed with its duration. Every 30
 * seconds it also saves the alive time and the last responsive time.
 */
package app.action;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.launcher.AppUtils;

/**
 * 定时轮询任务：0=前台切换轮询，其他=主线程卡顿看门狗。
 */
public final class WatchdogTask implements Runnable {

    public final int type;

    public WatchdogTask(int type) {
        this.type = type;
    }

    // 每 2 秒跑一次
    @Override
    public final void run() {

        switch (this.type) {
        case 0:
            // Once the tracker is no longer initialized, the task is not reposted and polling
            // stops.
            if (AppOpenTracker.initialized) {
                try {
                    AppOpenTracker.pollUsageEvents();
                } catch (Throwable e) {
                    AppUtils.logWarning("查前台切换出错: ", e, "NimbusAppOpen");
                }
                AppOpenTracker.mainHandler.postDelayed(this, 2000L);
            }
            break;
        default:
            long uptime = SystemClock.uptimeMillis();
            long busyMillis = uptime - StallWatchdog.aliveAt;
            // 刚发现卡住：把它记成一次卡顿的开始，并记下主线程堆栈
            if (busyMillis >= 8000 && StallWatchdog.busySince == 0) {
                // Backdates the stall start by the gap already seen, in wall-clock time; a 9000 ms
                // gap observed at time T records T minus 9000.
                StallWatchdog.busySince = System.currentTimeMillis() - busyMillis;
                try {
                    StallWatchdog.busyLabel = StallWatchdog.formatStack(Looper.getMainLooper().getThread().getStackTrace());
                } catch (Throwable e) {
                    StallWatchdog.busyLabel = "";
                }
                // A duration of -1 marks a stall that is still in progress.
                StallWatchdog.recordStall(StallWatchdog.busySince, -1L, StallWatchdog.busyLabel);
                Log.w("NimbusTrail", "主线程 " + busyMillis + " 毫秒没回应");
            } else if (!(busyMillis >= 2500 || StallWatchdog.busySince == 0)) {
                // 缓过来了：记下卡了多久
                long stall_duration = System.currentTimeMillis() - StallWatchdog.busySince;
                // Recovery is recognised only below 2500 ms, so gaps between 2500 and 8000 ms
                // neither start nor end a stall.
                StallWatchdog.recordStall(StallWatchdog.busySince, stall_duration, StallWatchdog.busyLabel);
                Log.w("NimbusTrail", "主线程缓过来了，卡了 " + stall_duration + " 毫秒");
                StallWatchdog.busySince = 0;
                StallWatchdog.busyLabel = null;
            }
            // 每 30 秒存一次存活时间和主线程最后正常的时间
            if (uptime - StallWatchdog.mainOkAt >= 30000) {
                StallWatchdog.mainOkAt = uptime;
                long now = System.currentTimeMillis();
                // commit writes synchronously. mainOk subtracts the current gap from the present
                // time, with a negative gap counted as 0.
                StallWatchdog.prefs.edit()
                        .putLong("alive", now)
                        .putLong("mainOk", now - Math.max(0, busyMillis))
                        .commit();
            }
            StallWatchdog.mainHandler.post(StallWatchdog.writeQueue);
            StallWatchdog.handler.postDelayed(this, 2000L);
            break;
        }

    }
}
