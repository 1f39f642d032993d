/*
 * Holds the twelve most recent timestamped navigation messages in a static in-memory deque. dump
 * renders them as an indented block, or returns an empty string when nothing has been logged.
 */
package app.action;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/** 导航链路最近几次的经过，供调试向导导出。 */
public abstract class NavLog {
    public static final ArrayDeque<String> NAV_LOG = new ArrayDeque<>();

    public static void append(String msg) {
        // 带时间，最多留 12 条
        String ts = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        NAV_LOG.addLast(ts + " " + msg);
        while (NAV_LOG.size() > 12) NAV_LOG.removeFirst();
    }
    /** 导出给调试向导看的导航日志。 */
    public static String dump() {
        if (NAV_LOG.isEmpty()) return "";
        StringBuilder sb = new StringBuilder("导航经过（最近几次）：\n");
        for (String line : NAV_LOG) sb.append("  ").append(line).append('\n');
        return sb.toString();
    }

}
