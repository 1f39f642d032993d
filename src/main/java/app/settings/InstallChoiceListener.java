/*
 * Each constructor fixes the variant and stores its arguments in the same shared fields, which
 * onClick casts back. owner holds the page or the result callback, data the APK file or name list,
 * source the tool or row builder, extra the link or default name, and flag the browser ban or the
 * empty-entry option. In variant 0 the installer is tried first, then the browser unless banned,
 * then a permission hint. In variant 1 the clicked row becomes a name, or a text-input dialog
 * opens for rows past the list.
 */
package app.settings;

import android.content.DialogInterface;
import android.widget.EditText;

import app.action.LinkEntry;
import app.action.ToolInfo;
import app.action.ToolRegistry;
import app.action.UrlOpener;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.system.ApkProvider;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Dialog button handler with two uses:
 * variant 0 hands a downloaded APK to the system installer (falling back to the browser),
 * variant 1 picks a network name from a list or asks for one.
 */
public final class InstallChoiceListener implements DialogInterface.OnClickListener {
    public final int variant;
    public final Object owner;
    public final Serializable data;
    public final Object source;
    public final boolean flag;
    public final Object extra;

    public InstallChoiceListener(ToolsSettingsPage settingsPage, File installFile, ToolInfo info, boolean noBrowser, LinkEntry linkEntry) {
        variant = 0;
        this.owner = settingsPage;
        this.data = installFile;
        this.source = info;
        this.flag = noBrowser;
        this.extra = linkEntry;
    }

    public InstallChoiceListener(boolean hasEmptyOption, Consumer callback, ArrayList recentNames, SettingsRowBuilder settingsRowBuilder, String defaultName) {
        variant = 1;
        this.flag = hasEmptyOption;
        this.owner = callback;
        this.data = recentNames;
        this.source = settingsRowBuilder;
        this.extra = defaultName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object callbackOrLink = this.extra;
        Object infoOrBuilder = this.source;
        Serializable fileOrNames = this.data;
        Object controlObj = this.owner;
        // The flag becomes 0 or 1 so that in variant 1 it can shift the clicked row past the
        // optional empty entry.
        int flagValue = this.flag ? 1 : 0;

        switch (variant) {
            case 0: {
                ToolsSettingsPage self = (ToolsSettingsPage) controlObj;
                SettingsActivity activity = self.activity;
                if (ApkProvider.installApk(activity, (File) fileOrNames)) {
                    // awaitingInstall is set only when ApkProvider reports that the installer
                    // could be opened.
                    ToolRegistry.getState(((ToolInfo) infoOrBuilder).packageName).awaitingInstall = true;
                } else {
                    // A flag value of 0 allows the browser download; if the browser is banned or
                    // fails to open, the permission hint is shown instead.
                    if (flagValue == 0) {
                        String apkUrl = ((LinkEntry) callbackOrLink).apkUrl;
                        ToolInfo[] tools = ToolRegistry.tools;
                        if (UrlOpener.openInBrowser(activity, apkUrl)) {
                            self.showMessage("已交给浏览器下载，按系统提示安装");
                            return;
                        }
                    }
                    self.showMessage("这台机器打不开安装包，先在「系统与工具 → 权限」里给野菜打开「安装未知应用」");
                }
                return;
            }
            default: {
                // the first entry is the empty choice when the flag is set
                int index = which - flagValue;
                Consumer resultCallback = (Consumer) controlObj;
                if (flagValue != 0 && which == 0) {
                    resultCallback.accept("");
                } else {
                    List savedNetworks = (ArrayList) fileOrNames;
                    if (index < savedNetworks.size()) {
                        resultCallback.accept((String) savedNetworks.get(index));
                    } else {
                        SettingsRowBuilder settingsRowBuilder = (SettingsRowBuilder) infoOrBuilder;
                        SettingsUiBuilder viewBuilder = settingsRowBuilder.viewBuilder;
                        EditText nameInput = viewBuilder.buildInput("网络名（SSID），要和系统设置里的一模一样", false);
                        String prefilled = (String) callbackOrLink;
                        // A non-empty default name is put in the field so the user can edit it.
                        if (!prefilled.isEmpty()) {
                            nameInput.setText(prefilled);
                        }
                        // Once confirmed, the typed name reaches the same callback through
                        // DialogInputListener.
                        viewBuilder.createDialog().setTitle("输入网络名")
                                .setView(settingsRowBuilder.wrapWithPadding(nameInput))
                                .setPositiveButton("确定", new DialogInputListener(nameInput, resultCallback))
                                .setNegativeButton("取消", null).show();
                    }
                }
                return;
            }
        }
    }
}
