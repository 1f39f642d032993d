/*
 * Runs the click action chosen by the number given at construction. Action 0 opens
 * LyricStyleSection with the "garden" theme, and 1 and 2 ask the hosting Activity for fine and
 * coarse location. Action 4 starts SettingsActivity on its "window" category, and 3, 5 and any
 * other value open a download link through MapLaunchHelper. Each instance is bound to one context
 * and one action, so one class serves several buttons.
 */
package launcher.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.elrerex.launcher.SettingsActivity;

import app.settings.LyricStyleSection;

import app.action.RateLimitedLog;

import app.action.MapLaunchHelper;

import app.ui.UiStyle;

/**
 * 按 action 序号分派点击：打开页面、申请定位权限、打开设置或下载链接。
 */
public final class ActionClickListener4 implements android.view.View.OnClickListener {
    public final int action;
    public final Context context;

    public ActionClickListener4(int action, Context context) {
        this.action = action;
        this.context = context;
    }

    public final void onClick(android.view.View anchor) {
        switch (action) {
            case 0:
                LyricStyleSection.openWithTheme(context, "garden");
                return;
            case 1:
                // Permissions can only be requested from an Activity, so when UiStyle.getActivity
                // returns null the click does nothing. The result comes back to that Activity's
                // permission callback under request code 1715.
                Activity activity = UiStyle.getActivity(context);
                if (activity != null) activity.requestPermissions(
                        new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                        1715);
                return;
            case 2:
                Activity activity2 = UiStyle.getActivity(context);
                if (activity2 != null) activity2.requestPermissions(
                        new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                        1715);
                return;
            case 3:
                MapLaunchHelper.openUrl(context, "https://share.example/s/download");
                return;
            case 4:
                Context context3 = context;
                // Any Throwable from the launch is logged under the FloatMapHost#1 tag instead of
                // escaping the click handler.
                try {
                    context3.startActivity(new Intent(context3, SettingsActivity.class)
                            .putExtra("category", "window"));
                } catch (Throwable launchThrowable) {
                    RateLimitedLog.logError("FloatMapHost#1", launchThrowable);
                }
                return;
            case 5:
                MapLaunchHelper.openUrl(context, "https://launcher.example/#download");
                return;
            // Unknown action numbers open the same link as action 3.
            default:
                MapLaunchHelper.openUrl(context, "https://share.example/s/download");
                return;
        }
    }
}
