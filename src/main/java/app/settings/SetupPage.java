/*
 * Builds two pages on the shared row builder, chosen by the key that onItemClick gets. "system"
 * shows system-side values read from the pending recipe and other stores, and any other key shows
 * the permission list. Each setting row hands changes on by a field number to
 * SystemSettingConsumer or SettingsIntListener. Each button runs a ClickHandler,
 * PermissionRunnable or PermWizardClick by its kind. statusText lives on the page object, so every
 * rebuild of the system page shows it once it is set.
 */
package app.settings;

import android.content.Intent;
import android.provider.Settings;

import app.action.MapLaunchHelper;
import app.desktop.LayoutConfig;
import app.shell.ResizeCompat;
import cn.elrerex.launcher.system.LyricNotificationListener;

/**
 * 权限 and 系统: the permissions the launcher asks for, each with a button that opens its system
 * screen, and the system-side switches (dpi, boot, time, volume, picture-in-picture).
 */
public final class SetupPage extends SettingsRowBuilder {
    /**
     * Each entry holds a title, the page key and a space-separated string of words the page can be
     * found by.
     */
    public static final String[][] permissionEntries = {{"权限", "perms",
            "权限 通知使用权 悬浮窗 默认桌面 定位 蓝牙 录音 媒体 安装未知应用 电池优化 后台 使用情况访问 修改系统设置 shizuku 画中画"}};
    public static final String[][] systemEntries = {{"系统", "system",
            "系统 dpi 界面大小 锁屏 开机自启 自动校时 校时 音量 画中画 系统设置"}};

    /** The time-sync status line; null until a sync is started. */
    public String statusText;

    public SetupPage(SettingsHost host) {
        super(host);
    }

    @Override
    public String[] getOptions() {
        // These are the two keys that onItemClick tells apart.
        return new String[]{"perms", "system"};
    }

    /** Starts a system screen; a head unit that lacks it gets a message instead. */
    public void launchIntent(Intent intent) {
        // Any Throwable is caught, not only a missing activity, so a failing system screen never
        // escapes into the settings page.
        try {
            activity.startActivity(intent);
        } catch (Throwable t) {
            showMessage("这台车机打不开这个设置");
        }
    }

