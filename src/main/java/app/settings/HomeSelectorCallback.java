/*
 * Receives the result of a default-home check for the setup page and re-enables the button that
 * was disabled while waiting. If the app is already the default, it confirms and redraws.
 * Otherwise it resolves the HOME intent, and when that resolves to the "android" package, it
 * starts the intent so the system chooser appears with instructions. If that is not the case, or
 * the launch fails, it opens system settings. Both methods return early once the activity is
 * finishing or destroyed.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import cn.elrerex.launcher.SettingsActivity;

import app.launcher.AppUtils;
import app.action.MapLaunchHelper;
import app.net.ErrorCallback;
import app.net.ResultCallback;

public final class HomeSelectorCallback implements ResultCallback, ErrorCallback {
    public final SetupPage owner; // 所在的设置页
    public final View view; // 等结果期间禁用的按钮

    public HomeSelectorCallback(SetupPage owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void accept(Object in) {
        // The payload must be a non-null Boolean; a null would throw when unboxed in the check
        // below.
        Boolean isDefault = (Boolean) in;
        SettingsRowBuilder self = owner;
        // 页面已关闭就不再动界面
        SettingsActivity act = self.activity;
        if (act.isFinishing() || act.isDestroyed()) {
            return;
        }
        view.setEnabled(true);
        if (isDefault) {
            self.showMessage("已设为默认桌面，按主页键试试");
            self.refreshActivity();
            return;
        }
        // 主页键解析到系统选择器时直接打开它，否则去系统设置
        Intent home = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME");
        ResolveInfo ri = act.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        boolean noChooser = true;
        if (ri != null && ri.activityInfo != null && "android".equals(ri.activityInfo.packageName)) {
            try {
                act.startActivity(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // noChooser turns false only after startActivity returns. A thrown error leaves it
                // true, so control falls through to opening system settings.
                noChooser = false;
            } catch (Throwable t) {
                AppUtils.logWarning("桌面选择器: ", t, "YecaiLaunch");
            }
        }
        if (!noChooser) {
            self.showMessage("选「野菜桌面」，再勾上「默认情况下使用该操作」（有的机器叫「始终」）");
        } else {
            self.showMessage("这台机器不让直接设，去系统设置里选");
            MapLaunchHelper.openSystemSettings(act);
        }
    }

    @Override
    public void onError(String error, Exception t) {
        // 页面已关闭就不再动界面
        Activity act = owner.activity;
        if (act.isFinishing() || act.isDestroyed()) {
            return;
        }
        view.setEnabled(true);
    }

}
