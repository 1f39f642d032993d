/*
 * Handles clicks on a setup page; the kind selects one action. The actions are opening a settings
 * link, launching a separate helper app by package name, requesting picture-in-picture and
 * explaining the prompt, fetching a notice in the background, or resetting the stored permission
 * wizard state so the wizard starts over.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.action.MapLaunchHelper;
import app.launcher.TaskCallback;
import app.net.AppExecutors;
import app.shell.ResizeCompat;
import cn.elrerex.launcher.SettingsActivity;

public final class PermWizardClick implements View.OnClickListener {
    public final SetupPage page;
    public final int kind;

    public PermWizardClick(SetupPage setupPage, int i) {
        this.kind = i;
        this.page = setupPage;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SetupPage setupPage = this.page;
        switch (this.kind) {
            case 0:
                setupPage.openSettingsLink("market");
                return;
            case 1:
                // The launch intent is null when that package is not installed, so that case shows
                // a message instead.
                Intent launchIntentForPackage = setupPage.activity.getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api");
                if (launchIntentForPackage != null) {
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK.
                    setupPage.launchIntent(launchIntentForPackage.addFlags(268435456));
                    return;
                } else {
                    setupPage.showMessage("没找到 Shizuku");
                    return;
                }
            case 2:
                setupPage.getClass();
                Context context = ResizeCompat.appContext;
                MapLaunchHelper.requestPictureInPicture();
                setupPage.showMessage("在弹出来的框里点「始终允许」，回到桌面窗口就是真画中画");
                return;
            case 3:
                setupPage.getClass();
                // The view is disabled before the background work starts and is handed to the
                // callback together with the page.
                view.setEnabled(false);
                AppExecutors.runOnDownloadThread(new NoticeTask(setupPage), new NoticeTask(setupPage), new TaskCallback(21, setupPage, view));
                return;
            default:
                SettingsActivity settingsActivity = setupPage.activity;
                // Mode 0 is a private preferences file. The step goes back to 0 and the battery
                // flag to false, and apply() writes them asynchronously.
                settingsActivity.getSharedPreferences("shell", 0).edit().putInt("permWizardStep", 0).putBoolean("permWizardBattery", false).apply();
                setupPage.showMessage("回到桌面后会从头问一遍");
                return;
        }
    }
}
