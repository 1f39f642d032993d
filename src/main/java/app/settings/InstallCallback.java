/*
 * Reports on a ToolsSettingsPage how a package save or download ended, by writing into the
 * CacheEntry it was given. Each path updates that entry first. The page is redrawn only while the
 * "market" page is current.
 */
package app.settings;

import app.action.CacheEntry;
import app.action.LyricsRequestException;
import app.launcher.AppUtils;
import app.net.ErrorCallback;
import app.net.ResultCallback;

import cn.elrerex.launcher.SettingsActivity;

/**
 * Callback for downloading an install package and saving it to the Downloads folder.
 * kind 1 reports save failures; other kinds report download failures.
 */
public final class InstallCallback implements ResultCallback, ErrorCallback {

    public final int kind;
    public final ToolsSettingsPage host;
    public final CacheEntry state;

    public InstallCallback(ToolsSettingsPage host, CacheEntry state, int kind) {
        this.kind = kind;
        this.host = host;
        this.state = state;
    }

    @Override
    public void accept(Object obj) {
        // The result is the saved file's path. It is kept as the entry's label and repeated in a
        // dialog telling the user to find the file in the file manager and tap it to install.
        String path = (String) obj;
        ToolsSettingsPage installPage = this.host;
        installPage.getClass();

        CacheEntry state = this.state;
        state.saving = false;
        state.label = path;
        if ("market".equals(((SettingsActivity) installPage.activity).currentTitle)) {
            installPage.refreshActivity();
        }
        installPage.viewBuilder.createDialog().setTitle("已存到「下载」文件夹").setMessage(path + "\n\n打开车机的文件管理，找到这个文件点一下，按系统提示安装。").setPositiveButton("知道了", null).show();
    }

    @Override
    public void onError(String msg, Exception exception) {
        switch (this.kind) {
            case 1: {
                ToolsSettingsPage installPage = this.host;
                installPage.getClass();

                CacheEntry state = this.state;
                state.saving = false;
                // On a LyricsRequestException, the code requests write storage permission with
                // request code 34 and asks the user to allow it and tap save again. In that case
                // the error text is not stored on the entry.
                if (exception instanceof LyricsRequestException) {
                    String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                    installPage.activity.requestPermissions(permissions, 34);
                    installPage.showMessage("先允许野菜存文件，再点一次「存到下载文件夹」");
                } else {
                    state.name = AppUtils.concat("存不了：", msg);
                }
                if ("market".equals(((SettingsActivity) installPage.activity).currentTitle)) {
                    installPage.refreshActivity();
                }
                return;
            }
            default: {
                ToolsSettingsPage installPage = this.host;
                installPage.getClass();
                // Download failures set size to -1 and store a "download failed" name built from
                // the message.
                CacheEntry state = this.state;
                state.size = -1;
                state.name = AppUtils.concat("下载失败：", msg);
                if ("market".equals(((SettingsActivity) installPage.activity).currentTitle)) {
                    installPage.refreshActivity();
                }
                return;
            }
        }
    }
}
