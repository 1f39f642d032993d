/*
 * Acts as both a background task and its own result callback. run returns the same fixed notice
 * string every time, and accept shows it on the setup page and refreshes that page. run only uses
 * the application context and leaves all UI work to accept.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;

import app.action.MapLaunchHelper;
import app.net.BackgroundTask;
import app.net.ResultCallback;
import cn.elrerex.launcher.system.LyricNotificationListener;

/**
 * 设置页后台任务：返回提示文字，完成后显示并刷新设置页。
 */
public final class NoticeTask implements BackgroundTask, ResultCallback {
    public final SetupPage owner;

    public NoticeTask(SetupPage owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object result) {
        String msg = (String) result;
        SetupPage act = owner;

        Activity activity = act.activity;
        // The message is dropped if the activity is finishing or destroyed, so no UI call reaches
        // a dead activity.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // Trims the text and replaces each newline with a full-width comma, so it shows on one
            // line.
            act.showMessage(msg.trim().replace('\n', '，'));
            act.refreshActivity();
        }
    }

    @Override
    public Object run() {
        Context context = owner.activity.getApplicationContext();
        if (!MapLaunchHelper.isSystemUid()) {
            LyricNotificationListener.componentName(context).flattenToString();
        }
        return "公签版不需要";
    }
}
