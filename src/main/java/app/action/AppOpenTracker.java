/*
 * Turns usage-stats events into app-open triggers for the packages in monitoredPackages.
 * pollUsageEvents reads the events since lastQueryTime and passes each foreground or background
 * move to onAppOpened or onAppClosed. Those two share the static sets foregroundPackages,
 * lastBackgroundTimes and suppressedPackages. An open runs the "app_open" tasks unless the package
 * is already in the foreground, was marked at its last close and still matches packageFilter, or
 * went to the background less than 30 seconds ago. scanRunningProcesses can pre-fill the
 * foreground set, and context must be set before polling.
 */
package app.action;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.launcher.AppUtils;
import app.launcher.EntryFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 跟踪受监控应用的前台/后台切换，应用打开时触发 app_open 任务。
 */
public abstract class AppOpenTracker {

    private static final String TAG = "ExampleAppOpen";

    public static final WatchdogTask noopListener = new WatchdogTask(0);
    public static final HashSet<String> suppressedPackages = new HashSet<>();

    public static final EntryFilter packageFilter = new EntryFilter(1);

    public static Context context;
    public static Set<String> monitoredPackages = Collections.emptySet();
    public static boolean initialized;
    public static long lastQueryTime;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final HashSet<String> foregroundPackages = new HashSet<>();
    public static final HashMap<String, Long> lastBackgroundTimes = new HashMap<>();
    public static final HashMap<String, Boolean> unusedCache = new HashMap<>();
    /** 每个 uid 的包名（查不到时是空数组），只查一次 PackageManager。 */
    public static final HashMap<Integer, String[]> uidPackages = new HashMap<>();
    public static Object lastState = null;

    private static final long DEBOUNCE_MS = 30000L;

    /**
     * 查询上次查询以来的使用事件，分发受监控应用的前台/后台切换。
     */
    public static void pollUsageEvents() {
        long now = System.currentTimeMillis();

        // While the screen is off the window still moves forward, so events from that period are
        // dropped rather than replayed on a later poll.
        if (!DeviceHelper.isScreenInteractive(context)) {
            lastQueryTime = now;
            return;
        }

        // Without usage access the window also moves forward, so events from before the grant are
        // never read.
        if (!hasUsageStatsPermission(context)) {
            lastQueryTime = now;
            return;
        }

        UsageStatsManager usm = context.getSystemService(UsageStatsManager.class);
        // Here lastQueryTime is not moved, so the next successful poll covers this gap as well.
        if (usm == null) return;

        // The window runs from the previous poll to now; the first one starts when the watching
        // starts, where YecaiApp sets lastQueryTime.
        UsageEvents events = usm.queryEvents(lastQueryTime, now);
        // The window moves before iteration, so a null result or a later early return never makes
        // the same events be read twice.
        lastQueryTime = now;
        if (events == null) return;

        // One Event instance is filled in place by getNextEvent on each pass.
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            String packageName = event.getPackageName();
            if (packageName == null || !monitoredPackages.contains(packageName)) continue;

            int eventType = event.getEventType();
            if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                onAppOpened(packageName);
            } else if (eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                onAppClosed(packageName);
            }
        }
    }

    public static void onAppOpened(String packageName) {
        // add returns false when the package is already marked foreground, so repeated foreground
        // events do nothing until onAppClosed removes it.
        if (!foregroundPackages.add(packageName)) return;

        // 上次切到后台时命中过滤器的包，本次打开不触发。
        if (suppressedPackages.remove(packageName)) {
            // On this return the package stays in foregroundPackages, so a suppressed open still
            // counts as open.
            if (packageFilter.test(packageName)) return;
        }

        long nowMs = android.os.SystemClock.elapsedRealtime();
        Long lastBg = lastBackgroundTimes.get(packageName);
        // elapsedRealtime is compared with the value stored by onAppClosed. For example, a
        // background move at 100000 and an open at 120000 give 20000 < 30000, so nothing runs.
        if (lastBg != null && (nowMs - lastBg) < DEBOUNCE_MS) {
            return;
        }

        if (context != null) {
            ActionDispatcher.runTriggeredTasks(context, "app_open", packageName);
        }
    }

    public static void onAppClosed(String packageName) {
        // While the screen is off a close is ignored and the package stays marked foreground, so
        // its next foreground event is dropped by the check in onAppOpened.
        if (context != null && !DeviceHelper.isScreenInteractive(context)) return;

        // Only packages currently marked foreground record a background time or a filter result.
        if (foregroundPackages.remove(packageName)) {
            lastBackgroundTimes.put(packageName, android.os.SystemClock.elapsedRealtime());

            // 记录本次是否命中过滤器，供下次打开时判断。
            boolean isUnused = packageFilter.test(packageName);
            // This result only arms suppression; the next open tests the filter again and skips
            // only if it still matches.
            if (isUnused) {
                suppressedPackages.add(packageName);
            } else {
                suppressedPackages.remove(packageName);
            }
        }
    }

    public static void scanRunningProcesses() {
        // When isSystemUid is false the foreground set is left as it is.
        if (!MapLaunchHelper.isSystemUid()) {
            return;
        }
        try {
            ActivityManager activityManager = context.getSystemService(ActivityManager.class);
            if (activityManager == null) return;
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes == null) return;
            for (ActivityManager.RunningAppProcessInfo proc : processes) {
                // Lower importance values mean more important, so this keeps the foreground level
                // and anything ranked above it.
                if (proc.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    String[] pkgList = proc.pkgList;
                    if (pkgList == null) continue;
                    for (String packageName : pkgList) {
                        if (monitoredPackages.contains(packageName)) {
                            // A monitored app that is already running will then have its next
                            // foreground event ignored rather than counted as a new open.
                            foregroundPackages.add(packageName);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any packages added before the failure stay in the set.
            AppUtils.logError("读前台应用失败: ", e, TAG);
        }
    }

    public static boolean hasUsageStatsPermission(Context context) {
        try {
            android.app.AppOpsManager appOps = context.getSystemService(android.app.AppOpsManager.class);
            if (appOps == null) return false;
            int mode;
            // From API 29 the op is checked through SystemCompat; older versions use
            // checkOpNoThrow with the op string.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                mode = app.settings.SystemCompat.checkUsageStatsOp(appOps, android.os.Process.myUid(), context.getPackageName());
            } else {
                mode = appOps.checkOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
            }
            // MODE_DEFAULT means the op gives no answer of its own, so the granted state of the
            // manifest permission decides.
            if (mode == android.app.AppOpsManager.MODE_DEFAULT) {
                return context.checkSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;
            }
            return mode == android.app.AppOpsManager.MODE_ALLOWED;
        } catch (Throwable t) {
            // Any failure is reported as no access, which makes pollUsageEvents skip the window.
            return false;
        }
    }
}
