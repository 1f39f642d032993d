/*
 * Click handler whose target and payload are cast according to actionType, so the constructor
 * arguments must match. Type 0 needs a LyricCardView and a MediaSessionHub; type 1 needs a
 * ToggleTile and a tile key; any other type needs a ShortcutPanel and an event string. Shortcut
 * events toggle system settings, adjust brightness or volume, control playback, or call
 * home-screen actions through the static ShortcutPanel.host. For Wi-Fi, Bluetooth, rotation and
 * dark mode, a failure shows a permission notice, and RefreshTask is always posted 800 ms later.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import app.action.LauncherUtils;
import app.action.MapLaunchHelper;
import app.action.MediaSessionHub;
import app.action.VolumeController;
import app.launcher.HomeActions;
import app.launcher.TaskHandler;
import app.net.AppExecutors;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;

/**
 * 点击响应，按 actionType 分派：
 * - 0：歌词卡片，打开播放源；
 * - 1：交给 ToggleTile 的面板处理；
 * - 其他：快捷面板按钮（蓝牙 / 亮度 / 自动旋转 / 深色模式 / 媒体 / 音量 / Wi-Fi / 清理 / 花园 / 系统主页 / 其他动作）。
 * 开关类改不动时提示，并在 800ms 后刷新图标。
 */
public final class QuickSettingsClickListener implements View.OnClickListener {

    /**
     * Selects the cast applied to target and payload in onClick.
     */
    public final int actionType;
    public final Object target;
    public final Object payload;

    public QuickSettingsClickListener(int actionType, Object target, Object payload) {
        this.actionType = actionType;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (actionType) {
            case 0:
                WidgetUtils.openItem(((LyricCardView)target).getContext(), (MediaSessionHub)payload);
                break;
            case 1:
                ((ToggleTile)target).panel.onTileClick((String)payload);
                break;
        default:
            // Stays false unless a toggle reports success; only some events read it.
            boolean ok = false;
            final String event = (String) payload;
            ShortcutPanel controller = (ShortcutPanel)target;
              Context ctx = controller.getContext();
            // The panel's handler runs the delayed icon refreshes.
            Handler mainThreadHandler = controller.handler;
            
            switch (event) {
                case "@clean" -> {
                    // The three handlers are passed together to AppExecutors.runOnDownloadThread,
                    // all with the same context.
                    AppExecutors.runOnDownloadThread(
                        new TaskHandler(8, ctx),
                        new TaskHandler(9, ctx),
                        new TaskHandler(10, ctx)
                    );
                }
                case "@wifi" -> {
                    // The new state is the inverse of the current one, read at click time.
                    boolean setOn = !LauncherUtils.isWifiEnabled(ctx);
                    ok = LauncherUtils.setWifiOrOpenSettings(ctx, setOn);
                    if (!ok) controller.showNoPermission("Wi-Fi");
                    // The refresh is posted whether or not the change succeeded, so the icon shows
                    // the real state.
                    mainThreadHandler.postDelayed(new RefreshTask(controller, 1), 800L);
                }
                case "@bt" -> {
                    boolean btOn = !LauncherUtils.isBluetoothEnabled(ctx);
                    // When setBluetooth fails and the app is not the system UID, the system
                    // Bluetooth settings page is opened instead, and ok records whether it
                    // started. For the system UID a failure stays false.
                    boolean validated = LauncherUtils.setBluetooth(ctx, btOn);
                    if (validated) {
                        ok = true;
                    } else if (!MapLaunchHelper.isSystemUid()) {
                        // 切换不了时改为打开系统蓝牙设置
                        ok = LauncherUtils.startActivitySafely(ctx, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    }
                    if (!ok) controller.showNoPermission("蓝牙");
                    mainThreadHandler.postDelayed(new RefreshTask(controller, 2), 800L);
                }
                
                case "@rotate" -> {
                    boolean rotateOn = !LauncherUtils.isAutoRotateOn(ctx);
                    ok = LauncherUtils.setRotationOrOpenSettings(ctx, rotateOn);
                    if (!ok) controller.showNoPermission("自动旋转");
                    mainThreadHandler.postDelayed(new RefreshTask(controller, 4), 800L);
                }
                case "@dark" -> {
                    boolean darkOn = !LauncherUtils.isNightMode(ctx);
                    ok = LauncherUtils.setDarkTheme(ctx, darkOn);
                    if (!ok) controller.showNoPermission("深色模式");
                    mainThreadHandler.postDelayed(new RefreshTask(controller, 3), 800L);
                }
                
                case "@bright+", "@bright-" -> {
                    // "@bright+" gives +1 and "@bright-" gives -1; brightness and volume post no
                    // icon refresh.
                    int bDelta = "@bright+".equals(event) ? 1 : -1;
                    ok = LauncherUtils.setBrightness(bDelta, ctx);
                    if (!ok) controller.showNoPermission("亮度");
                }
                
                case "@vol+", "@vol-" -> {
                    int vDelta = "@vol+".equals(event) ? 1 : -1;
                    // Adjusts the volume by one step in the given direction.
                    VolumeController.adjustVolume(ctx, vDelta, 1);
                }
                
                case "@prev" -> {
                    // Playback events use the app-wide bridge session, not a session held by the
                    // panel.
                    MediaSessionHub c = YecaiApp.instance.bridge;
                    c.skipPrevious();
                }
                case "@play" -> {
                    WidgetUtils.launchOrPlay(ctx, YecaiApp.instance.bridge);
                }
                case "@next" -> {
                    MediaSessionHub c = YecaiApp.instance.bridge;
                    c.skipNext();
                }
                case "@garden" -> {
                    // 花园显示中则收起，否则打开
                    HomeActions hostLauncher = (HomeActions) ShortcutPanel.host;
                    if (hostLauncher != null) {
                        HomeActivity activity = hostLauncher.activity;
                        boolean wasVisible = activity.gardenShown;
                        if (wasVisible) {
                            activity.overlay.hide(false);
                        } else activity.overlay.show(true, false);
                    }
                }
                case "@syshome" -> {
                    HomeActions launcher = (HomeActions) ShortcutPanel.host;
                    if (launcher != null) {
                        launcher.activity.openSystemHome();
                    }
                }
                default -> {
                    // 其他动作交给主页处理
                    HomeActions launcher = (HomeActions) ShortcutPanel.host;
                    // Any unlisted event string is passed unchanged to the home controller's
                    // special-action handler.
                    if (launcher != null) {
                        HomeActions hostLauncher = launcher;
                        hostLauncher.activity.controller.handleSpecialAction(event);
                    }
                }
            }
            
            break;
        }
    }
}
