package cn.elrerex.launcher.system;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import cn.elrerex.launcher.YecaiApp;

/**
 * Notification access: passes posted notifications to the media hub, which reads song titles and
 * lyrics from them. Access state is 0 not granted, 1 granted but not connected, 2 connected.
 */
public final class LyricNotificationListener extends NotificationListenerService {
    /**
     * Set only by this service's connect and disconnect callbacks. Volatile because
     * connectionState reads it without a lock.
     */
    public static volatile boolean connected;

    @Override
    public void onListenerConnected() {
        connected = true;
        YecaiApp app = YecaiApp.instance;
        if (app == null || app.bridge == null) return;
        try {
            // Notifications posted before the connection are replayed, so the hub sees the current
            // media at once.
            for (StatusBarNotification sbn : getActiveNotifications()) {
                app.bridge.onNotificationPosted(sbn.getPackageName(), sbn.getNotification());
            }
        } catch (Throwable t) {
            Log.w("YecaiLyric", "读不到现有通知: " + t);
        }
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;
        // Asks the system to connect again. connectionState reports 1 until it does.
        requestRebind(componentName(this));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        YecaiApp app = YecaiApp.instance;
        if (app != null && app.bridge != null) app.bridge.onNotificationPosted(sbn.getPackageName(), sbn.getNotification());
    }

    public static ComponentName componentName(Context context) {
        return new ComponentName(context, LyricNotificationListener.class);
    }

    public static boolean isEnabled(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        return nm != null && nm.isNotificationListenerAccessGranted(componentName(context));
    }

    public static int connectionState(Context context) {
        // Access is checked first, so a stale connected flag still gives 0 once access is revoked.
        return !isEnabled(context) ? 0 : connected ? 2 : 1;
    }

    /** The system page for this listener's access switch. */
    public static Intent createSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, componentName(context).flattenToString());
    }

    /** Grants access directly; only a system build is allowed to. */
    public static boolean grantAccess(Context context) {
        try {
            // Without the system permission this throws; a null manager also lands in the catch.
            context.getSystemService(NotificationManager.class).setNotificationListenerAccessGranted(componentName(context), true);
            return true;
        } catch (Throwable t) {
            Log.w("YecaiLyric", "通知使用权给不上: " + t);
            return false;
        }
    }

    public static void ensureEnabled(YecaiApp app) {
        // The grant is tried only when access is missing, and its result is ignored.
        if (!isEnabled(app)) grantAccess(app);
    }
}
