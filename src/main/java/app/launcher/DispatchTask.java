/*
 * Runs one of many short jobs chosen by the integer kind fixed at construction, so a single
 * Runnable class can be posted to handlers, executors or threads by several static helpers. Most
 * kinds change static fields of another helper, or call it, and return at once. Kinds 18 and 20
 * are long loops meant to own their thread; they stop when the helper's thread field no longer
 * points at the running thread. Any kind without a case, such as 0, 1 or 10, falls to the default
 * branch and logs windows.
 */
package app.launcher;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityWindowInfo;

import app.action.BgStarter;
import app.action.TriggerSpec;
import app.action.KeyLogHelper;
import app.action.KeyLogStore;
import app.action.NamedValues;
import app.action.NaviCache;
import app.action.StallWatchdog;
import app.engine.AccessibilityHelper;
import app.engine.DisplayLog;
import app.engine.FloatMapManager;
import app.pet.PetCloudSync;
import app.pet.WeatherState;
import app.shell.ProcessInputStream;
import app.shell.ResizeCompat;
import app.voice.VoiceBubble;
import cn.elrerex.launcher.system.KeyMapService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Stateless jobs of the static helpers, picked by kind; each kind belongs to the class that posts
 * it (UpdateChecker, PetCloudSync, WeatherState, KeyLogHelper and the others).
 */
public final class DispatchTask implements Runnable {
    public final int kind;

