/*
 * Static one-line wrappers around platform services. They read the latest process exit record for
 * a package, attach NMEA and GNSS status listeners that run on a given executor, and set system
 * bar behavior and appearance on a window insets controller.
 */
package app.launcher;

import android.app.ActivityManager;
import android.location.LocationManager;
import android.view.WindowInsetsController;

import app.action.NmeaGgaListener;
import app.action.SatelliteStatusCallback;
import java.util.List;
import launcher.ui.HandlerExecutor;

public abstract class SystemServiceHelper {

    public static List getHistoricalExitReasons(ActivityManager am, String pkg) {
        // Pid 0 matches any process of the package, and a limit of 1 keeps only the most recent
        // record.
        return am.getHistoricalProcessExitReasons(pkg, 0, 1);
    }

    public static void addNmeaListenerCompat(LocationManager lm, HandlerExecutor executor, NmeaGgaListener listener) {
        lm.addNmeaListener(executor, listener);
    }

    public static void registerGnssCallback(LocationManager lm, HandlerExecutor executor, SatelliteStatusCallback callback) {
        lm.registerGnssStatusCallback(executor, callback);
    }

    public static void setSwipeBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static void setSystemBarsAppearance(WindowInsetsController controller, int appearance) {
        // The mask limits the change to the light status bar flag, so passing that flag gives dark
        // status bar icons and 0 clears it.
        controller.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
