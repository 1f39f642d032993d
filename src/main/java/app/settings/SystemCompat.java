/*
 * Static wrappers around platform calls from newer API levels. They cover app-op checks for
 * overlay and usage stats, home-role queries and the role request intent, thumbnails for files and
 * content URIs, and starting a foreground service with a type. The caller must check the API level
 * first, as PermissionRunnable does before using the role methods.
 */
package app.settings;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Size;

import cn.elrerex.launcher.voice.WakeService;

import java.io.File;
import java.io.IOException;

public abstract class SystemCompat {
    public static int checkOverlayOp(AppOpsManager appOpsManager, int i, String str) {
        int unsafeCheckOpNoThrow;
        // unsafeCheckOpNoThrow returns an AppOpsManager mode constant instead of throwing. The int
        // is the uid and the string the package name.
        unsafeCheckOpNoThrow = appOpsManager.unsafeCheckOpNoThrow("android:system_alert_window", i, str);
        return unsafeCheckOpNoThrow;
    }

    public static int checkUsageStatsOp(AppOpsManager appOpsManager, int i, String str) {
        int unsafeCheckOpNoThrow;
        unsafeCheckOpNoThrow = appOpsManager.unsafeCheckOpNoThrow("android:get_usage_stats", i, str);
        return unsafeCheckOpNoThrow;
    }

    public static Intent createHomeRoleIntent(RoleManager roleManager) {
        Intent createRequestRoleIntent;
        createRequestRoleIntent = roleManager.createRequestRoleIntent("android.app.role.HOME");
        return createRequestRoleIntent;
    }

    public static Bitmap createVideoThumbnail(File file, Size size) throws IOException {
        // The null argument means no cancellation signal is given.
        return ThumbnailUtils.createVideoThumbnail(file, size, null);
    }

    public static boolean isHomeRoleAvailable(RoleManager roleManager) {
        boolean isRoleAvailable;
        isRoleAvailable = roleManager.isRoleAvailable("android.app.role.HOME");
        return isRoleAvailable;
    }

    public static boolean isHomeRoleHeld(RoleManager roleManager) {
        boolean isRoleHeld;
        isRoleHeld = roleManager.isRoleHeld("android.app.role.HOME");
        return isRoleHeld;
    }

    public static Bitmap loadThumbnail(ContentResolver contentResolver, Uri uri, Size size) throws IOException {
        // As with the video thumbnail, the null argument means no cancellation signal.
        return contentResolver.loadThumbnail(uri, size, null);
    }

    public static void startForegroundService(WakeService wakeService, Notification notification) {
        // Uses a fixed notification id. The last argument, 128, is the microphone foreground
        // service type.
        wakeService.startForeground(32302, notification, 128);
    }
}
