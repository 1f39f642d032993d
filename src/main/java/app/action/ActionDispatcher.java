/*
 * Turns action names into device, media, map and launcher operations, with runAction as the single
 * switch every trigger reaches; it reports only whether the action name was known. Actions that
 * need the home screen go through bringHomeToFront. That method hands them to the live HomeActions
 * in homeRef, or queues or re-posts them and starts the home activity when there is none or it
 * sits in the background. runTriggeredTasks walks the enabled rules of the current recipe for one
 * trigger type and posts a TaskRunner per matching rule after that rule's delay. Music playback is
 * followed up by delayed checks spaced by RETRY_DELAYS and tagged with musicSeq, and
 * findForegroundPackage picks which visible map app in-map commands target. Shared state is
 * static: homeRef, the pending command list, the music sequence number and one main-looper Handler
 * used for most delayed follow-ups.
 */
package app.action;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.desktop.Rule;
import app.desktop.WidgetSpec;
import app.engine.Card;
import app.engine.FloatMapManager;
import app.launcher.AppUtils;
import app.launcher.HomeActions;
import app.launcher.ActionTask2;
import app.launcher.SidebarController;
import app.launcher.ActionTask;
import app.pet.BackgroundTask;
import app.shell.KeyDispatcher;
import app.sysinfo.HelpUpdateTask;
import app.ui.WallpaperRenderer;
import app.voice.SpeakTask;
import app.voice.VoiceController;
import app.widget.WidgetUtils;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.system.KeyMapService;
import input.KeyInjector;
import java.util.ArrayList;
import layout.Arrangement;
import layout.SplitLayout;

// 动作调度：runAction 是所有触发的落点。bringHomeToFront 把动作交给桌面，桌面不在
// 或不在前台时先把它拉起来；runTriggeredTasks 按触发规则记日志、判条件、延时下发。
public abstract class ActionDispatcher {

