/*
 * Sets up the launcher process: on creation it installs crash handling, a stall-watchdog trail
 * kept in device-protected preferences, a boot-time task and a hidden-API status text, then builds
 * the shared components once the user is unlocked. initialize() creates the repository, rule
 * store, card engine, media and lyric controllers, account store and weather repo in dependency
 * order, then feeds the stored recipe to applyConfig and registers its broadcast receivers.
 * applyConfig pushes a LayoutConfig into static UI scaling, card ordering and sequencing,
 * performance-tier timings, and the receivers, network callbacks and foreground-app monitoring
 * that enabled rules need. State is shared through the static instance and many static fields of
 * helper classes, so applyConfig must not run before initialize has created floatManager. Trigger
 * and app-open registrations are only rebuilt when their computed sets differ from the current
 * ones.
 */
package cn.elrerex.launcher;

import app.action.AppOpenTracker;
import app.action.AppRepository;
import app.action.BootSoundLog;
import app.action.DeviceHelper;
import app.action.KeyLogHelper;
import app.action.LauncherUtils;
import app.action.LyricController;
import app.action.LyricRuleStore;
import app.action.MapLaunchHelper;
import app.action.MediaSessionHub;
import app.action.NetworkWatcher;
import app.action.ProxyCallbackHandler;
import app.action.RateLimitedLog;
import app.action.RuleApplier;
import app.action.StallWatchdog;
import app.action.TriggerHub;
import app.action.TriggerReceiver;
import app.action.WeatherRepo;
import app.desktop.LayoutConfig;
import app.desktop.NamedValue;
import app.desktop.PermissionWizard;
import app.desktop.RecipeStore;
import app.desktop.Rule;
import app.desktop.WidgetSpec;
import app.engine.Card;
import app.engine.CardEngine;
import app.engine.DisplayLog;
import app.engine.DisplayWatcher;
import app.engine.FloatMapManager;
import app.engine.FloatMapScanner;
import app.launcher.AppStateSaver;
import app.launcher.AppUtils;
import app.launcher.BackgroundTask2;
import app.launcher.CrashHandler;
import app.launcher.CrashReporter;
import app.launcher.DispatchTask;
import app.launcher.EventReceiver;
import app.launcher.ImageLoadTask;
import app.launcher.LaunchCallback;
import app.launcher.LauncherTask2;
import app.launcher.LyricCache;
import app.launcher.MultiCallback;
import app.launcher.ResultPoster;
import app.launcher.TabMatcher;
import app.launcher.TaskCallback;
import app.launcher.TaskHandler;
import app.launcher.UiHandlers;
import app.net.AccountStore;
import app.net.ApiClient;
import app.net.AppExecutors;
import app.pet.BackgroundTask;
import app.pet.PetCloudSync;
import app.pet.PetSwitchListener;
import app.shell.ResizeCompat;
import app.task.BackgroundJob;
import app.ui.FontManager;
import app.ui.UiStyle;
import app.widget.LyricView;
import app.widget.MarqueeTextView;
import app.widget.PlayerWidget;
import app.widget.WidgetUtils;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import cn.elrerex.launcher.system.BallService;
import cn.elrerex.launcher.system.KeyMapService;
import cn.elrerex.launcher.system.LyricNotificationListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

/**
 * Process-wide application object; onCreate stores it in the static instance, and initialize reads
 * its account store back through that field.
 */
public class YecaiApp extends Application {
    public AppRepository hub;
    public RecipeStore ruleEngine;
    public CardEngine floatManager;
    /**
     * Assigned first in onCreate, so code reached later from initialize, such as the pet sync
     * setup, can read it.
     */
    public static YecaiApp instance;
    /**
     * Non-null only while onCreate is waiting for the user to unlock; initialize unregisters it
     * and sets it back to null.
     */
    public EventReceiver userUnlockReceiver;
    public MediaSessionHub bridge;
    /**
     * Makes initialize run once; it only becomes true after applyConfig and the first recipe
     * listener are in place.
     */
    public boolean initialized;
    public LyricController manager;
    /**
     * Performance tier 1..3 chosen in applyConfig: 1 uses the slowest ticks and turns off lyric
     * steps, effect frames and marquee scrolling, while 3 uses the shortest card delays.
     */
    public int mode;
    public AccountStore broadcastHub;
    public WeatherRepo screenMonitor;
    /**
     * Runnables held until initialize finishes; initialize copies the list, clears it, then runs
     * the copies once.
     */
    public final ArrayList<Runnable> pendingTasks = new ArrayList<>();
    public boolean running;
    public boolean paused;
    public boolean configured;
    /** Set when the user leaves through the settings' exit button. */
    public boolean exitRequested;

