/*
 * Holds navigation state shared across the process: the latest NaviInfo in a volatile field, read
 * through a 15-second freshness check, plus a shared handler, task pool and listener list. toInt
 * is the lenient converter NaviInfo uses for each bundle value.
 */
package app.action;

import android.os.Handler;
import android.os.Looper;

import app.launcher.DispatchTask;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class NaviCache {
    public static final DispatchTask pool = new DispatchTask(12);
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public static volatile NaviInfo current;

    public static NaviInfo getCurrent() {
        NaviInfo value = current;
        // Stale data reads as absent: a value stamped 16000 ms before now returns null, the same
        // as when nothing was stored.
        return value == null || System.currentTimeMillis() - value.timestamp > 15000L ? null : value;
    }

    public static int toInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value == null) return -1;
        try {
            // Text such as " 12.6 " rounds to 13. Unparseable text yields -1, the same as null, so
            // callers cannot tell missing from invalid.
            return (int) Math.round(Double.parseDouble(String.valueOf(value).trim()));
        } catch (NumberFormatException error) {
            return -1;
        }
    }
}
