/*
 * Runs a resumable permission setup wizard on the home screen, and also a shortcut to the settings
 * permission page. Step 0 reads the saved position from the shell preferences and walks the steps
 * in order. A step that needs the user starts an intent, requests permissions or shows a prompt,
 * then returns. A step that is already satisfied falls through to the next one. After the last
 * step the saved position becomes -1, the floating map releases any text it held, and anything
 * still missing is listed.
 */
package app.launcher;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.action.MapLaunchHelper;
import app.action.RateLimitedLog;
import app.engine.FloatMapManager;
import app.net.AppExecutors;
import app.net.ContextTask;
import app.settings.SettingsCallback;
import app.settings.SystemCompat;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.qcom.R;
import cn.elrerex.launcher.system.LyricNotificationListener;
import launcher.ui.ActionItem;

import java.util.ArrayList;
import java.util.Arrays;

public final class PermissionWizard implements Runnable {
    /**
     * Shared wizard state. Its ctx must be a HomeActivity and its onChange must be a HomeActions,
     * because both are cast without checks.
     */
    public final app.desktop.PermissionWizard context;
    /**
     * 0 runs the wizard. Any other value opens the settings permission page.
     */
    public final int step;

    public PermissionWizard(app.desktop.PermissionWizard permissionWizard, int step) {
        this.step = step;
        this.context = permissionWizard;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.step) {
            case 0:
                {
                    app.desktop.PermissionWizard wizard = this.context;
                    HomeActivity home = ((HomeActions) wizard.onChange).activity;
                    // The wizard advances only when the home activity is alive, not in edit mode
                    // and has its menu sheet closed. Otherwise nothing runs and the floating map's
                    // deferring flag is not touched.
                    if (!home.destroyed && !home.inEditMode && !home.menuSheet.isOpen()) {
                        HomeActivity activity = (HomeActivity) wizard.ctx;
                        // A missing preference starts the wizard at step 0, and -1 marks it as
                        // finished.
                        int next = activity.getSharedPreferences("shell", 0).getInt("permWizardStep", 0);
                        // A finished wizard reopens at the battery step only when
                        // needsBatteryPermission is true. Otherwise next stays negative and the
                        // loop is skipped.
                        if (next < 0 && wizard.needsBatteryPermission()) {
                            next = 6;
                        }
                        if (next >= 0) {
                            SharedPreferences prefs = activity.getSharedPreferences("shell", 0);
                            boolean systemBuild = MapLaunchHelper.isSystemUid();
                            // Holds back floating map output while the wizard may show screens.
                            // The finishing paths clear the hold, but the returns that wait on the
                            // user leave it set here.
                            FloatMapManager.getInstance(activity).deferring = true;
                            // Each step stores the following one first, so leaving for a settings page resumes after it.
                            while (true) {
                                // A case that ends with break reaches the increment at the bottom
                                // of the loop, so a satisfied step runs straight into the next.
                                // Only a return leaves the loop.
                                switch (next) {
                                    case 0:
                                        {
                                            prefs.edit().putInt("permWizardStep", 1).apply();
                                            // All missing runtime permissions are requested
                                            // together, with request code 1719. Because step 1 was
                                            // saved first, the next run continues from there.
                                            String[] missing = MapLaunchHelper.requiredPermissions(activity);
                                            if (missing.length > 0) {
                                                home.showToast(app.desktop.PermissionWizard.stepLabel(0)
                                                        + "\u5148\u7ed9\u91ce\u83dc\u51e0\u4e2a\u57fa\u672c\u6743\u9650");
                                                activity.requestPermissions(missing, 1719);
                                                return;
                                            }
                                            break;
                                        }
                                    case 1:
                                        prefs.edit().putInt("permWizardStep", 2).apply();
                                        // On a system-uid build, notification access is granted
                                        // directly instead of sending the user to settings.
                                        if (systemBuild) {
                                            LyricNotificationListener.grantAccess(activity);
                                            break;
                                        }
                                        // The wizard returns only when access is missing and
                                        // tryStart returns true. Otherwise it continues to the
                                        // overlay step.
                                        if (!LyricNotificationListener.isEnabled(activity) && wizard.tryStart(1,
                                                "\u8bf7\u5141\u8bb8\u300c\u91ce\u83dc\u684c\u9762\u300d\u8bfb\u53d6\u901a\u77e5\uff1a\u6b4c\u8bcd\u548c\u5a92\u4f53\u5361\u7247\u8981\u7528\u3002\u5f00\u597d\u6309\u8fd4\u56de",
                                                LyricNotificationListener.createSettingsIntent(activity))) {
                                            return;
                                        }
                                        break;
                                    case 2:
                                        prefs.edit().putInt("permWizardStep", 3).apply();
                                        // The overlay permission follows the same pattern, using
                                        // the system page for this package.
                                        if (!Settings.canDrawOverlays(activity) && wizard.tryStart(2,
                                                "\u8bf7\u5141\u8bb8\u300c\u91ce\u83dc\u684c\u9762\u300d\u663e\u793a\u5728\u5176\u4ed6\u5e94\u7528\u4e0a\u5c42\uff1a\u5c0f\u767d\u70b9\u8981\u7528\u3002\u5f00\u597d\u6309\u8fd4\u56de",
                                                new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                                        Uri.parse("package:" + activity.getPackageName())))) {
                                            return;
                                        }
                                        break;
                                    case 3:
                                        prefs.edit().putInt("permWizardStep", 4).apply();
                                        // Nothing is done when this app is already the home app.
                                        if (!MapLaunchHelper.isLauncherHome(activity)) {
                                            if (systemBuild) {
                                                // System builds hand the home change to a
                                                // ContextTask on the download thread, with
                                                // MultiCallback 13 receiving the result. The wizard
                                                // moves on without waiting for it.
                                                Context applicationContext = activity.getApplicationContext();
                                                AppExecutors.runOnDownloadThread(new ContextTask(5, applicationContext),
                                                        new MultiCallback(13, wizard, null), null);
                                                break;
                                            }
                                            Intent intent;
                                            // The home role exists only from API 29. Below that,
                                            // when the role is unavailable or already held, or
                                            // when querying it throws, intent stays null and the
                                            // step passes silently.
                                            if (Build.VERSION.SDK_INT >= 29) {
                                                try {
                                                    RoleManager roleManager = activity.getSystemService(RoleManager.class);
                                                    if (roleManager != null && SystemCompat.isHomeRoleAvailable(roleManager)
                                                            && !SystemCompat.isHomeRoleHeld(roleManager)) {
                                                        intent = SystemCompat.createHomeRoleIntent(roleManager);
                                                    } else {
                                                        intent = null;
                                                    }
                                                } catch (Throwable e) {
                                                    RateLimitedLog.logError("Perms#1", e);
                                                    intent = null;
                                                }
                                            } else {
                                                intent = null;
                                            }
                                            if (intent != null) {
                                                try {
                                                    activity.startActivityForResult(intent, 1719);
                                                    return;
                                                } catch (Throwable e) {
                                                    // A failed launch is logged, and the wizard
                                                    // continues as if the step were satisfied.
                                                    RateLimitedLog.logError("PermWizard#1", e);
                                                }
                                            }
                                        }
                                        break;
                                    case 4:
                                        // When this device check is true, a prompt is shown and
                                        // the method returns. The arguments follow the pattern of
                                        // steps 5 and 6: the step's own number, then the number
                                        // one higher.
                                        if (MapLaunchHelper.isXiaomi()) {
                                            wizard.showStepPrompt(4, "\u5c0f\u7c73\u8981\u5728\u300c\u81ea\u542f\u52a8\u300d\u91cc\u5141\u8bb8\u91ce\u83dc",
                                                    "\u4e0d\u5141\u8bb8\u7684\u8bdd\u6b4c\u8bcd\u3001\u5a92\u4f53\u5361\u7247\u548c\u5f00\u673a\u81ea\u542f\u90fd\u4f1a\u88ab\u7cfb\u7edf\u62e6\u4e0b\uff1b\u300c\u540e\u53f0\u5f39\u51fa\u754c\u9762\u300d\u4e5f\u4e00\u8d77\u5f00\u3002",
                                                    MapLaunchHelper.amapPermissionIntent(activity), 5, false);
                                            return;
                                        }
                                        // Steps 4 to 6 save the following step only when they are
                                        // skipped. While a prompt is waiting, the saved position
                                        // still names the current step.
                                        prefs.edit().putInt("permWizardStep", 5).apply();
                                        break;
                                    case 5:
                                        // Install permission is checked only on non-system builds.
                                        // A result of 0 triggers the prompt.
                                        if (!systemBuild && MapLaunchHelper.canInstallApps(activity) == 0) {
                                            wizard.showStepPrompt(5, "\u5728\u7ebf\u66f4\u65b0\u548c\u8f66\u673a\u5de5\u5177\u8981\u300c\u5b89\u88c5\u672a\u77e5\u5e94\u7528\u300d",
                                                    "\u5f00\u4e86\u4e4b\u540e\u66f4\u65b0\u53ea\u8981\u5728\u7cfb\u7edf\u7684\u5b89\u88c5\u6846\u70b9\u4e00\u4e0b\u3002",
                                                    MapLaunchHelper.unknownSourcesIntent(activity), 6, false);
                                            return;
                                        }
                                        prefs.edit().putInt("permWizardStep", 6).apply();
                                        break;
                                    case 6:
                                        // System builds skip the battery step entirely.
                                        if (!systemBuild && !MapLaunchHelper.isIgnoringBatteryOptimization(activity)) {
                                            Intent intent = MapLaunchHelper.batteryOptimizationIntent(activity);
                                            // The end of the message depends on the intent. The
                                            // direct ignore-optimizations request gets one hint,
                                            // and any other settings page gets the other.
                                            wizard.showStepPrompt(6, "\u628a\u91ce\u83dc\u7684\u7535\u6c60\u8bbe\u6210\u300c\u65e0\u9650\u5236\u300d",
                                                    "\u4e0d\u7136\u7cfb\u7edf\u7701\u7535\u65f6\u53ef\u80fd\u628a\u91ce\u83dc\u505c\u5728\u540e\u53f0\uff0c\u6b4c\u8bcd\u3001\u5c0f\u767d\u70b9\u3001\u60ac\u6d6e\u5730\u56fe\u4f1a\u65ad\u3002"
                                                            .concat("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"
                                                                    .equals(intent.getAction())
                                                                    ? "\u4e0b\u4e00\u6b65\u70b9\u300c\u5141\u8bb8\u300d\u3002"
                                                                    : "\u5728\u6253\u5f00\u7684\u9875\u9762\u91cc\u627e\u5230\u300c\u91ce\u83dc\u684c\u9762\u300d\uff0c\u9009\u300c\u4e0d\u4f18\u5316\u300d\u6216\u300c\u65e0\u9650\u5236\u300d\u3002"),
                                                    intent, 7, true);
                                            return;
                                        }
                                        prefs.edit().putInt("permWizardStep", 7).apply();
                                        break;
                                    // Any position of 7 or more finishes the wizard. The saved
                                    // step becomes -1 and permWizardBattery is set to true in the
                                    // same edit.
                                    default:
                                        {
                                            prefs.edit().putInt("permWizardStep", -1)
                                                    .putBoolean("permWizardBattery", true).apply();
                                            FloatMapManager manager = FloatMapManager.getInstance(activity);
                                            // Releases the hold: pending text is taken off the
                                            // manager, remembered, and presented unless the
                                            // manager is muted.
                                            manager.deferring = false;
                                            String pending = manager.pendingText;
                                            if (pending != null) {
                                                manager.pendingText = null;
                                                manager.remember(pending);
                                                if (!manager.muted) {
                                                    if (manager.deferring) {
                                                        manager.pendingText = pending;
                                                    } else {
                                                        manager.present(pending);
                                                    }
                                                }
                                            }
                                            // Every permission is checked again, with the same
                                            // system-build exceptions as the steps, because
                                            // skipped or failed steps can leave some of them off.
                                            boolean system = MapLaunchHelper.isSystemUid();
                                            ArrayList<String> list = new ArrayList<>();
                                            if (MapLaunchHelper.requiredPermissions(activity).length > 0) {
                                                list.add("\u57fa\u672c\u6743\u9650");
                                            }
                                            if (!LyricNotificationListener.isEnabled(activity)) {
                                                list.add("\u901a\u77e5\u4f7f\u7528\u6743");
                                            }
                                            if (!Settings.canDrawOverlays(activity)) {
                                                list.add("\u663e\u793a\u5728\u5176\u4ed6\u5e94\u7528\u4e0a\u5c42");
                                            }
                                            if (!MapLaunchHelper.isLauncherHome(activity)) {
                                                list.add("\u9ed8\u8ba4\u684c\u9762");
                                            }
                                            if (!system && MapLaunchHelper.canInstallApps(activity) == 0) {
                                                list.add("\u5b89\u88c5\u672a\u77e5\u5e94\u7528");
                                            }
                                            if (!system && !MapLaunchHelper.isIgnoringBatteryOptimization(activity)) {
                                                list.add("\u7535\u6c60\u65e0\u9650\u5236");
                                            }
                                            // When nothing is missing, only a toast is shown.
                                            if (list.isEmpty()) {
                                                home.showToast("\u6743\u9650\u90fd\u5f00\u597d\u4e86");
                                                return;
                                            }
                                            // Otherwise the sheet shows the count and the joined
                                            // names. It offers one action that reruns this class
                                            // with step 1, which opens the settings permission
                                            // page, and one that runs DispatchTask 11.
                                            home.menuSheet.addActions("\u5411\u5bfc\u8d70\u5b8c\u4e86\uff0c\u8fd8\u6709 " + list.size()
                                                            + " \u9879\u6ca1\u5f00",
                                                    String.join("\u3001", list)
                                                            + "\u3002\u4e0d\u5f00\u4e5f\u80fd\u7528\uff0c\u53ea\u662f\u5bf9\u5e94\u7684\u529f\u80fd\u7f3a\u4e00\u5757\uff1b\u968f\u65f6\u53ef\u4ee5\u5230\u300c\u7cfb\u7edf\u4e0e\u5de5\u5177 \u2192 \u6743\u9650\u300d\u8865\u4e0a\u3002",
                                                    Arrays.asList(new ActionItem[]{new ActionItem(R.drawable.ic_tune, new PermissionWizard(wizard, 1),
                                                            "\u53bb\u6743\u9650\u9875", false),
                                                            new ActionItem(R.drawable.ic_info, new DispatchTask(11), "\u5148\u8fd9\u6837", false)}));
                                            return;
                                        }
                                }
                                // Reached only through break, and moves on to the next step.
                                next++;
                            }
                        }
                        // When the loop is skipped because the wizard is finished, any text the
                        // floating map holds is still released, in the same way as after the last
                        // step.
                        FloatMapManager manager = FloatMapManager.getInstance(activity);
                        manager.deferring = false;
                        String pending = manager.pendingText;
                        if (pending != null) {
                            manager.pendingText = null;
                            manager.remember(pending);
                            if (!manager.muted) {
                                if (manager.deferring) {
                                    manager.pendingText = pending;
                                } else {
                                    manager.present(pending);
                                }
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    // Opens SettingsActivity on its perms category. A failure to start it is only
                    // logged.
                    Activity activity = (HomeActivity) this.context.ctx;
                    try {
                        activity.startActivity(new Intent(activity, SettingsActivity.class).putExtra("category", "perms"));
                    } catch (Throwable e) {
                        RateLimitedLog.logError("PermWizard#2", e);
                    }
                    return;
                }
        }
    }
}
