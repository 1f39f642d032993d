/*
 * Collects the cards currently placed on a display from the app's CardEngine and counts those
 * whose refreshSurface() reports true. On the Spreadtrum branch of scheduleHide, it arms two
 * main-thread timers that both run checkLeaks. checkLeaks hands the displayed packages to the
 * engine's executor. All state is static and shared by every caller.
 */
package app.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.elrerex.launcher.YecaiApp;

import app.action.MapLaunchHelper;
import app.action.LauncherUtils;
import app.voice.TaskRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * 悬浮窗相关的静态状态，以及在主线程上排定的两个延时任务。
 */
public abstract class FloatWindowManager{

    public static Context appContext;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both fields run checkLeaks, but as separate Runnable instances, so each delay can be
     * cancelled and re-posted on its own.
     */
    public static final Runnable showTask = FloatWindowManager::checkLeaks;
    public static final Runnable timeoutTask = FloatWindowManager::checkLeaks;

    public static boolean enabled;
    public static boolean active;

    /** 当前挂在某个显示器上的卡片(显示器编号不小于 0)。 */
    public static HashMap getMapApps() {

        // Returns an empty map while the app instance is missing or not yet initialized.
        HashMap cards = new HashMap();

        YecaiApp app = YecaiApp.instance;
        if (app != null && app.initialized) {

            CardEngine manager = app.floatManager;

            Map raw = manager.cards;
            for (Object rawEntry : raw.entrySet()) {
                Map.Entry entry = (Map.Entry)rawEntry;
                // Cards with a negative display id, such as FloatCard's -1, are left out.
                if (((Card)entry.getValue()).getDisplayId() >= 0) {
                    cards.put(entry.getKey(), (Card)entry.getValue());
                }
            }
        }
        return cards;
    }

    public static int callCount;
    public static int countActiveApps() {
        HashMap mapApps = getMapApps();
        int count = 0;
        for (Object card : mapApps.values()) {
            // refreshSurface() is called on every displayed card each time; only cards that report
            // true are counted.
            if (((Card)card).refreshSurface()) {
                count += 1;
            }
        }
        callCount += 1;
        return count;
    }

    public static boolean hidden;
    public static int pendingCount;
    public static int retryCount;
    public static int delayCount;
    public static long lastTime;
    public static int maxRetries;

    public static void scheduleHide(Context context) {

        if (!MapLaunchHelper.isSystemUid() || hidden) return;

        if(MapLaunchHelper.isSdk27Or28()){

        }else if(MapLaunchHelper.isSpreadtrumChip()){
            appContext = context.getApplicationContext();
            delayCount = 0;

            Handler handler = mainHandler;
            Runnable task = showTask;
            // Removing before posting makes repeated calls restart the 1.5s and 120s timers
            // instead of queueing duplicates.
            handler.removeCallbacks(task);
            handler.postDelayed(task, 1500L);

            handler = mainHandler;
            Runnable timeout = timeoutTask;
            handler.removeCallbacks(timeout);
            handler.postDelayed(timeout, 120000L);
        }

    }

    /** Reads SurfaceFlinger off the main thread for transparent cards leaking onto display 0. */
    public static void checkLeaks() {
        // active is set before the work is handed off, so later calls return early until active is
        // cleared. The new map is keyed by package name with the user suffix stripped and maps
        // back to the original key.
        if (hidden || active || countActiveApps() == 0) return;
        HashMap packages = new HashMap();
        for (Object key : getMapApps().keySet()) packages.put(LauncherUtils.stripUserSuffix((String) key), key);
        active = true;
        YecaiApp.instance.floatManager.executor.execute(new TaskRunner(packages, 10));
    }

}
