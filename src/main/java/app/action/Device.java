package app.action;

import android.app.KeyguardManager;
import android.content.Context;

import cn.elrerex.launcher.YecaiApp;

/** The head unit's state that the desktop's timed notices check before they show. */
public final class Device {
    /** The keyguard is up, so nothing pops up on the desktop. */
    public static boolean isLocked() {
        // A missing keyguard service reads as unlocked.
        KeyguardManager km = (KeyguardManager) YecaiApp.instance.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    /** Android as it ships, with no vendor system (such as ZTE's MyOS) over it. */
    public static boolean isStockSystem() {
        return !MapLaunchHelper.isZteMyos();
    }
}
