/*
 * Keeps the last eight timestamped lines. log stamps a line with the current time as MM-dd
 * HH:mm:ss; dump returns a heading plus the lines, indented, oldest first, or an empty string when
 * there are none. None of it is synchronized.
 */
package app.engine;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/** 桌面被别的窗口盖住的记录，保留最近 8 条。 */
public abstract class DesktopLog {
    public static final ArrayDeque logEntries = new ArrayDeque();
    public static long lastEventAt;

    public static void append(String msg) {
        ArrayDeque q = logEntries;
        // Example: a ninth append drops the oldest line, leaving eight.
        q.addLast(msg);
        while (q.size() > 8) q.removeFirst();
    }

    public static void log(String msg) {
        append(formatTime(System.currentTimeMillis()) + " " + msg);
    }

    public static String dump() {
        ArrayDeque q = logEntries;
        if (q.isEmpty()) return "";
        StringBuilder r = new StringBuilder("最近桌面被别的窗口盖住（悬浮地图跟着收起）：\n");
        for (Object entry : q) {
            r.append("  ");
            r.append((String) entry);
            r.append('\n');
        }
        return r.toString();
    }

    public static String formatTime(long ms) {
        return new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(ms));
    }
}
