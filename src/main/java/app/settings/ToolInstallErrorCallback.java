/*
 * Records a failed tool install on its page: onError frees the package from the busy set, stores
 * the failure text on the cache entry and redraws only when the market page is current.
 */
package app.settings;

import app.action.CacheEntry;
import app.action.ToolInfo;
import app.net.ErrorCallback;
import cn.elrerex.launcher.SettingsActivity;

public final class ToolInstallErrorCallback implements ErrorCallback {
    public final ToolsSettingsPage page;
    public final CacheEntry entry;
    public final ToolInfo item;

    public ToolInstallErrorCallback(ToolsSettingsPage page, CacheEntry entry, ToolInfo item) {
        this.page = page;
        this.entry = entry;
        this.item = item;
    }

    /**
     * Sets the same fields as the other constructor; only the argument order differs.
     */
    public ToolInstallErrorCallback(ToolsSettingsPage page, ToolInfo item, CacheEntry entry) {
        this.page = page;
        this.item = item;
        this.entry = entry;
    }

    @Override
    public void onError(String message, Exception e) {
        ToolsSettingsPage page = this.page;
        CacheEntry entry = this.entry;
        page.busyPackages.remove(this.item.packageName);
        // entry.name holds the status text, so a message of "timeout" becomes "安装失败：timeout".
        entry.name = "安装失败：" + message;
        if ("market".equals(((SettingsActivity) page.host).currentTitle))
            page.refreshActivity();
    }
}
