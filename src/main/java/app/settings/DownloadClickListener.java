/*
 * Click handler for a tool's cached APK with two actions. Action 0 needs an account token, then
 * installs the cached file on the download thread. Any other action saves the cached file under a
 * cleaned .apk name. Both read and set flags on the tool's CacheEntry from ToolRegistry before the
 * background work starts, and both give AppExecutors.runOnDownloadThread a task plus success and
 * failure callbacks.
 */
package app.settings;

import android.view.View;

import app.action.CacheEntry;
import app.action.LinkEntry;
import app.action.ToolInfo;
import app.action.ToolRegistry;
import app.launcher.MultiTask;
import app.net.AppExecutors;

import java.io.File;

public final class DownloadClickListener implements View.OnClickListener {
    public final int action;
    public final ToolsSettingsPage page;
    public final ToolInfo tool;
    public final LinkEntry link;

    public DownloadClickListener(ToolsSettingsPage page, ToolInfo tool, LinkEntry link, int action) {
        this.action = action;
        this.page = page;
        this.tool = tool;
        this.link = link;
    }

    @Override
    public final void onClick(View view) {
        ToolsSettingsPage this$0 = this.page;
        switch (this.action) {
            case 0:
                // Without a token the account link is opened instead, and no install starts.
                if (!this$0.eventBus.hasToken()) {
                    this$0.openSettingsLink("acct");
                    return;
                }
                ToolInfo toolInfo = this.tool;
                String str = toolInfo.packageName;
                CacheEntry appState = ToolRegistry.getState(str);
                // busyPackages.add returns false for a package already being handled, so a
                // repeated tap starts no second install; with no cached file nothing happens.
                if (appState.file != null && this$0.busyPackages.add(str)) {
                    File file = appState.file;
                    // The name is cleared and installing set before the job is queued, so the
                    // state already shows a running install when the job starts.
                    appState.name = null;
                    appState.installing = true;
                    LinkEntry linkEntry = this.link;
                    AppExecutors.runOnDownloadThread(new MultiTask(this$0, file, linkEntry, 12),
                            new AppTask(this$0, toolInfo, appState, linkEntry, file, 0),
                            new ToolInstallErrorCallback(this$0, toolInfo, appState));
                }
                return;
            default:
                ToolInfo toolInfo2 = this.tool;
                CacheEntry appState2 = ToolRegistry.getState(toolInfo2.packageName);
                // The saving flag blocks a second save while one runs; it is set and the page
                // redrawn before the background copy, so the change shows at once.
                if (!appState2.saving && appState2.file != null) {
                    appState2.saving = true;
                    appState2.name = null;
                    this$0.refreshActivity();
                    File file2 = appState2.file;
                    // Each run of path-illegal characters or whitespace becomes one underscore.
                    // For example, title "My Tool" and version "1.2 beta" give
                    // "My_Tool-1.2_beta.apk".
                    String str2 = (toolInfo2.title + "-" + this.link.versionName).replaceAll("[\\\\/:*?\"<>|\\s]+", "_") + ".apk";
                    AppExecutors.runOnDownloadThread(new MultiTask(this$0, file2, str2, 11),
                            new InstallCallback(this$0, appState2, 0), new InstallCallback(this$0, appState2, 1));
                }
                return;
        }
    }
}
