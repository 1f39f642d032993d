package app.launcher;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.action.CacheEntry;
import app.action.LinkEntry;
import app.action.MapLaunchHelper;
import app.action.ToolInfo;
import app.action.ToolRegistry;
import app.net.AppExecutors;
import app.settings.AppTask;
import app.settings.InstallCallback;
import app.settings.ToolsSettingsPage;

/**
 * "下载" on a tool row: with an installer this app may use, the APK is downloaded into the
 * cache (progress in the tool's CacheEntry); otherwise the download link goes to the browser.
 */
public final class ClickHandler implements View.OnClickListener {
    public final ToolsSettingsPage page;
    public final ToolInfo tool;
    public final LinkEntry link;
    public final boolean silentApk;

    public ClickHandler(ToolsSettingsPage page, ToolInfo tool, LinkEntry link, boolean silentApk) {
        this.page = page;
        this.tool = tool;
        this.link = link;
        this.silentApk = silentApk;
    }

    @Override
    public void onClick(View view) {
        // silentApk skips the permission check; only a result of 1 counts as allowed, any other
        // value goes to the browser.
        if (!silentApk && MapLaunchHelper.canInstallApps(page.activity) != 1) {
            try {
                page.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.apkUrl)));
                page.showMessage("已交给浏览器下载，按系统提示安装");
            } catch (RuntimeException e) {
                page.showMessage("本机没有能打开下载地址的应用");
            }
            return;
        }
        CacheEntry state = ToolRegistry.getState(tool.packageName);
        // size >= 0 marks a running download; a second tap while it runs does nothing.
        if (state.size >= 0) return;
        // Claiming the entry before the refresh makes the row show the download as started, and a
        // second tap returns above.
        state.size = 0;
        state.name = null;
        page.refreshActivity();
        AppExecutors.runOnDownloadThread(new AppTask(page, tool, link, state, page.eventBus.readSecret("token")),
                new MultiTask(page, state, link, 13), new InstallCallback(page, state, 0));
    }
}
