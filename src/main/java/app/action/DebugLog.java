/*
 * Keeps the last 16 timestamped lines in memory and drops the oldest on overflow; writers lock on
 * the buffer, and an ArrayDeque is not thread-safe, so readers need the same lock.
 */
package app.action;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/** 关键流程日志：内存里只留最近 16 条。 */
public abstract class DebugLog {
    public static final ArrayDeque<String> logBuffer = new ArrayDeque<>();

    public static void log(String msg) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe and this
        // runs outside the lock.
        String ts = new SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA).format(new Date());
        synchronized (logBuffer) {
            if (logBuffer.size() >= 16) {
                logBuffer.removeFirst();
            }
            logBuffer.addLast(ts + " " + msg);
        }
    }

}