    /**
     * Applies one LayoutConfig to everything already built, so it needs floatManager to be
     * non-null. It can be called again with a new config. Card and UI values are always
     * overwritten, but receivers, network callbacks and app-open monitoring only change when the
     * sets computed from the enabled rules differ from the current ones.
     */
    public final void applyConfig(LayoutConfig config) {
        CardEngine engine = floatManager;
        float scale = config.slopScale;

        engine.scale = scale;
        // Existing cards get the new scale straight away; cards created later take engine.scale.
        for (Card card : engine.cards.values()) card.setScale(scale);


        int dpi = config.uiDpi;
        // A dpi of zero or below means no override. Otherwise it is held to 100..500, so 80
        // becomes 100, 640 becomes 500 and 320 stays. With an override uiScale is forcedDpi /
        // screenDpi (320 / 160 = 2.0); without one it falls back to screenScale.
        UiStyle.forcedDpi = dpi <= 0 ? 0 : Math.max(100, Math.min(500, dpi));
        UiStyle.uiScale = UiStyle.forcedDpi > 0 ? (float) UiStyle.forcedDpi /
                UiStyle.screenDpi : UiStyle.screenScale;

        CardEngine slotEngine = floatManager;
        Map appDpi = config.appDpi;
        int windowDpi = config.windowDpi;

        // The per-title map is copied into a new HashMap, and each card takes its own entry or
        // windowDpi as its priority. A card titled A with entry 5 gets 5; a card without an entry
        // gets windowDpi.
        slotEngine.slotOverrides = new HashMap<>(appDpi);
        slotEngine.defaultOrder = windowDpi;
        for (Card card : slotEngine.cards.values()) {
            Integer own = (Integer) slotEngine.slotOverrides.get(card.getTitle());
            card.setPriority(own != null ? own : slotEngine.defaultOrder);
        }

        CardEngine gate = floatManager;
        boolean now = config.windowSequential;

        // Only a change of windowSequential does anything. Switching it off starts each queued
        // card that is also in allowed, empties the queue, clears currentPkg and cancels the
        // pending check. A refresh is scheduled only if some started card reports state 1.
        if (gate.pending != now) {
            gate.pending = now;
            if (!now) {
                boolean release = false;
                // Loops over a snapshot, so the loop stays valid even if start() changes
                // waitQueue; the queue is cleared afterwards anyway.
                for (String pkg : new ArrayList<>(gate.waitQueue)) {
                    final Card c = gate.cards.get(pkg);
                    if (c != null && gate.allowed.contains(pkg)) {  // ★ 只报允许的卡
                        c.start();
                        if (c.getState() == 1) release = true;
                    }
                }
                gate.waitQueue.clear();
                gate.currentPkg = null;
                gate.handler.removeCallbacks(gate.checkTask);
                if (release) gate.scheduleRefresh();
            }
        }

        // fontBase and fontUi look like percentages: 100 × 100 / 10000 × 1.1 gives 1.1. The
        // result is then held within 0.85..2.2.
        UiStyle.textScale = Math.max(0.85f, Math.min(2.2f,
                Math.max(0.85f, Math.min(2.2f, config.fontBase * config.fontUi / 10000f * 1.1f))));
        // Any family other than "system" turns custom fonts on. Only values starting with "file:"
        // load a typeface. This will throw if digitFont is null.
        UiStyle.customFontsEnabled = !"system".equals(config.digitFont);
        UiStyle.customTypeface = config.digitFont.startsWith("file:")
                ? FontManager.loadTypeface(this, config.digitFont) : null;

        // A null or empty uiFace clears both the base and bold typefaces; otherwise bold is
        // derived from the loaded base.
        Typeface base = config.uiFace == null || config.uiFace.isEmpty() ? null
                : FontManager.loadTypeface(this, config.uiFace);
        UiStyle.baseTypeface = base;
        UiStyle.boldTypeface = base == null ? null
                : Typeface.create(base, Typeface.BOLD);

        // Same percentage product without the 1.1 factor: fontBase 100 and fontWidget 120 give
        // 1.2, held within 0.65..2.6.
        UiStyle.dimensionScale = Math.max(0.65f, Math.min(2.6f,
                Math.max(0.65f, Math.min(2.6f, config.fontBase * config.fontWidget / 10000f))));
        // fontBase 100 and fontLyric 150 give 1.5, held within 0.8..3.0; the same value also
        // becomes WidgetUtils.fontFactor below.
        LyricView.setGlobalScale(Math.max(0.8f, Math.min(3.0f, config.fontBase * config.fontLyric / 10000f)));

        WidgetUtils.fontFactor = Math.max(0.8f, Math.min(3.0f,
                Math.max(0.8f, Math.min(3.0f, config.fontBase * config.fontLyric / 10000f))));

        // The ball service receives the whole config on every apply.
        BallService.applyConfig(this, config);

        int tier = config.perfTier;
        // Any tier other than 1, 2 or 3, for example 0, falls back to the device's detected tier.
        if (tier != 1 && tier != 2 && tier != 3) tier = LauncherUtils.getDeviceTier(this);
        this.mode = tier;
        // Tier 1 ticks the player every 1000 ms, the other tiers every 500 ms.
        PlayerWidget.setTickMs(tier == 1 ? 1000L : 500L);
        LyricView.setStepEnabled((this.mode != 1));
        // Effect frame interval: 0 for tier 1, 33 ms (about 30 fps) for tier 2 and 16 ms (about 60
        // fps) for tier 3.
        LyricView.setFxFrameMs(this.mode == 1 ? 0L : (this.mode == 2 ? 33L : 16L));
        MarqueeTextView.setScrolling((this.mode != 1));
        CardEngine cards = floatManager;

        // Tier 1 uses 4000/6000 ms, tier 3 uses 1500/3000 ms and tier 2 uses 2500/4000 ms.
        // longDelay is kept at least as large as shortDelay.
        long shortStep = mode == 1 ? 4000L : mode == 3 ? 1500L : 2500L;
        long longStep = mode == 1 ? 6000L : mode == 3 ? 3000L : 4000L;
        cards.shortDelay = Math.max(0L, shortStep);
        cards.longDelay = Math.max(cards.shortDelay, longStep);

        // Set before the trigger work below, which registers receivers and reads system services
        // through this context.
        TriggerHub.appContext = getApplicationContext();
        HashSet triggers = new HashSet<>();
        HashSet launchWatch = new HashSet<>();
        // Disabled rules add nothing. A condition key starting with bt_dev_ adds bt_watch, so
        // Bluetooth connect and disconnect broadcasts are subscribed even when the rule's own
        // trigger is something else.
        for (Rule rule : config.tasks) {
            if (!rule.enabled) continue;
            triggers.add(rule.trigger);
            // Launch-trigger rules with a non-empty param add that package to the app-open watch
            // set.
            if (rule.isLaunchTrigger() && !rule.param.isEmpty())
                launchWatch.add(rule.param);
            for (NamedValue c : rule.conds)
                if (c.key.startsWith("bt_dev_")) triggers.add("bt_watch");
        }
        // 系统身份时挂 OnUidImportanceListener 监听前台，否则延时轮询
        AppOpenTracker.context = TriggerHub.appContext.getApplicationContext();
        // When the watch set is unchanged, the tracker is left alone. Otherwise foreground entries
        // for packages no longer watched are dropped first.
        HashSet incoming = new HashSet<>(launchWatch);
        if (!incoming.equals(AppOpenTracker.monitoredPackages)) {
            boolean wasEmpty = AppOpenTracker.monitoredPackages.isEmpty();
            AppOpenTracker.monitoredPackages = incoming;
            AppOpenTracker.foregroundPackages.retainAll(incoming);
            // Going from some watched packages to none removes the importance listener (looked up
            // by reflection, with any failure ignored) and clears the polling state and all
            // per-package records.
            if (AppOpenTracker.monitoredPackages.isEmpty()) {
                if (!wasEmpty) {
                    if (AppOpenTracker.lastState != null) {
                        try {
                            android.app.ActivityManager am = AppOpenTracker.context.getSystemService(android.app.ActivityManager.class);
                            if (am != null) {
                                Class<?> l = Class.forName("android.app.ActivityManager$OnUidImportanceListener");
                                ActivityManager.class.getMethod("removeOnUidImportanceListener", l).invoke(am, AppOpenTracker.lastState);
                            }
                        } catch (Throwable ignored) {
                        }
                        AppOpenTracker.lastState = null;
                    }
                    AppOpenTracker.initialized = false;
                    AppOpenTracker.mainHandler.removeCallbacks(AppOpenTracker.noopListener);
                    AppOpenTracker.foregroundPackages.clear();
                    AppOpenTracker.lastBackgroundTimes.clear();
                    AppOpenTracker.suppressedPackages.clear();
                }
            } else {
                // Going from none to some scans running processes once. Without system uid it arms
                // a polled check 2000 ms later. With system uid it registers a dynamic proxy for
                // the listener interface with an IMPORTANCE_FOREGROUND cutoff and keeps it in
                // lastState so it can be removed later.
                if (wasEmpty) {
                    AppOpenTracker.scanRunningProcesses();
                    if (!MapLaunchHelper.isSystemUid()) {
                        AppOpenTracker.lastQueryTime = System.currentTimeMillis();
                        AppOpenTracker.initialized = true;
                        AppOpenTracker.mainHandler.removeCallbacks(AppOpenTracker.noopListener);
                        AppOpenTracker.mainHandler.postDelayed(AppOpenTracker.noopListener, 2000L);
                    } else if (AppOpenTracker.lastState == null) {
                        try {
                            android.app.ActivityManager am = AppOpenTracker.context.getSystemService(android.app.ActivityManager.class);
                            if (am != null) {
                                Class<?> l = Class.forName("android.app.ActivityManager$OnUidImportanceListener");
                                Object proxy = Proxy.newProxyInstance(
                                        AppOpenTracker.class.getClassLoader(), new Class<?>[]{l},
                                        new ProxyCallbackHandler(0));
                                ActivityManager.class.getMethod("addOnUidImportanceListener",
                                        l, int.class).invoke(am, proxy,
                                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                                AppOpenTracker.lastState = proxy;
                            }
                        } catch (Throwable t) {
                            // On failure lastState stays null, so the next transition from an
                            // empty set tries to register again.
                            AppUtils.logWarning("\u524d\u53f0\u76d1\u542c\u6302\u4e0d\u4e0a: ", t, "YecaiAppOpen");
                            AppOpenTracker.lastState = null;
                        }
                    }
                } else {
                    // A changed but still non-empty set only rescans; the listener or polling
                    // already set up stays.
                    AppOpenTracker.scanRunningProcesses();
                }
                AppOpenTracker.monitoredPackages.size();
            }
        }
        // These three triggers are left out of the comparison and subscription below, so they
        // never cause a receiver or network callback to be registered.
        triggers.remove("app_open");
        triggers.remove("desktop_start");
        triggers.remove("boot");
        // With an unchanged set the existing receiver and network callbacks are kept. With a
        // changed set the old receiver is unregistered first, ignoring IllegalArgumentException if
        // it is not registered.
        if (!triggers.equals(TriggerHub.enabledEvents)) {
            TriggerHub.enabledEvents = triggers;

            if (TriggerHub.eventCallback != null) {
                try {
                    TriggerHub.appContext.unregisterReceiver(TriggerHub.eventCallback);
                } catch (IllegalArgumentException ignored) {
                }
                TriggerHub.eventCallback = null;
            }
            // The LinkedHashSet removes duplicates: screen_on and unlocked both add
            // ACTION_SCREEN_ON, and the filter gets it only once.
            Set actions = new LinkedHashSet<>();
            if (triggers.contains("screen_on")) actions.add(Intent.ACTION_SCREEN_ON);
            if (triggers.contains("screen_off")) actions.add(Intent.ACTION_SCREEN_OFF);
            if (triggers.contains("unlocked")) {
                actions.add(Intent.ACTION_USER_PRESENT);
                actions.add(Intent.ACTION_SCREEN_ON);
            }
            if (triggers.contains("shutdown")) {
                actions.add(Intent.ACTION_SHUTDOWN);
                actions.add("android.intent.action.QUICKBOOT_POWEROFF");
            }
            if (triggers.contains("bt_on") || triggers.contains("bt_off"))
                actions.add(BluetoothAdapter.ACTION_STATE_CHANGED);
            if (triggers.contains("bt_dev_on") || triggers.contains("bt_dev_off")
                    || triggers.contains("bt_watch")) {
                actions.add(BluetoothDevice.ACTION_ACL_CONNECTED);
                actions.add(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                // 重新订阅时把当前已连着的蓝牙地址登记上
                java.util.Set<String> liveBt = TriggerHub.getConnectedBluetoothAddresses(TriggerHub.appContext);
                if (liveBt != null) TriggerHub.connectedBtAddresses.addAll(liveBt);
            }
            if (triggers.contains("power_on"))
                actions.add(Intent.ACTION_POWER_CONNECTED);
            if (triggers.contains("power_off"))
                actions.add(Intent.ACTION_POWER_DISCONNECTED);
            if (triggers.contains("usb_on"))
                actions.add(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            if (triggers.contains("usb_off"))
                actions.add(UsbManager.ACTION_USB_DEVICE_DETACHED);
            if (triggers.contains("headset_on") || triggers.contains("headset_off")) {
                actions.add(Intent.ACTION_HEADSET_PLUG);
                // The headset state is reset to -1 each time the subscription is rebuilt.
                TriggerHub.headsetState = -1;
            }
            if (triggers.contains("amap_ready") || triggers.contains("amap_nav_start")
                    || triggers.contains("amap_nav_end")) {
                actions.add("AUTONAVI_STANDARD_BROADCAST_SEND");
            }
            if (triggers.contains("fyt_wake")) {
                actions.add("com.fyt.boot.ACCON");
                actions.add("com.glsx.boot.ACCON");
            }
            if (triggers.contains("fyt_sleep")) {
                actions.add("com.fyt.boot.ACCOFF");
                actions.add("com.glsx.boot.ACCOFF");
            }
            if (triggers.contains("fyt_wake") || triggers.contains("fyt_sleep"))
                actions.add("com.syu.ms");
            // A receiver is registered only when at least one action is wanted; otherwise
            // eventCallback stays null.
            if (!actions.isEmpty()) {
                IntentFilter filter = new IntentFilter();
                for (Iterator it = actions.iterator(); it.hasNext();) {
                    Object act = it.next();
                    filter.addAction((String) act);
                }
                TriggerReceiver rx = new TriggerReceiver(7);
                TriggerHub.eventCallback = rx;
                MapLaunchHelper.registerReceiverCompat(TriggerHub.appContext, rx, filter, true);
            }
            // The Wi-Fi and cellular callbacks are each kept while still wanted, removed when not,
            // and created only when wanted and absent. The current transport state is read before
            // registering, so the first callback event can be compared against it.
            ConnectivityManager cm = TriggerHub.appContext.getSystemService(ConnectivityManager.class);
            if (cm != null) {
                boolean wantWifi = triggers.contains("wifi_on") || triggers.contains("wifi_off");
                boolean wantCellular = triggers.contains("cell_on") || triggers.contains("cell_off");
                if (TriggerHub.wifiCallback != null && !wantWifi) {
                    try {
                        cm.unregisterNetworkCallback(TriggerHub.wifiCallback);
                    } catch (Throwable t) {
                        RateLimitedLog.logError("TriggerHub#1", t);
                    }
                    TriggerHub.wifiCallback = null;
                }
                if (TriggerHub.cellCallback != null && !wantCellular) {
                    try {
                        cm.unregisterNetworkCallback(TriggerHub.cellCallback);
                    } catch (Throwable t) {
                        RateLimitedLog.logError("TriggerHub#1", t);
                    }
                    TriggerHub.cellCallback = null;
                }
                if (wantWifi && TriggerHub.wifiCallback == null) {
                    TriggerHub.enabled =
                            TriggerHub.hasNetworkTransport(cm, NetworkCapabilities.TRANSPORT_WIFI);

                    TriggerHub.registerNetCallback(
                            cm, NetworkCapabilities.TRANSPORT_WIFI, TriggerHub.wifiCallback = new NetworkWatcher(true));
                }
                if (wantCellular && TriggerHub.cellCallback == null) {
                    TriggerHub.active =
                            TriggerHub.hasNetworkTransport(cm, NetworkCapabilities.TRANSPORT_CELLULAR);
                    TriggerHub.registerNetCallback(
                            cm, NetworkCapabilities.TRANSPORT_CELLULAR, TriggerHub.cellCallback = new NetworkWatcher(false));
                }
                // Marks the change time 2000 ms ahead of the current uptime on every trigger-set
                // change.
                TriggerHub.lastChangeTime = SystemClock.uptimeMillis() + 2000;
            }
            if (!triggers.isEmpty())
                triggers.toString();
        }

        // Runs on every apply, outside the trigger-set comparison.
        KeyMapService.syncEnabledState(this, config);


        KeyLogHelper.appContext = getApplicationContext();
        KeyLogHelper.config = config;
        // logStarted makes sure the DispatchTask is added to ResizeCompat's listeners only once
        // per process, while refreshSources runs on every apply.
        if (!KeyLogHelper.logStarted) {
            KeyLogHelper.logStarted = true;
            ResizeCompat.listeners.add(new DispatchTask(17));
        }
        KeyLogHelper.refreshSources();
    }


    /**
     * Builds the components in dependency order: hub before the rule store and card engine, and
     * the bridge before the lyric controller. It then applies the recipe, registers listeners and
     * receivers, and starts background syncs. The initialized flag makes repeated calls from
     * onCreate or the unlock receiver return early.
     */
    public final void initialize() {
        if (initialized) return;
        // Reached from the unlock path: the one-shot unlock receiver is removed so it cannot call
        // in again.
        if (userUnlockReceiver != null) {
            try {
                unregisterReceiver(userUnlockReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            userUnlockReceiver = null;
        }

        hub = new AppRepository(this);

        // Gives 1 without system uid and 2 with it.
        WidgetSpec.maxFontWidgets = Math.max(1, MapLaunchHelper.isNotSystemUid() ? 1 : 2);


        ruleEngine = new RecipeStore(this, hub);

        ResizeCompat.appContext = getApplicationContext();
        // With system uid a LyricCache session holder is created. Otherwise the first run seeds
        // pipMode from granted_once (default false), and later runs keep whatever pipMode is
        // stored.
        if (MapLaunchHelper.isSystemUid()) {
            ResizeCompat.sessionHolder = new LyricCache(ResizeCompat.appContext);
        } else {

            SharedPreferences sp = ResizeCompat.appContext.getSharedPreferences("shizuku", 0);
            if (!sp.contains("pipMode")) {
                sp.edit().putBoolean("pipMode", sp.getBoolean("granted_once", false)).apply();
            }
            ResizeCompat.enabled = sp.getBoolean("pipMode", false);
        }


        // Must exist before applyConfig, which dereferences floatManager throughout.
        floatManager = new CardEngine(this, hub);

        bridge = new MediaSessionHub(this);
        manager = new LyricController(this, bridge, new LyricRuleStore(this));
        broadcastHub = new AccountStore(this);
        // ApiClient's static unauthorizedListener is pointed at a ResultPoster over the account
        // store just built.
        ApiClient.unauthorizedListener = new ResultPoster(broadcastHub);


        screenMonitor = new WeatherRepo(this);

        if (android.os.Process.myUid() == android.os.Process.SYSTEM_UID)
            LyricNotificationListener.ensureEnabled(this);

        // Needs broadcastHub, so it comes after the account store is created.
        floatManager.setTrimLevel(broadcastHub.getDeviceLimit());


        broadcastHub.listeners.addIfAbsent(new AppStateSaver(this));
        ResizeCompat.listeners.add(new LauncherTask2(this, 0));


        // The floating-map scan, stale-map close, display tracking and permission wizard are set
        // up only without system uid.
        if (MapLaunchHelper.isNotSystemUid()) {
            FloatMapScanner scanner = FloatMapScanner.getInstance(this);
            AppRepository repo = hub;
            // started makes the scan setup run once. Stored values look like "12345:1"; only
            // values ending in ":1" count, and the part before ':' is the stamp. Uninstalled
            // packages and unparsable stamps are skipped. Each package goes into the preferred or
            // other group depending on whether its name and label match.
            if (!scanner.started) {
                scanner.started = true;
                PackageManager pm = scanner.context.getPackageManager();
                Map<String, ?> all = scanner.context.getSharedPreferences("floatscan2", 0).getAll();
                HashMap<String, Long> preferred = new HashMap<>();
                HashMap<String, Long> others = new HashMap<>();
                // 记录形如 "时间:1"，按包分成两组
                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof String && ((String) value).endsWith(":1")) {
                        try {
                            long stamp = Long.parseLong(((String) value).substring(0, ((String) value).indexOf(':')));
                            ApplicationInfo info = pm.getApplicationInfo(entry.getKey(), 0);
                            (FloatMapScanner.matches(entry.getKey(), FloatMapScanner.getAppLabel(pm, info)) ? preferred : others)
                                    .put(entry.getKey(), stamp);
                        } catch (NumberFormatException | PackageManager.NameNotFoundException ignored) {
                        }
                    }
                }
                FloatMapScanner.floatingMapApps = FloatMapScanner.sortedKeys(preferred);
                FloatMapScanner.otherApps = FloatMapScanner.sortedKeys(others);
                // The refresh listener is added to the repository so later app changes rescan; one
                // refresh also runs now.
                Runnable listener = () -> scanner.refresh();
                repo.changeListeners.addIfAbsent(listener);
                scanner.refresh();
            }

            FloatMapManager mapManager = FloatMapManager.getInstance(this);
            // Each installed candidate package is sent a close-map broadcast addressed only to it,
            // and failures are logged per package. Both shown flags are then reset.
            for (String pkg : (ArrayList<String>) FloatMapManager.getCandidatePackages()) {
                if (!mapManager.isInstalled(pkg)) continue;
                try {
                    mapManager.context.sendBroadcast(new Intent("com.autonavi.plus.closemap").setPackage(pkg));
                } catch (Throwable t) {
                    Log.w("YecaiFloatMap", "closeStale " + pkg + ": " + t);
                }
            }
            mapManager.shown = false;
            mapManager.hasShownMap = false;

            // Locking on DisplayLog.class together with the listening flag registers the display
            // listener once per process. Existing non-ignored displays are recorded by id before
            // listening starts on the main looper.
            synchronized (DisplayLog.class) {
                if (!DisplayLog.listening) {
                    DisplayLog.listening = true;
                    DisplayManager dm = getSystemService(DisplayManager.class);
                    if (dm != null) {
                        try {
                            for (Display display : dm.getDisplays()) {
                                if (!DisplayLog.isIgnored(display)) {
                                    DisplayLog.displays.put(display.getDisplayId(), DisplayLog.describe(display));
                                }
                            }
                            dm.registerDisplayListener(new DisplayWatcher(dm),
                                    new Handler(Looper.getMainLooper()));
                        } catch (Throwable t) {
                            Log.w("YecaiFloat", "\u5c4f\u5e55\u53d8\u5316\u76d1\u542c\u6302\u4e0d\u4e0a: " + t);
                        }
                    }
                }
            }

            // The wizard is wrapped in a TaskCallback that becomes the store's owner; the recipe
            // is saved only when applyRecipe returns true.
            PermissionWizard wizard =
                    new PermissionWizard(new UiHandlers(0), new TabMatcher(this, 0),
                            new TabMatcher(this, 1));
            RecipeStore store = ruleEngine;
            store.owner = new TaskCallback(5, this, wizard);
            if (store.applyRecipe(store.getRecipe())) {
                store.save();
            }
        }

        // Runs for both uids, after all components it touches exist.
        applyConfig(ruleEngine.getRecipe());

        ruleEngine.addListener(new LaunchCallback(this, 0));
        initialized = true;

        // The same map broadcast action is registered three times, each with a different
        // TriggerReceiver kind (0, 1 and 3); time ticks and system-dialog closes get their own
        // receivers.
        MapLaunchHelper.registerReceiverCompat(this, new TriggerReceiver(0), new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND"), true);
        MapLaunchHelper.registerReceiverCompat(this, new TriggerReceiver(1), new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND"), true);
        MapLaunchHelper.registerReceiverCompat(this, new TriggerReceiver(2), new IntentFilter(Intent.ACTION_TIME_TICK), false);
        MapLaunchHelper.registerReceiverCompat(this, new TriggerReceiver(3), new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND"), true);
        ruleEngine.addListener(new LaunchCallback(this, 1));
        MapLaunchHelper.registerReceiverCompat(this, new TriggerReceiver(4), new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), false);
        // Copying and clearing before running means a task that adds to pendingTasks cannot
        // disturb this loop.
        ArrayList<Runnable> tasks = new ArrayList<>(pendingTasks);
        pendingTasks.clear();
        for (Runnable task : tasks) task.run();

        // Crash upload defaults to on. The flag is read from device-protected storage when that
        // context can be created, and any failure leaves it true.
        boolean crashReportOn = true;
        try {
            Context crashContext = getApplicationContext();
            try {
                crashContext = crashContext.createDeviceProtectedStorageContext();
            } catch (Throwable ignored) {
            }
            crashReportOn = crashContext.getSharedPreferences("crash", 0).getBoolean("on", true);
        } catch (Throwable ignored) {
        }
        if (crashReportOn)
            AppExecutors.runOnDownloadThread(new TaskHandler(0, getApplicationContext()), null, null);

        // The started flag makes the pet sync set up once. signedIn captures the current token
        // state in an array the listener shares, and the first background task runs 30 s later.
        if (!PetCloudSync.started) {
            PetCloudSync.started = true;
            Context petContext = getApplicationContext();
            AccountStore account = YecaiApp.instance.broadcastHub;
            boolean[] signedIn = {account.hasToken()};
            account.listeners.addIfAbsent(new PetSwitchListener(account, signedIn, petContext));
            PetCloudSync.handler.postDelayed(new BackgroundTask(0, petContext), 30000L);
        }

        // 歌词规则每天最多自动同步一次
        LyricRuleStore rules = manager.settings;
        // Starts a sync when autoAt is unset, when at least 86,400,000 ms (24 h) have passed, or
        // when the clock reads earlier than autoAt. autoAt is written before the sync starts, so a
        // sync that fails waits for the next window.
        LauncherTask2 onSynced = new LauncherTask2(this, 1);
        SharedPreferences rulePrefs = rules.context.getSharedPreferences("lyric_rules", 0);
        long nowMs = System.currentTimeMillis();
        long autoAt = rulePrefs.getLong("autoAt", 0L);
        if (autoAt <= 0L || nowMs - autoAt >= 86400000L || nowMs < autoAt) {
            rulePrefs.edit().putLong("autoAt", nowMs).apply();
            // The callback captures rules.version as it is at this moment, along with the task to
            // run after syncing.
            ImageLoadTask callback = new ImageLoadTask(rules, rules.version, onSynced);
            AppExecutors.runOnDownloadThread(new BackgroundJob(11), new RuleApplier(0, rules, callback),
                    new MultiCallback(callback, 15));
        }
    }


    /**
     * Sets up crash handling, the stall trail, the boot-time task and the hidden-API status, then
     * runs initialize at once if the user is unlocked, or after USER_UNLOCKED otherwise.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        // Set before anything else, so components created later can reach the application
        // statically.
        instance = this;
        Context appContext = getApplicationContext();
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(CrashReporter.activityCallbacks);
        }
        // The previous default handler is passed into CrashHandler, so it stays reachable after
        // the replacement.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(appContext, previousHandler));

        // A failure while opening or writing the trail prefs breaks out of this labelled block, so
        // no watchdog thread is started.
        trail:
        synchronized (StallWatchdog.class) {
            // A non-null handler means the watchdog is already running in this process, and the
            // setup is skipped.
            if (StallWatchdog.handler == null) {
                try {
                    StallWatchdog.prefs = getApplicationContext().createDeviceProtectedStorageContext()
                            .getSharedPreferences("freeze_trail", 0);
                    int bootId;
                    try {
                        // When boot_count cannot be read, the boot moment in minutes stands in for
                        // it: wall time 6,000,000 ms minus 600,000 ms since boot gives 90.
                        bootId = Settings.Global.getInt(getContentResolver(), "boot_count");
                    } catch (Throwable t) {
                        // 拿不到开机次数时用开机时刻（分钟）区分每次开机
                        bootId = (int) ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60000L);
                    }
                    int lastBoot = StallWatchdog.prefs.getInt("boot", -1);
                    SharedPreferences.Editor editor = StallWatchdog.prefs.edit();
                    // A new boot keeps a snapshot of the old trail in prev, clears the counters
                    // and stores the new boot id. The same boot only adds one to restarts. commit
                    // writes synchronously before the thread starts.
                    if (lastBoot != bootId) {
                        editor.putString("prev", StallWatchdog.snapshot(StallWatchdog.prefs, true));
                        editor.remove("alive").remove("mainOk").remove("busy").remove("busyAt").remove("stalls")
                                .remove("restarts");
                        editor.putInt("boot", bootId);
                    } else {
                        editor.putInt("restarts", StallWatchdog.prefs.getInt("restarts", 0) + 1);
                    }
                    editor.commit();
                } catch (Throwable t) {
                    Log.w("YecaiTrail", "\u811a\u5370\u5b58\u4e0d\u4e86: " + t);
                    StallWatchdog.prefs = null;
                    break trail;
                }
                // The heartbeat runs on its own HandlerThread, so it keeps running while the main
                // thread is blocked; startedAt is taken just before the first post.
                HandlerThread thread = new HandlerThread("yecai-trail");
                thread.start();
                StallWatchdog.handler = new Handler(thread.getLooper());
                StallWatchdog.startedAt = SystemClock.uptimeMillis();
                StallWatchdog.handler.post(StallWatchdog.heartbeat);
            }
        }

        // 只在开机后三分钟内启动
        if (!BootSoundLog.started && SystemClock.elapsedRealtime() <= 180000L) {
            // The task receives the handler and the self array, which is filled before post runs,
            // so it has a reference to itself.
            BootSoundLog.started = true;
            Context recorderContext = getApplicationContext();
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable[] self = new Runnable[1];
            handler.post(self[0] = new BackgroundTask2(recorderContext, handler, self, 12));
        }

        // Only the system uid tries to lift the hidden-API restriction, using the library's "L"
        // prefix, which covers every class descriptor. The status text depends on whether the
        // restriction was reported as absent, unknown (null), or still checkable after the
        // exemption attempt.
        if (android.os.Process.myUid() != android.os.Process.SYSTEM_UID) {
            DeviceHelper.hiddenApiStatus = "\u975e\u7cfb\u7edf\u8eab\u4efd\uff0c\u4e0d\u6d89\u53ca";
        } else {
            Boolean restricted = DeviceHelper.isHiddenApiRestricted();
            if (Boolean.FALSE.equals(restricted)) {
                DeviceHelper.hiddenApiStatus = "\u672a\u53d7\u9650\uff08\u7cfb\u7edf\u5df2\u653e\u884c\uff09";
            } else {
                boolean exempted;
                try {
                    exempted = HiddenApiBypass.addHiddenApiExemptions("L");
                } catch (Throwable t) {
                    Log.w("YecaiHiddenApi", "\u89e3\u9664\u975e SDK \u63a5\u53e3\u9650\u5236\u5931\u8d25", t);
                    exempted = false;
                }
                if (restricted == null) {
                    DeviceHelper.hiddenApiStatus = exempted ? "\u5df2\u5c1d\u8bd5\u89e3\u9664\uff08\u5b89\u5353 9\uff09"
                            : "\u89e3\u9664\u6ca1\u6210\u529f\uff08\u5b89\u5353 9\uff09";
                } else {
                    Boolean restrictedAfter = DeviceHelper.isHiddenApiRestricted();
                    DeviceHelper.hiddenApiStatus = exempted && Boolean.FALSE.equals(restrictedAfter)
                            ? "\u5df2\u89e3\u9664\uff08\u7b7e\u540d\u6821\u9a8c\u88ab\u5173\u7684\u786c\u88c5\u673a\uff09"
                            : "\u53d7\u9650\uff0c\u89e3\u9664\u6ca1\u6210\u529f";
                }
            }
        }


        // Runs before initialize, which reaches applyConfig, and applyConfig reads
        // UiStyle.screenDpi and screenScale.
        UiStyle.updateScale(this);



        UserManager um = getSystemService(UserManager.class);
        // A missing UserManager is treated as unlocked. Otherwise the receiver is registered first
        // and the unlock state is checked again, so an unlock that lands between the check and the
        // registration still initializes. The initialized flag keeps a second call harmless.
        if (um == null || um.isUserUnlocked()) {

            initialize();
        } else {

            // 用户未解锁时等 USER_UNLOCKED 再初始化
            userUnlockReceiver = new EventReceiver(this, 1);
            MapLaunchHelper.registerReceiverCompat(this, userUnlockReceiver, new IntentFilter(Intent.ACTION_USER_UNLOCKED), false);

            if (um.isUserUnlocked()) initialize();
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);

        try {
            DeviceHelper.trimMemory(level);
        } catch (Throwable t) {
            RateLimitedLog.logError("MemRelief", t);
        }
    }
}
