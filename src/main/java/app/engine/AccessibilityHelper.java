/*
 * Counts accessibility window-change events and debounces the follow-up check. Each refreshWindows
 * call keeps the service, raises DisplayLog.eventCount under the DisplayLog class lock, cancels
 * any pending refreshTask and posts it again 150 ms later on the main looper. A burst of events
 * therefore gives one run 150 ms after the last event. getWindowPackage reads the package name of
 * a window's root node and recycles the node on both the normal and the failure path.
 */
package app.engine;

import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import app.action.MapLaunchHelper;
import app.launcher.DispatchTask;
import cn.elrerex.launcher.system.KeyMapService;

import java.util.ArrayDeque;

// 无障碍窗口事件：计数并在 150ms 后执行检查；读取窗口根节点的包名
public abstract class AccessibilityHelper {

    public static KeyMapService service;
    /**
     * Bound to the main looper, so refreshTask always runs on the main thread whatever thread
     * reports the event.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks can cancel a pending post before it is posted again.
     */
    public static final DispatchTask refreshTask = new DispatchTask(22);

    public static void refreshWindows(KeyMapService keyMapService) {
        // When MapLaunchHelper.isNotSystemUid() is false, neither the service nor the count is
        // recorded and nothing is scheduled.
        if (!MapLaunchHelper.isNotSystemUid()) return;
        service = keyMapService;
        ArrayDeque windowLog = DisplayLog.entries;
        // Same lock as DisplayLog's static synchronized methods, so DisplayLog.dump never reads a
        // half-updated count.
        synchronized (DisplayLog.class) {
            DisplayLog.eventCount++;
        }
        handler.removeCallbacks(refreshTask);
        // Debounce example: events at 0, 100 and 200 ms leave one run, at 350 ms.
        handler.postDelayed(refreshTask, 150L);
    }

    /**
     * Returns null when the window has no root node, the root has no package name, or reading it
     * throws.
     */
    public static String getWindowPackage(AccessibilityWindowInfo info) {
        String str = null;
        AccessibilityNodeInfo accessibilityNodeInfo = null;
        try {
            accessibilityNodeInfo = info.getRoot();
            CharSequence packageName = accessibilityNodeInfo != null ? accessibilityNodeInfo.getPackageName() : null;
            if (packageName != null) {
                str = packageName.toString();
            }
        } catch (Throwable th) {
            if (accessibilityNodeInfo != null) {
                try {
                    accessibilityNodeInfo.recycle();
                } catch (Throwable th2) {
                }
            }
            return null;
        }
        if (accessibilityNodeInfo != null) {
            try {
                accessibilityNodeInfo.recycle();
            } catch (Throwable th3) {
            }
        }
        return str;
    }
}