    public DispatchTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                UpdateChecker.checkPeriodically();
                return;
            case 3:
            case 5:
                // Something was installed or rewritten from the cloud.
                PetCloudSync.notifyListeners();
                return;
            case 4:
                // The network round runs on the sync worker, never on the main thread.
                PetCloudSync.worker.execute(new app.pet.BackgroundTask(1, PetCloudSync.appContext));
                return;
            case 6:
                // Clears the bubble text and stamps the idle start in uptime millis before
                // redrawing; uptime does not jump when the wall clock is changed.
                WeatherState.text = null;
                WeatherState.persistent = false;
                WeatherState.idleSince = SystemClock.uptimeMillis();
                WeatherState.redraw();
                return;
            case 7:
            case 8:
                // Redrawn once the wait is over, so the bubble picks up what is due now.
                WeatherState.redraw();
                return;
            case 9:
                // Runs every registered resize listener in list order on the calling thread.
                for (Runnable listener : ResizeCompat.listeners) listener.run();
                return;
            case 11:
                // "先这样": the sheet closes on the tap and the wizard stays finished.
                return;
            case 12:
                // Navigation data went stale.
                NaviCache.current = null;
                notifyNavi();
                return;
            case 13:
                notifyNavi();
                return;
            case 14:
                // The media browser was kept ten minutes; drop it.
                BgStarter.handler.removeCallbacks(BgStarter.timeoutTask);
                if (BgStarter.browser != null) try { BgStarter.browser.disconnect(); } catch (Throwable ignored) {}
                BgStarter.browser = null;
                BgStarter.mediaController = null;
                BgStarter.pendingPackage = null;
                return;
            case 15:
                // A heartbeat stamp in uptime millis, taken on whichever thread this task was
                // posted to.
                StallWatchdog.aliveAt = SystemClock.uptimeMillis();
                return;
            case 16:
                // The flag is cleared and the history is serialised under the KeyLogStore class
                // lock. Nothing is written while the context or the history is still null, and
                // apply() leaves the disk write to SharedPreferences.
                synchronized (KeyLogStore.class) {
                    KeyLogStore.scheduled = false;
                    if (KeyLogStore.appContext != null && KeyLogStore.history != null) {
                        KeyLogStore.appContext.getSharedPreferences("keylog", 0).edit()
                                .putString("log", KeyLogStore.toText(KeyLogStore.history)).apply();
                    }
                }
                return;
            case 17:
                // The shell or pip state changed: the key sources that depend on it are redone.
                KeyLogHelper.refreshSources();
                return;
            case 18:
                readKeyLog();
                return;
            case 19:
                KeyLogHelper.appendLog(KeyMapService.isConnected() ? "按键映射服务：已连上" : "按键映射服务：还没连上");
                return;
            case 20:
                scanBroadcasts();
                return;
            case 21:
                VoiceBubble.mainHandler.removeCallbacks(VoiceBubble.hideTask);
                if (VoiceBubble.bubbleView != null) {
                    try {
                        VoiceBubble.windowManager.removeView(VoiceBubble.bubbleView);
                    } catch (Throwable ignored) {
                    }
                    VoiceBubble.bubbleView = null;
                }
                VoiceBubble.currentText = null;
                return;
            default:
                logWindows();
        }
    }

    /**
     * Each navigation listener must be a Runnable, or the cast throws ClassCastException.
     */
    static void notifyNavi() {
        for (Object listener : NaviCache.listeners) ((Runnable) listener).run();
    }

    /** Kind 18, the "yecai-keylog" thread: feeds new logcat lines to the key detector. */
    static void readKeyLog() {
        // The running thread is captured so the loop can notice when KeyLogHelper.keyLogThread is
        // pointed elsewhere, which ends this reader.
        Thread self = Thread.currentThread();
        ProcessInputStream in = null;
        try {
            // With -T 1, logcat prints only the newest existing line before following new ones, so
            // old history is not replayed. The -v tag option gives priority/tag: message lines,
            // and stderr is merged into the same stream.
            Process p = new ProcessBuilder("/system/bin/logcat", "-v", "tag", "-T", "1").redirectErrorStream(true).start();
            in = new ProcessInputStream(p);
            KeyLogHelper.keyLogWriter = in;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while (KeyLogHelper.keyLogThread == self && (line = reader.readLine()) != null) {
                KeyLogHelper.parseLogLine(line);
            }
        } catch (Throwable t) {
            // A failure is logged only while this thread is still the current reader; after it has
            // been replaced, errors stay quiet.
            if (KeyLogHelper.keyLogThread == self) Log.w("YecaiKeySrc", "logcat: " + t);
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            // The shared field is cleared only if it still holds this stream, so a newer reader's
            // stream is left in place.
            if (KeyLogHelper.keyLogWriter == in) KeyLogHelper.keyLogWriter = null;
        }
    }

    /**
     * Kind 20, the "yecai-bc-scan" thread: every two seconds reads the broadcast history and reports
     * each record that is new since the last read and not on the ignore list.
     */
    static void scanBroadcasts() {
        Thread self = Thread.currentThread();
        HashSet<String> seen = null;
        while (KeyLogHelper.bcScanThread == self) {
            ArrayList<NamedValues> records = KeyLogHelper.readBroadcastRecords();
            // A failed read of the history ends the thread outright rather than retrying.
            if (records == null) return;
            HashSet<String> ids = new HashSet<>();
            for (NamedValues r : records) {
                ids.add(r.title);
                // The first pass only fills seen, so records already present at start are never
                // reported. Later passes report titles absent from the previous pass; for example,
                // titles {a,b} followed by {b,c} report only c.
                if (seen == null || seen.contains(r.title) || isIgnored(r.summary)) continue;
                StringBuilder sig = new StringBuilder(r.summary);
                StringBuilder detail = new StringBuilder();
                for (Map.Entry<String, String> e : r.values.entrySet()) {
                    String value = e.getValue().trim();
                    // Values are trimmed and lose one trailing comma, so x=1, becomes x=1.
                    if (value.endsWith(",")) value = value.substring(0, value.length() - 1);
                    // sig carries the action followed by one key=value per line as the matching
                    // signature. detail joins the same pairs with commas for display, for example
                    // x=1, y=2.
                    sig.append('\n').append(e.getKey()).append('=').append(value);
                    if (detail.length() > 0) detail.append(", ");
                    detail.append(e.getKey()).append('=').append(value);
                }
                KeyLogHelper.reportFinding(new TriggerSpec(0, "bc", "", sig.toString(), "车机广播 " + r.summary, detail.toString()));
            }
            // seen is replaced, not merged, so a title that drops out of the history and comes
            // back is reported again.
            seen = ids;
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                // An interrupt during the pause ends the scan.
                return;
            }
        }
    }

    static boolean isIgnored(String action) {
        // A plain prefix test, so an empty prefix in the list would ignore every action.
        for (String prefix : KeyLogHelper.ignoredActionPrefixes) if (action.startsWith(prefix)) return true;
        return false;
    }

    /**
     * Kind 22, 150 ms after the last window event: logs the windows above the desktop (bounds only,
     * no app names) and whether one covers half the float map or more.
     */
    static void logWindows() {
        KeyMapService service = AccessibilityHelper.service;
        if (service == null) return;
        List<AccessibilityWindowInfo> windows;
        try {
            windows = service.getWindows();
        } catch (Throwable t) {
            return;
        }
        FloatMapManager maps = FloatMapManager.getInstance(service);
        // The rect is copied so that later changes to lastRect cannot affect this pass. It is null
        // when the float map is hidden or empty, and the cover test is then skipped.
        Rect map = maps.isMapVisible() && !maps.lastRect.isEmpty() ? new Rect(maps.lastRect) : null;
        String own = service.getPackageName();
        ArrayList<String> wins = new ArrayList<>();
        boolean homeVisible = false;
        boolean covered = false;
        Rect r = new Rect();
        for (AccessibilityWindowInfo w : windows) {
            String pkg = AccessibilityHelper.getWindowPackage(w);
            // Scanning stops at the first window of this app, so only windows before it in the
            // list are logged and tested.
            if (own.equals(pkg)) {
                homeVisible = true;
                break;
            }
            w.getBoundsInScreen(r);
            wins.add(DisplayLog.describeRect(r.left, r.top, r.right, r.bottom));
            // A window covers the map when it is an application window of a package other than the
            // map's, and its overlap is at least half the map's area. r.intersect shrinks r to the
            // overlap in place, and the area products are widened to long. For example, a map of
            // 800x400 is 320000; an overlap of 600x300 is 180000, which is at least 160000, so the
            // map is covered.
            if (map != null && w.getType() == AccessibilityWindowInfo.TYPE_APPLICATION
                    && !maps.currentPackage.equals(pkg) && r.intersect(map)
                    && (long) r.width() * r.height() >= (long) map.width() * map.height() * 0.5F) {
                covered = true;
            }
        }
        DisplayLog.logMapState(System.currentTimeMillis(), wins, homeVisible,
                map == null ? null : DisplayLog.describeRect(map.left, map.top, map.right, map.bottom), covered, covered);
    }
}
