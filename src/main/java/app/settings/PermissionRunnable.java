/*
 * Runs one setup step for the setup page, chosen by kind. The steps open permission or system
 * settings screens, ask for the default-home role, request runtime permissions, open a download
 * web page, or refresh the permissions page. Several steps go through the page's launchIntent.
 * Role and runtime permission requests go straight to the activity, so their outcomes arrive in
 * the activity's result callbacks under the request codes given here, some of which are shared.
 */
package app.settings;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.action.MapLaunchHelper;
import app.action.RateLimitedLog;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.system.LyricNotificationListener;

public final class PermissionRunnable implements Runnable {
    public final SetupPage page;
    public final int kind;

    public PermissionRunnable(SetupPage setupPage, int i) {
        this.kind = i;
        this.page = setupPage;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SettingsActivity settingsActivity;
        SettingsActivity settingsActivity2;
        switch (this.kind) {
            case 0:
                settingsActivity = this.page.activity;
                try {
                    // If this permission intent cannot be started, any throwable falls back to the
                    // app's details screen.
                    settingsActivity.startActivity(MapLaunchHelper.amapPermissionIntent(settingsActivity));
                    return;
                } catch (Throwable th) {
                    MapLaunchHelper.openAppDetails(settingsActivity, settingsActivity.getPackageName());
                    return;
                }
            case 1:
                SetupPage setupPage = this.page;
                setupPage.getClass();
                // A vendor-specific action is tried first, with this app's package name and label
                // as extras. When no activity resolves it, the battery optimization intent is
                // launched instead.
                Intent intent = new Intent("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY");
                settingsActivity2 = setupPage.activity;
                intent.putExtra("package_name", settingsActivity2.getPackageName());
                PackageManager packageManager = settingsActivity2.getPackageManager();
                intent.putExtra("package_label", settingsActivity2.getApplicationInfo().loadLabel(packageManager));
                if (intent.resolveActivity(settingsActivity2.getPackageManager()) == null) {
                    intent = MapLaunchHelper.batteryOptimizationIntent(settingsActivity2);
                }
                setupPage.launchIntent(intent);
                return;
            case 2:
                settingsActivity = this.page.activity;
                // The role API needs API 29. Below that, and also when the role is unavailable,
                // already held, or the query throws, control falls through to the general system
                // settings.
                if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        RoleManager roleManager = (RoleManager) settingsActivity.getSystemService(RoleManager.class);
                        if (roleManager != null && SystemCompat.isHomeRoleAvailable(roleManager) && !SystemCompat.isHomeRoleHeld(roleManager)) {
                            // Started for a result with request code 1718, so the activity learns
                            // the outcome.
                            settingsActivity.startActivityForResult(SystemCompat.createHomeRoleIntent(roleManager), 1718);
                            return;
                        }
                    } catch (Throwable th2) {
                        RateLimitedLog.logError("PermsPage#1", th2);
                    }
                }
                MapLaunchHelper.openSystemSettings(settingsActivity);
                return;
            case 3:
                SetupPage setupPage3 = this.page;
                setupPage3.getClass();
                // The package: URI opens the overlay screen for this app rather than the full app
                // list.
                setupPage3.launchIntent(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + setupPage3.activity.getPackageName())));
                return;
            case 4:
                MapLaunchHelper.openUrl(this.page.activity, "https://app.example/#download");
                return;
            case 5:
                SetupPage setupPage4 = this.page;
                setupPage4.launchIntent(LyricNotificationListener.createSettingsIntent(setupPage4.activity));
                return;
            case 6:
                SettingsRowBuilder settingsRowBuilder = this.page;
                settingsRowBuilder.getClass();
                String[] strArr = new String[1];
                // API 33 split storage into media permissions, so audio access is READ_MEDIA_AUDIO
                // from API 33 and READ_EXTERNAL_STORAGE before that.
                strArr[0] = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE";
                settingsRowBuilder.activity.requestPermissions(strArr, 1716);
                return;
            case 7:
                // Fine and coarse location are asked for together, under the same request code
                // 1716 as the storage request.
                this.page.activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1716);
                return;
            case 8:
                this.page.activity.requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, 1717);
                return;
            case 9:
                this.page.activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 32);
                return;
            case 10:
                SetupPage setupPage5 = this.page;
                setupPage5.getClass();
                setupPage5.launchIntent(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + setupPage5.activity.getPackageName())));
                return;
            case 11:
                SettingsRowBuilder settingsRowBuilder2 = this.page;
                Activity activity = settingsRowBuilder2.activity;
                // Refreshes only while the activity is still alive and showing the page titled
                // "perms", so a late run after leaving that page or closing the activity does
                // nothing.
                if (!activity.isFinishing() && !activity.isDestroyed() && "perms".equals(((SettingsActivity) settingsRowBuilder2.host).currentTitle)) {
                    settingsRowBuilder2.refreshActivity();
                    return;
                }
                return;
            case 12:
                SetupPage setupPage6 = this.page;
                setupPage6.launchIntent(MapLaunchHelper.batteryOptimizationIntent(setupPage6.activity));
                return;
            case 13:
                SetupPage setupPage7 = this.page;
                setupPage7.getClass();
                setupPage7.launchIntent(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                return;
            // Covers kind 14 and above: the write-settings screen for this package.
            default:
                SetupPage setupPage8 = this.page;
                setupPage8.getClass();
                setupPage8.launchIntent(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:" + setupPage8.activity.getPackageName())));
                return;
        }
    }
}
