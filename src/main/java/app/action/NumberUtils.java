/*
 * Holds an app-wide service reference and a main-looper Handler, plus a lenient int conversion.
 */
package app.action;

import android.os.Handler;
import android.os.Looper;

import app.launcher.HomeActionTask;

public abstract class NumberUtils {

    public static HomeActionTask sharedService;

    /**
     * Numbers are truncated with intValue and other values are trimmed and parsed, so " 42 " gives
     * 42 while "4.2" or null gives -1, the same as a genuine -1.
     */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return -1;
    }

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
