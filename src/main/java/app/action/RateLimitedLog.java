/*
 * Throttles warning logs by tag. A tag logs at most once per 60 seconds; further calls in that
 * window only raise a counter, and the next allowed line reports how many were dropped. Allowed
 * lines, cut to 200 characters, also go into a queue holding the latest 30. Both collections are
 * guarded by the queue's lock.
 */
package app.action;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;

/**
 * 限流日志：同一个 key 60 秒内只打一条，并保留最近 30 条。
 */
public abstract class RateLimitedLog {

    /* 最近 30 条日志 */
    public static final ArrayDeque recentLogs = new ArrayDeque(30);

    /* key→{最后放行时间戳, 窗口内丢弃次数}；窗口长度 60 秒 */
    public static final HashMap lastLogStats = new HashMap();

    /**
     * 限流记录。
     */
    public static void logRateLimited(String tag, String message) {

        long nowTimestamp = System.currentTimeMillis();
        ArrayDeque recentLogs_q = RateLimitedLog.recentLogs;
        synchronized (recentLogs_q) {
            HashMap stats_hm = RateLimitedLog.lastLogStats;
            long[] stats_arr = (long[]) stats_hm.get(tag);
            // Logs on the first call for a tag, or once 60000 ms have passed since its last
            // allowed line. For example, calls at 0 s, 10 s, 20 s and 61 s log at 0 s and at 61 s,
            // and the second line notes 2 earlier calls.
            if (stats_arr == null || nowTimestamp - stats_arr[0] >= 60000) {

                long burstCount = stats_arr == null ? 0L : stats_arr[1];
                stats_hm.put(tag, new long[] { nowTimestamp, 0L });

                String textLog = String.format(Locale.ROOT, "%tT %s %s%s", (Object) nowTimestamp, (Object) tag, (Object) (message == null ? "" : message), (Object) (burstCount > 0 ? new StringBuilder("（之前 60 秒内还有 ").append(burstCount).append(" 次）").toString() : ""));
                if (textLog.length() > 200)
                    textLog = textLog.substring(0, 200);
                Log.w("NimbusSoft", textLog);

                // The oldest entry is removed first, so the queue never holds more than 30.
                if (recentLogs_q.size() >= 30)
                    recentLogs_q.pollFirst();
                recentLogs_q.addLast(textLog);
            } else
                stats_arr[1] += 1;
        }
    }

    /**
     * 记录异常类。
     */
    public static void logError(String lblName, Throwable e) {
        // Formats the error as SimpleName: message, or the bare class name when the message is
        // null; a null throwable logs an empty message.
        String safe_result = e == null ? "" : new StringBuilder().append(e.getClass().getSimpleName()).append(e.getMessage() == null ? "" : new StringBuilder().append(": ").append(e.getMessage()).toString()).toString();
        logRateLimited(lblName, safe_result);
    }
}
