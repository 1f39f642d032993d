/*
 * Static diagnostic state made of three logs: windows seen by accessibility (entries, via
 * logMapState), screen changes (displayLog, via logDisplay), and the last line where another
 * window covered the map slot (mapSummary). logMapState and dump are synchronized on the class,
 * and AccessibilityHelper and DisplayWatcher take the same class lock when they change eventCount
 * and displays. dump turns all of it into the text shown on the settings page.
 */
package app.engine;

import android.util.DisplayMetrics;
import android.view.Display;

import app.action.MapLaunchHelper;
import app.launcher.AppUtils;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.system.KeyMapService;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/** 诊断日志：无障碍看到的窗口、地图位遮挡判定与屏幕接上 / 断开 / 变化，各保留最近 8 条。 */
public abstract class DisplayLog {
    /**
     * Screen add, change and remove lines, at most eight, oldest dropped first.
     */
    public static final ArrayDeque displayLog = new ArrayDeque();

    /**
     * Window summary lines from logMapState, at most eight; a line equal to the previous summary
     * is not added.
     */
    public static final ArrayDeque entries = new ArrayDeque();
    /**
     * Raised by AccessibilityHelper.refreshWindows under the class lock and printed by dump.
     */
    public static int eventCount;
    // displayId → "名称 宽×高 状态 转角"
    public static final HashMap displays = new HashMap();
    /**
     * dump prints this start time only when it is above 0.
     */
    public static long connectedSince;
    public static boolean connected;
    /** 屏幕监听已经挂上 */
    public static boolean listening;
    /**
     * Last logged line, timestamp included, taken while the home screen was visible and singlePane
     * was true.
     */
    public static String mapSummary;
    /**
     * Summary text without timestamp, used only to skip repeated lines.
     */
    public static String lastSummary;

    /** 屏事件记一笔 */
    public static void logDisplay(String msg) {
        ArrayDeque q = displayLog;
        q.addLast(formatTime(System.currentTimeMillis()) + " " + msg);
        while (q.size() > 8) q.removeFirst();
    }

    /** 屏描述：名称 + 实际分辨率 + 状态 + 转角 */
    public static String describe(Display display) {
        // A null display gives fixed text instead of failing.
        if (display == null) return "看不到详情";
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full physical size, not the size left over by system bars.
        display.getRealMetrics(metrics);
        StringBuilder sb = new StringBuilder()
                .append(display.getName()).append(" ")
                .append(metrics.widthPixels).append("×").append(metrics.heightPixels).append(" ");
        int state = display.getState();
        switch (state) {
            case Display.STATE_OFF: sb.append("灭"); break;
            case Display.STATE_ON: sb.append("亮"); break;
            case Display.STATE_DOZE: case Display.STATE_DOZE_SUSPEND: sb.append("待机"); break;
            // Any other state is shown by its number.
            default: sb.append(AppUtils.concat("状态", state));
        }
        // getRotation returns 0 to 3, so ROTATION_270 (3) prints 270°.
        sb.append(" 转").append(display.getRotation() * 90).append("°");
        return sb.toString();
    }

    /** 是否本应用自己创建的屏（名称以 Yecai- / yecai- 开头） */
    public static boolean isIgnored(Display display) {
        String name = display != null ? display.getName() : null;
        // Case-sensitive, so only these two spellings of the prefix match.
        return name != null && (name.startsWith("Yecai-") || name.startsWith("yecai-"));
    }

    /** 记一行窗口日志（与上次相同则不记）；桌面在前台且 singlePane 时同时记为最近一次压到地图位 */
    public static synchronized void logMapState(long now, ArrayList wins, boolean homeVisible, String map, boolean mapCovered, boolean singlePane) {
        // While the home screen is not in front, a fixed text replaces the window list.
        String sum = homeVisible ? describeMapResult(wins, map, mapCovered) : "桌面不在前台（开着别的界面）";
        // Compared before the timestamp is added, so a state that repeats does not fill the log.
        if (sum.equals(lastSummary)) return;
        lastSummary = sum;
        String line = formatTime(now) + " " + sum;
        entries.addLast(line);
        while (entries.size() > 8) entries.removeFirst();
        // Updated only in this case, so it keeps the last match even after later lines push it out
        // of entries.
        if (homeVisible && singlePane) mapSummary = line;
    }

    /** 左,上 宽×高 */
    public static String describeRect(int L, int T, int R, int B) {
        // Example: (10, 20, 110, 70) gives "10,20 100×50".
        return L + "," + T + " " + (R - L) + "×" + (B - T);
    }

    /** 设置页里的诊断文本 */
    public static synchronized String dump(SettingsActivity activity) {
        // Same check as the guard in AccessibilityHelper.refreshWindows; when it fails, the whole
        // section is an empty string.
        if (!MapLaunchHelper.isNotSystemUid()) return "";
        StringBuilder r = new StringBuilder("避让倒车影像（无障碍）：");
        boolean connectedNow = KeyMapService.isConnected();
        if (connectedNow) {
            r.append("已连上");
            // With connectedSince at 0 only the opening bracket is written, and the event count
            // follows.
            r.append(connectedSince > 0 ? "（" + formatTime(connectedSince) + " 起，" : "（");
            r.append("收到窗口变化通知 ");
            r.append(eventCount);
            r.append(" 次）\n");
        } else {
            // Tells a service that is enabled in settings but not bound apart from one that is
            // turned off.
            r.append(KeyMapService.isServiceEnabled(activity) ? "系统里开着但没连上\n" : "没开\n");
        }
        ArrayDeque log = entries;
        if (!log.isEmpty()) {
            r.append("  无障碍看到的窗口（新的在后；从最上层到桌面为止，不记应用名）：\n");
            for (Object entry : log) {
                r.append("  ");
                r.append((String) entry);
                r.append('\n');
            }
        }
        // The note that nothing covered the map slot is shown only while the service is connected.
        if (mapSummary != null) {
            r.append("  最近一次有别的窗口压到地图位：");
            r.append(mapSummary);
            r.append('\n');
        } else if (connectedNow) {
            r.append("  连上以后没见过别的窗口压到地图位\n");
        }
        ArrayDeque q = displayLog;
        if (!q.isEmpty()) {
            r.append("屏幕接上 / 断开 / 变化（新的在后）：\n");
            for (Object entry : q) {
                r.append("  ");
                r.append((String) entry);
                r.append('\n');
            }
        }
        return r.toString();
    }

    /** 地图位 + 最多 5 个窗口 + 判定结果 */
    public static String describeMapResult(ArrayList wins, String map, boolean covered) {
        StringBuilder sb = new StringBuilder();
        sb.append(map != null ? "地图位 ".concat(map) : "地图位没放");
        sb.append("：");
        // Example: 7 windows print the first 5 joined by " | ", then a note for the other 2.
        int min = Math.min(wins.size(), 5);
        for (int i = 0; i < min; i++) {
            if (i > 0) {
                sb.append(" | ");
            }
            sb.append((String) wins.get(i));
        }
        if (wins.size() > min) {
            sb.append(" | …还有 ");
            sb.append(wins.size() - min);
            sb.append(" 个");
        }
        return sb.append(covered ? " → 判成盖住，收地图" : " → 没盖住").toString();
    }

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
     * threads.
     */
    public static String formatTime(long ms) {
        return new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(ms));
    }
}
