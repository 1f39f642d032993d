/*
 * Forwards the permission wizard's three questions: the system UID check goes to FytBoard, and the
 * Xiaomi and battery-optimization checks go to MapLaunchHelper.
 */
package app.action;

import android.app.Activity;

/** 权限向导要问的几件事，都由 MapLaunchHelper 回答。 */
public abstract class PermissionUtils {
    public static boolean isSystemUid() {
        return FytBoard.isSystemUid();
    }

    public static boolean isXiaomi() {
        return MapLaunchHelper.isXiaomi();
    }

    public static boolean isIgnoringBatteryOptimization(Activity activity) {
        return MapLaunchHelper.isIgnoringBatteryOptimization(activity);
    }
}
