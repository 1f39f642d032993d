/*
 * Downloads and installs a launcher update for the About page. run passes the ChoiceState to
 * downloadUpdate and hands that result to installUpdate. accept expects a Boolean: it clears the
 * page's checking flag, stores a message for the refresh and redraws.
 */
package app.settings;

import app.action.ChoiceState;
import app.action.LauncherUtils;
import app.net.BackgroundTask;
import app.net.ResultCallback;
import app.sysinfo.SystemReport;
import cn.elrerex.launcher.SettingsActivity;

import java.io.IOException;

public final class InstallTask implements BackgroundTask, ResultCallback {
    public final AboutSettingsPage page;
    public final ChoiceState choice;

    public InstallTask(AboutSettingsPage page, ChoiceState choice) {
        this.page = page;
        this.choice = choice;
    }

    @Override
    public void accept(Object value) {
        Boolean completed = (Boolean) value;
        page.checking = false;
        page.pendingMessage = completed ? "已开始安装。桌面会重启一下，等几秒就回来。" : "已把安装包交给系统，按提示装完再回来。";
        page.refreshActivity();
        // A focus check for the chosen update is scheduled only when installation didn't complete.
        if (!completed) SystemReport.scheduleFocusCheck(page.activity, this.choice);
    }

    @Override
    public Object run() throws IOException {
        SettingsActivity activity = page.activity;
        ChoiceState choice = this.choice;
        return LauncherUtils.installUpdate(activity, choice, LauncherUtils.downloadUpdate(activity, choice, null));
    }
}
