/*
 * Runnable with two behaviours chosen by variant; its inputs sit in untyped fields that each
 * branch casts back. Variant 0 rebuilds a row of tab chips from a list of path and label pairs and
 * highlights the pair held in a shared selection slot. Any other variant detaches a focus watcher
 * and, if the activity is still alive, reads the result that InstallResultReceiver recorded for
 * the tool's package. A failed result opens a dialog with fallback ways to install. A missing
 * installer screen opens a prompt to relaunch its confirmation intent.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.DeviceInfo;
import app.action.InstallStatus;
import app.action.LinkEntry;
import app.action.ToolInfo;
import app.action.ToolRegistry;
import app.launcher.DialogClickListener;
import app.launcher.WindowFocusWatcher;
import app.ui.UiStyle;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.system.InstallResultReceiver;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class DeferredUiTask implements Runnable {
    public final int variant;
    public final Object target;
    public final Object source;
    public final Object context;
    public final Object state;
    public final Object detail;
    public final Serializable payload;
    public final Object extra;

    public DeferredUiTask(Object target, Object source, Object context, Object state, Object detail, Serializable payload, Object extra, int variant) {
        this.variant = variant;
        this.target = target;
        this.source = source;
        this.context = context;
        this.state = state;
        this.detail = detail;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0: {
                // rebuild the row of path tabs
                ViewGroup row = (LinearLayout) this.target;
                row.removeAllViews();
                // Every chip's FormClickListener shares the same selection, directory and runnable
                // arrays, so a click changes that shared state rather than this row directly.
                for (PathLabelPair pair : (ArrayList<PathLabelPair>) this.source) {
                    String label = pair.label;
                    PathLabelPair[] selected = (PathLabelPair[]) this.state;
                    // Selection is compared by identity, so only the exact pair object stored in
                    // selected[0] is highlighted, never an equal copy.
                    boolean isSelected = pair == selected[0];
                    FormClickListener listener = new FormClickListener(selected, pair, (File[]) this.detail, (Runnable[]) this.payload, (Runnable[]) this.extra, 1);
                    SettingsActivity activity = (SettingsActivity) this.context;
                    TextView chip = UiStyle.createTabButton(activity, label, isSelected, listener);
                    // -2 is WRAP_CONTENT for width and height; only chips after the first get an 8
                    // dp left margin, so the row starts without a gap.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                    if (row.getChildCount() > 0) {
                        params.leftMargin = UiStyle.dp(activity, 8.0F);
                    }
                    row.addView(chip, params);
                }
                return;
            }
            default: {
                // after returning from the installer: report a refused install or a prompt that never showed
                ToolsSettingsPage page = (ToolsSettingsPage) this.target;
                View anchor = (View) this.source;
                WindowFocusWatcher focusWatcher = (WindowFocusWatcher) this.context;
                ToolInfo tool = (ToolInfo) this.state;
                LinkEntry link = (LinkEntry) this.detail;
                File apk = (File) this.payload;
                boolean[] installerShown = (boolean[]) this.extra;
                try {
                    // Removes the watcher so this check does not run again on later focus changes;
                    // errors are swallowed because removing from an observer that is no longer
                    // alive throws.
                    anchor.getViewTreeObserver().removeOnWindowFocusChangeListener(focusWatcher);
                } catch (Throwable ignored) {
                }
                // A dialog cannot be shown on a finishing or destroyed activity, so nothing is
                // reported then.
                if (!page.activity.isFinishing() && !page.activity.isDestroyed()) {
                    String packageName = tool.packageName;
                    InstallStatus status;
                    // A tool without a package name has no entry to look up and is treated as
                    // having no recorded result.
                    if (packageName != null) {
                        status = (InstallStatus) InstallResultReceiver.results.get(packageName);
                    } else {
                        ConcurrentHashMap results = InstallResultReceiver.results;
                        status = null;
                    }
                    if (status != null && status.failed) {
                        // Clears the tool's awaiting-install flag before offering other ways to
                        // install.
                        ToolRegistry.getState(tool.packageName).awaitingInstall = false;
                        String message = status.message;
                        boolean canHandOff = DeviceInfo.canHandOffToInstaller();
                        boolean noBrowser;
                        // A positive installMode rules out the browser download as a fallback.
                        if (tool.installMode > 0) {
                            noBrowser = true;
                        } else {
                            noBrowser = false;
                        }
                        String reason;
                        // The extra reason clause is added only when the installer's message
                        // contains "Permission denied"; a null message adds nothing.
                        if (message != null && message.contains("Permission denied")) {
                            reason = "，说野菜没有安装权限";
                        } else {
                            reason = "";
                        }
                        AlertDialog.Builder builder = page.viewBuilder.createDialog()
                                .setTitle("这台机器没让野菜直接安装");
                        // Fallbacks in order of preference: hand the downloaded APK to the system
                        // installer, with a second button for the unknown-sources permission; else
                        // download through the browser; else only acknowledge that the tool cannot
                        // be installed here.
                        if (canHandOff) {
                            builder.setMessage("系统拒绝了这次安装" + reason
                                    + "。可以换一种方式：把已经下载好、核对过的安装包交给系统安装器。")
                                    .setPositiveButton("换一种方式安装",
                                    new InstallChoiceListener(page, apk, tool, noBrowser, link))
                                    .setNeutralButton("去开权限", new UnknownSourcesClickListener(page, 2));
                        } else if (!noBrowser) {
                            builder.setMessage("系统拒绝了这次安装" + reason
                                    + "。可以用浏览器下载这个工具，再按系统提示安装。")
                                    .setPositiveButton("用浏览器下载", new BrowserCheckListener(page, link, 1));
                        } else {
                            builder.setMessage("系统拒绝了这次安装" + reason
                                    + "。这台机器装不了这个工具。")
                                    .setPositiveButton("知道了", null);
                        }
                        builder.setNegativeButton("取消", null).show();
                        // The page is redrawn only while the host's current title is "market".
                        if ("market".equals(((SettingsActivity) page.host).currentTitle)) {
                            page.refreshActivity();
                        }
                    } else if (!installerShown[0] && anchor.hasWindowFocus() && status != null && status.confirmIntent != null) {
                        Intent confirmIntent = status.confirmIntent;
                        ToolRegistry.getState(tool.packageName).awaitingInstall = false;
                        if ("market".equals(((SettingsActivity) page.host).currentTitle)) {
                            page.refreshActivity();
                        }
                        // When DeviceInfo.isMiui() is true, the same hint gains one extra
                        // paragraph about a background pop-up permission.
                        String hint = DeviceInfo.isMiui()
                                ? "系统可能拦住了野菜弹出安装界面。点「打开安装界面」再试一次；还不行就在卡片上点「存到下载文件夹」，用文件管理自己装。\n\n小米 / 红米还是不行的话：到系统设置 → 应用设置 → 野菜 → 其他权限，打开「后台弹出界面」。"
                                : "系统可能拦住了野菜弹出安装界面。点「打开安装界面」再试一次；还不行就在卡片上点「存到下载文件夹」，用文件管理自己装。";
                        // The positive button relaunches the stored confirmation intent through
                        // DialogClickListener together with the APK file.
                        page.viewBuilder.createDialog().setTitle("安装界面没有弹出来").setMessage(hint)
                                .setPositiveButton("打开安装界面", new DialogClickListener(page, confirmIntent, apk))
                                .setNegativeButton("取消", null).show();
                    }
                }
                return;
            }
        }
    }
}