    /**
     * The live home-screen action target, or null when no home activity is registered;
     * bringHomeToFront, isHomeSlotFree and findForegroundPackage each read it once into a local
     * and treat null as home not present.
     */
    public static HomeActions homeRef;
    /**
     * Bound to the main looper, so the TaskRunner, retry and follow-up tasks posted through it run
     * on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 桌面还没起来时收到的动作先压在这里。
    public static final java.util.ArrayList pendingCommands = new java.util.ArrayList();

    // 播放后复查的延时，按顺序逐档使用。
    public static final long[] RETRY_DELAYS = {1500, 2000, 3000, 3500, 5000, 5000};
    // 音乐动作的世代号：每次新的播放/暂停都加一。
    public static int musicSeq;

    // 桌面在、且不要求前台或桌面不在后台 → 直接交给桌面处理；否则拉桌面到前台，
    // 拉不起来就发主页键。桌面在的话 600ms 后再投递一次动作。
    public static void bringHomeToFront(android.content.Context context, String action, String arg, boolean checkFg) {
        // Reading homeRef once keeps every check below on the same instance. Example: home
        // present, checkFg true and backgrounded → nothing is queued, the home activity is
        // started, and a StringTask with the same action and arg is posted 600 ms later. Home
        // absent → the pair is appended to pendingCommands and nothing is re-posted.
        HomeActions actions = homeRef;
        boolean backgrounded = false;
        if (actions != null) {
            backgrounded = actions.activity.backgrounded;
        }
        // With checkFg false a backgrounded home still gets the command directly; only a missing
        // home forces the launch path then.
        if (actions == null || (checkFg && backgrounded)) {
            // Only the no-home case queues; each entry is a two-element String array of action
            // then argument, appended in arrival order.
            if (actions == null) pendingCommands.add(new String[] {action, arg});
            try {
                // NEW_TASK is needed because the context passed in may be the application context
                // rather than an activity.
                context.startActivity(new Intent(context, HomeActivity.class)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable t) {
                Log.w("YecaiTask", "拉桌面到前台失败，改发主页键: " + t);
                // Used only when starting the activity throws; nothing is queued again, and the
                // delayed re-post below still happens if a home instance exists.
                KeyDispatcher.tryDispatch(3, SystemClock.uptimeMillis(), context);
            }
            if (actions != null) {
                mainHandler.postDelayed(new StringTask(0, action, arg), 600);
            }
            return;
        }
        // Direct path: the home exists and either foreground is not required or it is not
        // backgrounded, so the command runs synchronously on the caller's thread.
        actions.handleCommand(action, arg);
    }

    // 逐条匹配触发规则：第一次命中时记一行日志，满足条件的规则按延时下发。
    public static void runTriggeredTasks(android.content.Context context, String trigType, String key) {
        YecaiApp app = YecaiApp.instance;
        // Triggers arriving before the application singleton is initialized are dropped, not
        // deferred.
        if (app == null || !app.initialized) {
            return;
        }
        LayoutConfig recipe = app.ruleEngine.getRecipe();
        // An empty task list returns before any log line is written.
        if (recipe.tasks.isEmpty()) {
            return;
        }
        // TaskRunner and the log receive the application context; the caller's context is not
        // passed on.
        android.content.Context app2 = context.getApplicationContext();
        // Set by the first enabled rule whose trigger matches, whether or not that rule passes the
        // parameter filter below, so a call writes one log line if at least one such rule exists.
        boolean firstHit = false;
        for (Rule rule : (ArrayList<Rule>) recipe.tasks) {
            if (rule.enabled && trigType.equals(rule.trigger)) {
                if (!firstHit) {
                    // 每个触发点只记一行
                    firstHit = true;
                    // The trigger key is mapped to a display label through the Rule name and label
                    // tables before being wrapped in the log text.
                    String typeName = Rule.translate(trigType, Rule.triggerNames, Rule.triggerLabels);
                    String line = AppUtils.concat(new StringBuilder("收到「"), typeName, "」");
                    MapLaunchHelper.appendLog(app2, MapLaunchHelper.buildLogLine(System.currentTimeMillis(), "sys", "", line));
                }
                // A rule with a launch trigger passes the first test when its param is empty or
                // equals the key ignoring case. A rule for which isLaunchTrigger holds also needs
                // an exact, case-sensitive match. Example: param "Com.A" with key "com.a" passes
                // the first test but fails the second.
                if ((!rule.hasLaunchTrigger() || rule.param.isEmpty() || rule.param.equalsIgnoreCase(key))
                        && (!rule.isLaunchTrigger() || rule.param.equals(key))) {
                    // The posted TaskRunner gets the result of copy(), not the rule object held in
                    // the recipe list.
                    Rule rule2 = rule.copy();
                    long delay;
                    // Shutdown and fyt_sleep ignore the configured delay and post at 0 ms. Other
                    // triggers use delaySec seconds with negatives clamped to 0, e.g. 5 → 5000 ms
                    // and −2 → 0 ms.
                    if (!"shutdown".equals(trigType) && !"fyt_sleep".equals(trigType)) {
                        delay = Math.max(0, rule2.delaySec) * 1000L;
                    } else {
                        delay = 0L;
                    }
                    if (rule2.isAppOrShortcutAction()) {
                        rule2.pkg.isEmpty();
                    }
                    ArrayList conds = rule2.conds;
                    if (!conds.isEmpty()) {
                        conds.size();
                    }
                    // Each matching rule gets its own TaskRunner, so several rules on one trigger
                    // run independently, each after its own delay.
                    mainHandler.postDelayed(
                            new TaskRunner(delay, trigType, app2, key, rule2), delay);
                }
            }
        }
    }

    // 强制播放的一次尝试：已经在播就收工；否则再起播放，首轮额外发一次播放键，
    // attempt 小于 15 时 2 秒后再查。
    public static void retryMediaPlay(int attempt, android.content.Context context) {
        // Requires YecaiApp.instance to be set; unlike runTriggeredTasks there is no guard here.
        MediaSessionHub bridge = YecaiApp.instance.bridge;
        bridge.start();
        MediaController m = bridge.pickController();
        // A null controller does not count as playing, so the attempt goes on to request playback.
        if (m != null && bridge.isPlaying(m)) {
            return;
        }
        bridge.playOrResume();
        // Only the first attempt adds a play key, so later attempts do not repeat the key press.
        if (attempt == 0) {
            sendMediaPlayKey(context);
        }
        // Attempts 0 to 14 post a HelpUpdateTask carrying this attempt number 2 s later; attempt
        // 15 or above ends after its own play request.
        if (attempt < 15) {
            mainHandler.postDelayed(new HelpUpdateTask(context, attempt, 2), 2000);
        }
    }

    // 发一次媒体播放键：能注入按键就走注入，否则经 AudioManager 分发按下和抬起。
    public static void sendMediaPlayKey(android.content.Context context) {
        // Injection takes precedence and returns at once; the AudioManager path runs only when
        // injection is unavailable.
        if (KeyInjector.isAvailable(context)) {
            KeyInjector.inject(126, SystemClock.uptimeMillis(), context);
            return;
        }
        android.media.AudioManager am = context.getSystemService(android.media.AudioManager.class);
        // Down and up share one uptime timestamp and are sent back to back as a single press.
        long t = android.os.SystemClock.uptimeMillis();
        am.dispatchMediaKeyEvent(new android.view.KeyEvent(t, t, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PLAY, 0));
        am.dispatchMediaKeyEvent(new android.view.KeyEvent(t, t, android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_MEDIA_PLAY, 0));
    }

    // 找音乐应用：显式参数优先；其次当前小部件的应用；再是布局里分类为音乐的应用；
    // 最后是应用列表里第一个音乐类应用。
    public static String findMusicApp(android.content.Context context, String param) {
        // A non-empty explicit package wins outright, with no installed check.
        if (param != null && !param.isEmpty()) {
            return param;
        }
        String fromWidget = WidgetUtils.currentWidgetKey();
        // A non-null widget key is also returned unchecked.
        if (fromWidget != null) {
            return fromWidget;
        }
        YecaiApp app = YecaiApp.instance;
        // Apps referenced by the current recipe come next; they must be installed according to the
        // hub and classified as music by resolveCategory.
        for (String pkg : (ArrayList<String>) app.ruleEngine.getRecipe().usedApps()) {
            if (app.hub.isInstalled(pkg) && "音乐".equals(AppCategories.resolveCategory(context, pkg, null))) {
                return pkg;
            }
        }
        // The last resort scans the hub snapshot in order and returns the first music entry's key;
        // null means no source matched.
        for (LabelledText entry : (ArrayList<LabelledText>) app.hub.snapshot()) {
            if ("音乐".equals(AppCategories.resolveCategory(context, entry.key, null))) {
                return entry.key;
            }
        }
        return null;
    }


    // 执行一条动作：认识的动作返回 true，不认识的返回 false。
    public static boolean runAction(android.content.Context context, String action, String param, int keyCode, String error) {
        // Every service and helper call below uses this application context, never the passed
        // context directly.
        android.content.Context app = context.getApplicationContext();
        YecaiApp app2 = YecaiApp.instance;
        MediaSessionHub bridge = app2.bridge;
        // The error parameter carries the argument text for the Bluetooth, Wi-Fi, volume and map
        // cases; null becomes empty, so arg is never null. param is used as given by open_window,
        // app_background, the music cases and open_app.
        String arg = error == null ? "" : error;
        // Every recognized action returns true even when its operation fails and is only logged;
        // only an unknown name reaches default and returns false.
        switch (action) {
            case "remap":
                // keyCode is read only here; zero or negative means nothing is passed through, yet
                // the action still counts as handled.
                if (keyCode > 0) {
                    KeyMapService.passKeyThrough(keyCode, app);
                    return true;
                }
                return true;
            case "sys_dark_on":
            case "sys_dark_off":
                if (!LauncherUtils.applyNightMode(app, "sys_dark_on".equals(action))) {
                    Log.w("YecaiTask", "系统深色模式切不动（要平台签名版）");
                }
                return true;
            case "key_back":
                // Back, home and recents first try the global action and dispatch a key only when
                // that reports failure; notifications has no fallback.
                if (!KeyMapService.runGlobalAction(1)) {
                    KeyDispatcher.tryDispatch(4, SystemClock.uptimeMillis(), app);
                }
                return true;
            case "key_home":
                if (!KeyMapService.runGlobalAction(2)) {
                    KeyDispatcher.tryDispatch(3, SystemClock.uptimeMillis(), app);
                }
                return true;
            case "key_recents":
                if (!KeyMapService.runGlobalAction(3)) {
                    KeyDispatcher.tryDispatch(187, SystemClock.uptimeMillis(), app);
                }
                return true;
            case "key_notifications":
                KeyMapService.runGlobalAction(4);
                return true;
            case "wifi_on":
                LauncherUtils.setWifi(app, true);
                return true;
            case "wifi_off":
                LauncherUtils.setWifi(app, false);
                return true;
            case "bt_on":
                LauncherUtils.setBluetooth(app, true);
                return true;
            case "bt_off":
                LauncherUtils.setBluetooth(app, false);
                return true;
            case "bt_restart":
                // Bluetooth is switched off now, and a BackgroundTask is posted on mainHandler 2 s
                // later.
                LauncherUtils.setBluetooth(app, false);
                mainHandler.postDelayed(new BackgroundTask(6, app), 2000);
                return true;
            case "screen_wake":
                if (!DeviceHelper.wakeScreen(app)) {
                    Log.w("YecaiTask", "亮屏失败");
                }
                return true;
            case "screen_wake_home":
                DeviceHelper.wakeScreen(app);
                // The follow-up BackgroundTask runs 400 ms after the wake call, whether or not
                // waking succeeded.
                mainHandler.postDelayed(new BackgroundTask(7, app), 400);
                return true;
            case "screen_off":
                if (!DeviceHelper.turnScreenOff(app)) {
                    Log.w("YecaiTask", "息屏失败");
                }
                return true;
            case "screen_lock": {
                // 有系统权限：先息屏再调 lockNow，都不成再发电源键；没有就只发电源键
                boolean ok = true;
                // Without system uid the power key is only sent while the screen is interactive,
                // so an already dark screen leaves ok true.
                if (!MapLaunchHelper.isSystemUid()) {
                    if (DeviceHelper.isScreenInteractive(app) && !KeyDispatcher.tryDispatch(26, SystemClock.uptimeMillis(), app)) {
                        // 电源键发不出去 → 改用辅助功能锁屏
                        ok = KeyMapService.runGlobalAction(8);
                    }
                } else {
                    // System path: ok first reflects turning the screen off. lockNow is then
                    // called by reflection on the window manager service with a null Bundle, and
                    // off records whether that call went through.
                    ok = DeviceHelper.turnScreenOff(app);
                    boolean off = false;
                    try {
                        Class gcls = Class.forName("android.view.WindowManagerGlobal");
                        Object wms = gcls.getMethod("getWindowManagerService", new Class[0]).invoke(null, new Object[0]);
                        if (wms != null) {
                            wms.getClass().getMethod("lockNow", Bundle.class).invoke(wms, new Object[]{null});
                            off = true;
                        }
                    } catch (Throwable t) {
                        AppUtils.logWarning("lockNow: ", t, "YecaiPower");
                    }
                    // If either step failed and the screen is still interactive, a successful
                    // power-key dispatch alone makes the lock count as done.
                    if ((!ok || !off) && DeviceHelper.isScreenInteractive(app) && KeyDispatcher.tryDispatch(26, SystemClock.uptimeMillis(), app)) {
                        ok = true;
                    }
                }
                if (!ok) {
                    Log.w("YecaiTask", "锁屏失败");
                }
                return true;
            }
            case "bt_connect":
                if (!WirelessHelper.connectBluetooth(app, arg, true)) {
                    Log.w("YecaiTask", "连蓝牙失败（需要公签版、且已配对）: " + arg);
                }
                return true;
            case "bt_disconnect":
                if (!WirelessHelper.connectBluetooth(app, arg, false)) {
                    Log.w("YecaiTask", "断蓝牙失败（需要公签版）: " + arg);
                }
                return true;
            case "wifi_connect": {
                Uri providerUri = WirelessHelper.WIFI_URI;
                boolean done;
                // An empty network name fails at once and is logged below.
                if (!arg.isEmpty()) {
                    // When isAndroid10OrLater holds, the connect is delegated as a control
                    // command; otherwise WifiManager is used directly.
                    if (WirelessHelper.isAndroid10OrLater()) {
                        done = WirelessHelper.sendControlCommand(app, "wifi_connect", arg);
                    } else {
                        try {
                            WifiManager wifi = app.getApplicationContext().getSystemService(WifiManager.class);
                            if (wifi != null) {
                                // Wi-Fi is switched on before the lookup when it is off.
                                if (!wifi.isWifiEnabled()) {
                                    wifi.setWifiEnabled(true);
                                }
                                // Only networks already saved on the device are found;
                                // enableNetwork is asked to connect, and its return value becomes
                                // the result.
                                WifiConfiguration config = WirelessHelper.findConfiguredNetwork(wifi, arg);
                                if (config != null) {
                                    done = wifi.enableNetwork(config.networkId, true);
                                    if (!done) {
                                        Log.w("YecaiNet", "enableNetwork 失败");
                                    }
                                } else {
                                    Log.w("YecaiNet", "本机没保存过这个网络");
                                    done = false;
                                }
                            } else {
                                done = false;
                            }
                        } catch (Throwable t) {
                            AppUtils.logWarning("连 WIFI: ", t, "YecaiNet");
                            done = false;
                        }
                    }
                } else {
                    done = false;
                }
                if (!done) {
                    Log.w("YecaiTask", "连 WIFI 失败（需要公签版、且本机保存过它）: " + arg);
                }
                return true;
            }
            case "wifi_disconnect": {
                boolean done;
                if (WirelessHelper.isAndroid10OrLater()) {
                    done = WirelessHelper.sendControlCommand(app, "wifi_disconnect", arg);
                } else {
                    try {
                        WifiManager wifi = app.getApplicationContext().getSystemService(WifiManager.class);
                        if (wifi != null) {
                            String current = WirelessHelper.getWifiSsid(app);
                            // 没给网络名就断当前连着的那个
                            String ssid;
                            // Example: arg "" with current "Home" disconnects Home. arg "" with no
                            // current network gives an empty ssid, which counts as done.
                            if (arg.isEmpty()) {
                                ssid = current;
                            } else {
                                ssid = arg;
                            }
                            if (ssid.isEmpty()) {
                                done = true;
                            } else {
                                WifiConfiguration config = WirelessHelper.findConfiguredNetwork(wifi, ssid);
                                if (config != null) {
                                    // disableNetwork runs for any saved match. disconnect is added
                                    // only when that network is the current one, and done then
                                    // needs both calls to succeed.
                                    done = wifi.disableNetwork(config.networkId);
                                    if (ssid.equals(current)) {
                                        done = wifi.disconnect() && done;
                                    }
                                    if (!done) {
                                        Log.w("YecaiNet", "断 WIFI 失败");
                                    }
                                } else {
                                    Log.w("YecaiNet", "本机没保存过这个网络");
                                    done = false;
                                }
                            }
                        } else {
                            done = false;
                        }
                    } catch (Throwable t) {
                        AppUtils.logWarning("断 WIFI: ", t, "YecaiNet");
                        done = false;
                    }
                }
                if (!done) {
                    Log.w("YecaiTask", "断 WIFI 失败（需要公签版）: " + arg);
                }
                return true;
            }
            case "hotspot_on":
                if (!MapLaunchHelper.setHotspot(app, true)) {
                    Log.w("YecaiTask", "开热点失败（需要平台签名版）");
                }
                return true;
            case "hotspot_off":
                if (!MapLaunchHelper.setHotspot(app, false)) {
                    Log.w("YecaiTask", "关热点失败");
                }
                return true;
            case "vol_up":
                // The step count comes from arg via parseCount; the direction is +1 or −1.
                VolumeController.adjustVolume(app, 1, ActionCatalog.parseCount(arg));
                return true;
            case "vol_down":
                VolumeController.adjustVolume(app, -1, ActionCatalog.parseCount(arg));
                return true;
            case "vol_set": {
                // The percentage is mapped onto the music stream's steps. Example: 50 with a
                // 15-step stream gives round(7.5) = 8; 130 clamps to 100 → 15; negatives clamp to
                // 0.
                int percent = ActionCatalog.parsePercent(arg);
                Handler volumeHandler = VolumeController.mainHandler;
                AudioManager am = app.getApplicationContext().getSystemService(AudioManager.class);
                if (am != null) {
                    int streamMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int volume = Math.round(Math.max(0, Math.min(100, percent)) * streamMaxVolume / 100.0F);
                    // 有系统权限时先解除听力保护，否则音量上不去
                    boolean safeVolumeDisabled;
                    // Only a system-uid process tries the reflective disableSafeMediaVolume call;
                    // its outcome is handed to the follow-up task.
                    if (MapLaunchHelper.isSystemUid()) {
                        try {
                            AudioManager.class.getMethod("disableSafeMediaVolume").invoke(am);
                            safeVolumeDisabled = true;
                        } catch (Throwable t) {
                            AppUtils.logWarning("解除听力保护失败: ", t, "YecaiVolume");
                            safeVolumeDisabled = false;
                        }
                    } else {
                        safeVolumeDisabled = false;
                    }
                    try {
                        // Flags 0 sets the level without showing the volume UI.
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    } catch (Throwable t) {
                        AppUtils.logWarning("调音量失败: ", t, "YecaiVolume");
                    }
                    // The task runs 400 ms later on the volume controller's handler with target,
                    // maximum, requested percent and the safe-volume outcome.
                    VolumeController.mainHandler.postDelayed(
                            new ActionTask(am, volume, streamMaxVolume, percent, safeVolumeDisabled), 400);
                }
                return true;
            }
            case "rotate_on":
            case "rotate_off":
                if (!LauncherUtils.setAutoRotate(app, "rotate_on".equals(action))) {
                    Log.w("YecaiTask", "自动旋转切不动（普通版要开「修改系统设置」）");
                }
                return true;
            case "open_window":
                // An empty param still counts as handled without reaching the home.
                if (!param.isEmpty()) {
                    bringHomeToFront(app, action, param, false);
                    return true;
                }
                return true;
            case "windows_close":
                app2.floatManager.clearAll();
                return true;
            case "windows_refresh":
                // Posted to a fresh main-looper handler instead of running inline, so it runs
                // after the current main-thread work.
                new Handler(Looper.getMainLooper()).post(new BackgroundTask(5, app));
                return true;
            case "app_background":
                BgStarter.scheduleLaunch(app, param);
                return true;
            case "home_nav":
                // These home-screen commands pass checkFg true, so a backgrounded home is brought
                // forward first; restart_launcher passes false and goes straight to a backgrounded
                // home.
                bringHomeToFront(app, action, "", true);
                return true;
            case "maximize_toggle":
                bringHomeToFront(app, action, "", true);
                return true;
            case "focus_next":
                bringHomeToFront(app, action, "", true);
                return true;
            case "home_plain":
                bringHomeToFront(app, action, "", true);
                return true;
            case "home":
                bringHomeToFront(app, action, "", true);
                return true;
            case "garden_on":
            case "garden_off":
                bringHomeToFront(app, action, "", true);
                return true;
            case "stage_swap_1":
            case "stage_swap_2":
            case "stage_swap_3":
            case "drawer":
            case "immerse":
            case "windows_open":
                bringHomeToFront(app, action, "", true);
                return true;
            case "restart_launcher":
                bringHomeToFront(app, action, "", false);
                return true;
            case "system_home": {
                // A missing other home app and a failed open are logged the same way.
                ResolveInfo target = MapLaunchHelper.findAlternateHome(app);
                if (target == null || !MapLaunchHelper.openHome(app, target)) {
                    Log.w("YecaiTask", "打不开系统桌面");
                }
                return true;
            }
            case "music_pause": {
                // Pause increments musicSeq without scheduling a check, so the latest value
                // differs from every number already handed to a pending check.
                musicSeq++;
                bridge.start();
                bridge.pauseAll();
                return true;
            }
            case "music_play":
                bridge.start();
                bridge.playOrResume();
                // Pre-increment: the check receives the new sequence number and starts at delay
                // index 0, i.e. 1500 ms.
                scheduleRetry(++musicSeq, 0);
                return true;
            case "music_toggle":
                bridge.start();
                // Toggle decides from the hub's overall playing state, then follows exactly the
                // pause or play branch.
                if (bridge.isPlayingState()) {
                    musicSeq++;
                    bridge.pauseAll();
                } else {
                    bridge.playOrResume();
                    scheduleRetry(++musicSeq, 0);
                }
                return true;
            case "music_next":
                bridge.start();
                bridge.skipNext();
                return true;
            case "music_prev":
                bridge.start();
                bridge.skipPrevious();
                return true;
            case "music_force":
                // Starts the attempt chain at 0, which also sends a play key.
                retryMediaPlay(0, app);
                return true;
            case "music_play_key":
                bridge.start();
                sendMediaPlayKey(app);
                scheduleRetry(++musicSeq, 0);
                return true;
            case "music_open": {
                String target = findMusicApp(app, param);
                if (target != null) {
                    // The music app is opened as a window without requiring the home to be in
                    // front.
                    bringHomeToFront(app, "open_window", target, false);
                } else {
                    Log.w("YecaiTask", "没找到音乐应用");
                }
                return true;
            }
            case "music_play_launch": {
                // 音乐应用没有会话就先打开它，1 秒后再处理；有会话但没在播就按播放
                String target = findMusicApp(app, param);
                MediaSessionHub hub = YecaiApp.instance.bridge;
                hub.start();
                // With no music app found, the generic play request goes to whichever session the
                // hub picks.
                if (target == null) {
                    hub.playOrResume();
                    return true;
                }
                MediaController ctrl = hub.findControllerByPackage(target);
                // No session yet: the app is opened, and ActionTask2 is posted 1 s later with the
                // same package.
                if (ctrl == null) {
                    bringHomeToFront(app, "open_window", target, false);
                    mainHandler.postDelayed(new ActionTask2(0, app, target), 1000);
                    return true;
                }

                PlaybackState ps = ctrl.getPlaybackState();
                // A null state counts as not playing; any state other than 3 triggers play, and a
                // session already in state 3 is left alone.
                if (ps == null || ps.getState() != 3) {
                    ctrl.getTransportControls().play();
                }
                return true;
            }
            case "map_go_home":
            case "map_go_company": {
                // 先按语音口令导航回家/去公司，不成再按关键词搜索
                boolean home = "map_go_home".equals(action);
                // The spoken-phrase label, 说「回家」 or 说「去公司」, is passed to navigateHomeOrCompany.
                StringBuilder b = new StringBuilder("说「");
                String str = "回家";
                if (!home)
                    str = "去公司";
                b.append(str);
                b.append("」");
                String why = b.toString();
                if (!MapLaunchHelper.navigateHomeOrCompany(app, why, home)) {
                    // Fallback keyword: the trimmed arg, or 家/公司 when it is empty; the fallback
                    // label adds that the search is by text.
                    String kw = arg.trim();
                    if (kw.isEmpty()) {
                        kw = home ? "家" : "公司";
                    }
                    MapLaunchHelper.navigateWithCallback(app, kw, AppUtils.concat(new StringBuilder("说「"),
                            home ? "回家" : "去公司", "」，按字搜"), null);
                }
                return true;
            }
            case "amap_home":
            case "amap_sky": {
                // 前台地图支持协议指令就发给它，否则发给高德车机版
                ConfigParser fg = MapLaunchHelper.resolveMapApp(app, findForegroundPackage());
                String pkg;
                if (fg == null) {
                    pkg = null;
                } else {
                    pkg = (String) fg.value;
                }
                if (!(DeviceHelper.isPlainName(pkg) && DeviceHelper.getAppType(pkg) == 1)) {
                    pkg = "com.autonavi.amapauto";
                }
                DeviceHelper.sendProtocolCommand(app, pkg, action);
                return true;
            }
            case "map_zoom_in":
            case "map_zoom_out":
            case "map_traffic_on":
            case "map_traffic_off":
            case "map_overview":
            case "map_nav_exit":
            case "map_overview_exit": {
                // 地图内动作：只发给支持协议指令的地图
                String fgPkg = findForegroundPackage();
                ConfigParser resolved = MapLaunchHelper.resolveMapApp(app, fgPkg);
                String pkg3;
                if (resolved == null) {
                    pkg3 = null;
                } else {
                    pkg3 = (String) resolved.value;
                }
                String err = null;
                // Unlike amap_home there is no default package. A missing or unsupported map is
                // only logged; a supported one gets the action through sendAfterMapReady along
                // with the foreground package.
                if (pkg3 == null) {
                    err = "没找到能用语音操作的地图";
                } else if (!DeviceHelper.isPlainName(pkg3) || DeviceHelper.getAppType(pkg3) != 1) {
                    err = "这个地图不支持用语音操作";
                } else {
                    MapLaunchHelper.sendAfterMapReady(app, pkg3, fgPkg, new MapActionRunnable(app, pkg3, action, 2));
                }
                if (err != null) {
                    Log.w("YecaiTask", action + "：" + err);
                }
                return true;
            }
            case "ratios_reset": {
                RecipeStore store = app2.ruleEngine;
                LayoutConfig recipe = store.getRecipe();
                // currentTree takes the landscape flag, as findForegroundPackage shows, so both
                // orientation trees are reset before the recipe is applied once.
                recipe.currentTree(false).resetWeights();
                recipe.currentTree(true).resetWeights();
                AppUtils.applyState(store, store.recipe);
                return true;
            }
            case "theme_light": {
                RecipeStore store2 = app2.ruleEngine;
                store2.getRecipe().theme = "light";
                AppUtils.applyState(store2, store2.recipe);
                return true;
            }
            case "theme_dark": {
                RecipeStore store3 = app2.ruleEngine;
                store3.getRecipe().theme = "dark";
                AppUtils.applyState(store3, store3.recipe);
                return true;
            }
            case "theme_toggle": {
                RecipeStore store4 = app2.ruleEngine;
                LayoutConfig recipe2 = store4.getRecipe();
                // The new theme is the opposite of what isNightMode reports for the current value,
                // so a setting other than light or dark still ends as one of them.
                recipe2.theme = WallpaperRenderer.isNightMode(app, recipe2.theme) ? "light" : "dark";
                AppUtils.applyState(store4, store4.recipe);
                return true;
            }
            case "open_app":
                // An empty param does nothing; otherwise a failed launchAppWithFallback is logged.
                if (!param.isEmpty() && !MapLaunchHelper.launchAppWithFallback(app, param)) {
                    Log.w("YecaiTask", "打不开 " + param);
                }
                return true;
            case "voice": {
                VoiceController voice = VoiceController.getInstance(app);
                // The spoken prompt runs on the voice controller's own handler, not on
                // mainHandler.
                voice.handler.post(new SpeakTask(voice, "task", 3));
                return true;
            }
            case "none":
                // none does nothing yet reports the action as known.
                return true;
            default:
                return false;
        }
    }

    // 按 RETRY_DELAYS 的第 i 档延时复查一次播放；档位用完就停。
    public static void scheduleRetry(int seq, int i) {
        // Example: i 0 → 1500 ms, i 5 → 5000 ms, i 6 or more → nothing is posted; the six delays
        // sum to 20 s. The PackageStateTask carries both the sequence number and the index.
        long[] jArr = RETRY_DELAYS;
        if (i >= jArr.length) {
            return;
        }
        mainHandler.postDelayed(new PackageStateTask(seq, i, 1), jArr[i]);
    }


    // 布局里某个窗口位正放着该应用时切到那个位置；侧栏忙、正在拖动或该位状态为 2 时
    // 返回 false。桌面不在时也返回 false。
    public static boolean isHomeSlotFree(String pkg) {
        // true is also returned when there is no maximize state, pkg is null, switching is not
        // allowed or no slot holds the package. false comes only from a missing home, a busy
        // sidebar, an active drag or slot state 2.
        HomeActions actions = homeRef;
        if (actions == null) {
            return false;
        }
        SplitLayout split = actions.activity.splitLayout;
        Arrangement arrangement = split == null ? null : split.maximizeState;
        if (arrangement != null && pkg != null) {
            LayoutConfig recipe = actions.activity.recipeStore.getRecipe();
            SidebarController sc = actions.activity.sidebar;
            if (SidebarController.isSwitchAllowed(recipe)) {
                int[] positions = arrangement.positions;
                // Positions are scanned in arrangement order and only the first slot holding this
                // package counts; the loop stops right after switching to it.
                for (int pos : positions) {
                    WidgetSpec spec = recipe.slots[pos];
                    if (spec.isPackage() && pkg.equals(spec.pkg)) {
                        if (sc.busy || actions.activity.splitLayout.dragNode != null) {
                            return false;
                        }
                        int[][] iArr = actions.activity.slotStates;
                        // The state check is bounds-guarded: a position outside slotStates, or one
                        // with an empty row, skips the check and still switches.
                        if (pos >= 0 && pos < iArr.length) {
                            if (iArr[pos].length > 0 && iArr[pos][0] == 2) {
                                return false;
                            }
                        }
                        sc.switchToWindow(pos);
                        break;
                    }
                }
            }
        }
        return true;
    }

    // 在桌面可见的窗口里挑出当前的地图应用：依次比最大化、焦点位、当前位、是否窗口，
    // 都一样再比最近活跃时间。有浮窗时只认已显示的导航应用，否则只认已装的已知地图。
    public static String findForegroundPackage() {
        HomeActions actions = homeRef;
        if (actions == null) {
            return null;
        }
        HomeActivity activity = actions.activity;
        // null unless the home is present, not destroyed, has a split layout, is not backgrounded,
        // is attached and is not in edit mode.
        if (!activity.destroyed && activity.splitLayout != null && !activity.backgrounded && activity.attached && !activity.inEditMode) {
            int cnt = activity.cardEngine.factory.count();
            // Any card from the factory switches to card-based matching. With none, the search
            // runs only for a non-system uid holding usage-stats permission.
            boolean toplessMayFloat = cnt > 0;
            if (toplessMayFloat || MapLaunchHelper.isNotSystemUid() && AppOpenTracker.hasUsageStatsPermission(activity)) {
                LayoutConfig recipe = activity.recipeStore.getRecipe();
                Arrangement lay = activity.splitLayout.maximizeState;
                // currentSlot is the arrangement's offset, or the recipe default when no maximize
                // state exists.
                int currentSlot = lay != null ? lay.offset : activity.defaultSlot(recipe);
                int maximized = activity.splitLayout.maximizedSlot;
                FloatMapManager fc = FloatMapManager.getInstance(activity);
                ArrayList candidates = new ArrayList();
                // Only slots of the current orientation's tree that the split layout reports
                // visible are examined; one slot can yield several packages through resolvedNames.
                for (Integer slotObj : (ArrayList<Integer>) recipe.currentTree(activity.landscape).slotList()) {
                    int slot = slotObj;
                    if (!activity.splitLayout.isSlotVisible(slot)) {
                        continue;
                    }
                    WidgetSpec[] slots = recipe.slots;
                    boolean window = slots[slot].isPackage();
                    for (String pkg : (ArrayList<String>) slots[slot].resolvedNames()) {
                        // Every candidate must already have a card in cardEngine, in both
                        // branches.
                        if (pkg != null && activity.cardEngine.cards.containsKey(pkg)) {
                            if (toplessMayFloat) {
                                Card card = activity.cardEngine.getCard(pkg);
                                if (card == null || card.getState() != 2
                                        || card.getDisplayId() < 0
                                        || !MapLaunchHelper.isNavApp(activity, pkg)) {
                                    continue;
                                }
                            } else if (!FloatMapManager.isMapPackage(pkg)
                                    || !fc.isInstalled(pkg)) {
                                continue;
                            }
                            // lastUsed is the later of the slot's active time (window slots only)
                            // and the package's active time, each defaulting to 0.
                            Long pkgTime = (Long) activity.packageActiveTimes.get(pkg);
                            long lastPkg = 0L;
                            long lastSlot;
                            if (window) {
                                lastSlot = activity.slotActiveTimes[slot];
                            } else {
                                lastSlot = 0L;
                            }
                            if (pkgTime != null) {
                                lastPkg = pkgTime;
                            }
                            candidates.add(new Candidate(pkg,
                                    slot == maximized,
                                    slot == activity.focusedSlot,
                                    slot == currentSlot,
                                    window,
                                    Math.max(lastSlot, lastPkg)));
                        }
                    }
                }
                Candidate best = null;
                for (Candidate c : (ArrayList<Candidate>) candidates) {
                    // Candidates failing isPlainName are ignored entirely.
                    if (c != null && DeviceHelper.isPlainName(c.pkg)) {
                        boolean better;
                        if (best == null) {
                            better = true;
                        } else {
                            better = false;
                            // Ranking is lexicographic: maximized, then focused, then current
                            // slot, then window, then newer lastUsed. Example: an old maximized
                            // map beats a fresh focused one. With all flags and times equal, the
                            // candidate scanned first stays.
                            if (c.maximized != best.maximized) {
                                better = c.maximized;
                            } else if (c.focused != best.focused) {
                                better = c.focused;
                            } else if (c.current != best.current) {
                                better = c.current;
                            } else if (c.window != best.window) {
                                better = c.window;
                            } else if (c.lastUsed > best.lastUsed) {
                                better = true;
                            }
                        }
                        if (better) {
                            best = c;
                        }
                    }
                }
                if (best != null) {
                    return best.pkg;
                }
            }
        }
        return null;
    }
}