    @Override
    public void onItemClick(String key) {
        // Rows show the pending recipe, so values changed but not yet applied elsewhere still
        // appear here.
        LayoutConfig r = pendingGroup.getRecipe();
        if ("system".equals(key)) {
            addIntInput("界面 dpi", r.uiDpi, 0, 640, "", new SystemSettingConsumer(this, 0));
            container.addView(viewBuilder.addButton("dpi 恢复默认", new ClickHandler(this, 2)), viewBuilder.topMarginParams(6));
            // On these NO_YES rows index 1 is "yes", so a true flag selects 1.
            addToggleRow("锁屏时释放", DockSettingsPage.NO_YES, r.releaseOnLock ? 1 : 0, new SystemSettingConsumer(this, 1));
            addToggleRow("开机自启", DockSettingsPage.NO_YES, r.bootAutoStart ? 1 : 0, new SystemSettingConsumer(this, 2));
            addToggleRow("自动校时", DockSettingsPage.NO_YES, r.autoTime ? 1 : 0, new SystemSettingConsumer(this, 3));
            container.addView(viewBuilder.addButton("现在校时", new ClickHandler(this, 0)), viewBuilder.topMarginParams(6));
            if (statusText != null) addNote("现在校时", statusText);
            // The volume lock is read from the "car_volume" preferences rather than the recipe;
            // only mode 1 counts as locked, and any other value shows "no".
            int volumeMode = activity.getApplicationContext().getSharedPreferences("car_volume", 0).getInt("mode", 0);
            addToggleRow("锁定音量", DockSettingsPage.NO_YES, volumeMode == 1 ? 1 : 0, new SystemSettingConsumer(this, 5));
            // This row goes to SettingsIntListener and shows the static ResizeCompat.enabled flag,
            // not a recipe field.
            addToggleRow("真画中画", DockSettingsPage.NO_YES, ResizeCompat.enabled ? 1 : 0, new SettingsIntListener(this, 1));
            container.addView(viewBuilder.addButton("系统设置", new ClickHandler(this, 1)), viewBuilder.topMarginParams(6));
            container.addView(viewBuilder.addButton("窗口设置", new ClickHandler(this, 3)), viewBuilder.topMarginParams(6));
            return;
        }
        // The last argument is the PermissionRunnable kind that the row's "去开启" button runs.
        permissionRow("通知使用权（歌词）", LyricNotificationListener.isEnabled(activity), 5);
        permissionRow("悬浮窗", Settings.canDrawOverlays(activity), 3);
        permissionRow("默认桌面", MapLaunchHelper.isDefaultLauncher(activity), 2);
        // From SDK 33 on, the media row checks READ_MEDIA_AUDIO; before that it checks
        // READ_EXTERNAL_STORAGE.
        permissionRow("媒体文件", hasPermission(android.os.Build.VERSION.SDK_INT >= 33
                ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE"), 6);
        permissionRow("定位", hasPermission("android.permission.ACCESS_FINE_LOCATION"), 7);
        permissionRow("蓝牙", hasPermission("android.permission.BLUETOOTH_CONNECT"), 8);
        permissionRow("录音", hasPermission("android.permission.RECORD_AUDIO"), 9);
        permissionRow("安装未知应用", activity.getPackageManager().canRequestPackageInstalls(), 10);
        permissionRow("修改系统设置", Settings.System.canWrite(activity), 14);
        // These steps get a button only and no status row, so they show whatever the current state
        // is.
        container.addView(viewBuilder.addButton("电池优化", new RunnableClickListener(new PermissionRunnable(this, 12), 1)), viewBuilder.topMarginParams(6));
        container.addView(viewBuilder.addButton("后台保活（应用隐藏设置）", new RunnableClickListener(new PermissionRunnable(this, 1), 1)), viewBuilder.topMarginParams(6));
        container.addView(viewBuilder.addButton("使用情况访问", new RunnableClickListener(new PermissionRunnable(this, 13), 1)), viewBuilder.topMarginParams(6));
        container.addView(viewBuilder.addButton("高德地图权限", new RunnableClickListener(new PermissionRunnable(this, 0), 1)), viewBuilder.topMarginParams(6));
        container.addView(viewBuilder.addButton("通知权限（公签版）", new PermWizardClick(this, 3)), viewBuilder.topMarginParams(6));
        container.addView(viewBuilder.addButton("打开 Shizuku", new PermWizardClick(this, 1)), viewBuilder.topMarginParams(6));
        container.addView(viewBuilder.addButton("真画中画", new PermWizardClick(this, 2)), viewBuilder.topMarginParams(6));
        container.addView(viewBuilder.addButton("车机工具", new PermWizardClick(this, 0)), viewBuilder.topMarginParams(6));
        container.addView(viewBuilder.addButton("下载野菜", new RunnableClickListener(new PermissionRunnable(this, 4), 1)), viewBuilder.topMarginParams(6));
        container.addView(viewBuilder.addButton("权限向导从头再问", new PermWizardClick(this, 4)), viewBuilder.topMarginParams(6));
    }

    @Override
    public void onRefresh() {
        // Refreshing runs PermissionRunnable kind 11 at once, with no click.
        new PermissionRunnable(this, 11).run();
    }

    private boolean hasPermission(String permission) {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return activity.checkSelfPermission(permission) == 0;
    }

    private void permissionRow(String label, boolean granted, int kind) {
        addKeyValueRow(label, granted ? "已开启" : "未开启");
        // A granted permission shows only its status, while a missing one also gets a button named
        // "去开启" plus the label.
        if (!granted) container.addView(viewBuilder.addButton("去开启" + label, new RunnableClickListener(new PermissionRunnable(this, kind), 1)), viewBuilder.topMarginParams(6));
    }
}
