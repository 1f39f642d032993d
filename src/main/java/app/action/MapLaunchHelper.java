/*
 * Static helpers for choosing and driving a navigation map app, opening apps, settings pages and
 * home screens, and answering small device, identity and permission questions. Navigation starts
 * in navigateWithCallback or navigateHomeOrCompany. These call resolveMapApp to get a package plus
 * a reason code and log the choice through showStatus. They then wait for map broadcasts, start a
 * cloud lookup, or drop to navigateTo, which builds an intent for each map type and ends in
 * startNavIntent or a bare geo: intent. sendAfterMapReady controls the order of making the map
 * visible and running the send. The static fields displayId, sdkIntCache, lastBroadcastAt and
 * themeSent are shared by every caller. An automation log is kept in the "autolog" preferences as
 * tab-separated lines, written by logRoute and appendLog and read back by readLog and
 * buildDiagReport.
 */
package app.action;

import android.app.ActivityOptions;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import app.engine.Card;
import app.engine.CardEngine;
import app.launcher.AppUtils;
import app.launcher.CloudResultHandler;
import app.launcher.UiUpdateTask;
import app.launcher.HomeActions;
import app.launcher.MultiCallback;
import app.launcher.TaskRunner;
import app.launcher.UiTask;
import app.net.AccountStore;
import app.net.ApiClient;
import app.net.AppExecutors;
import app.shell.ResizeCompat;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.YecaiApp;

import rikka.shizuku.Shizuku;

public abstract class MapLaunchHelper {
    /**
     * Value -1 means the SDK level has not been read yet; sdkInt fills it on its first call. Any
     * number of threads can race on that first read, and all of them store the same value.
     */
    public static int sdkIntCache = -1;
    /**
     * The packages sendThemeBroadcast walks; each installed one that is judged running gets its
     * own explicit broadcast.
     */
    public static final java.lang.String[] amapPackages = {"com.autonavi.amapauto", "com.autonavi.amapautolite"};
    public static boolean initialized = false;
    /**
     * Display that launches go to in startNavIntent and launchOnAnyDisplay, and the display
     * frontMapPackage inspects. It is volatile so a write from another thread is seen by the next
     * read; 0 equals Display.DEFAULT_DISPLAY.
     */
    public static volatile int displayId = 0;
    public static long lastCheckAt = 0;
    /**
     * elapsedRealtime timestamp used by sendThemeBroadcast when it cannot see processes: a value
     * within the last 120000 ms counts as "the map is running", and 0 counts as never.
     */
    public static long lastBroadcastAt = 0;
    /**
     * Set only after a theme broadcast reached at least one package. syncTheme skips a repeat only
     * when this is true, so the first sync in each process sends again even if the preferences
     * already record the same mode.
     */
    public static boolean themeSent = false;

    /**
     * Eight compass points, starting at north and going clockwise.
     */
    public static final java.lang.String[] compassLabels = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
    /**
     * Host names for NTP time queries; readNtpTime decodes the 64-bit timestamp format that NTP
     * replies carry.
     */
    public static final java.lang.String[] ntpServers = {"ntp.aliyun.com", "cn.pool.ntp.org", "ntp.tencent.com"};
    /**
     * Asks the package manager whether a vendor permission-editor intent resolves for this package
     * and returns it if so; otherwise it returns the standard application-details settings intent
     * built from a "package:" URI.
     */
    public static android.content.Intent amapPermissionIntent(android.app.Activity activity) {
        android.content.Intent perm = new android.content.Intent("miui.intent.action.APP_PERM_EDITOR");
        perm.putExtra("extra_pkgname", activity.getPackageName());
        if (perm.resolveActivity(activity.getPackageManager()) != null) return perm;
        return new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + activity.getPackageName()));
    }

    /**
     * Java's % keeps the sign of the dividend, so -30 % 360 gives -30, which is then shifted to
     * 330; 725 becomes 5. The result lies in [0, 360) for finite input.
     */
    public static float normalizeAngle(float a) {
        a %= 360f;
        return a < 0f ? a + 360f : a;
    }

    /**
     * Reads 8 bytes at off as big-endian: a 32-bit count of seconds since 1900 and a 32-bit binary
     * fraction of a second. It returns Unix milliseconds. Masking each byte with 0xFFL stops sign
     * extension, so 0xFF adds 255 rather than -1. The caller must ensure off + 8 is not past the
     * end of buf.
     */
    public static long readNtpTime(byte[] buf, int off) {
        long s = 0;
        for (int i = 0; i < 4; i++) s = (s << 8) | (buf[off + i] & 0xFFL);
        long f = 0;
        for (int i = 4; i < 8; i++) f = (f << 8) | (buf[off + i] & 0xFFL);
        // A zero seconds field is returned as 0 rather than being converted into a time in 1900.
        if (s == 0) return 0;
        // 2208988800 is the number of seconds between the NTP epoch (1900) and the Unix epoch
        // (1970). The fraction is scaled to milliseconds: a fraction of 0x80000000 gives
        // 2147483648 * 1000 >>> 32 = 500 ms. f is below 2^32, so f * 1000 stays under 2^42 and
        // cannot overflow a long.
        return (s - 2208988800L) * 1000L + ((f * 1000L) >>> 32);
    }

    // 打开地图应用；它正在前台卡片里时交给卡片打开
    public static void openMapApp(android.content.Context context, java.lang.String pkg, java.lang.String front) {
        // The launch intent can be null when the package has no launcher activity; in that case
        // only launchAppWithFallback is tried.
        android.content.pm.PackageManager pm = context.getPackageManager();
        android.content.Intent launch = pm.getLaunchIntentForPackage(pkg);
        YecaiApp yecaiApp = YecaiApp.instance;
        // The CardEngine is only used once the app instance exists and reports initialized;
        // otherwise it stays null and the card path is skipped.
        CardEngine fm = yecaiApp != null && yecaiApp.initialized ? yecaiApp.floatManager : null;
        // Because && short-circuits, launchInCard runs only when the map is the foreground package
        // and its home slot is free. The RESET_TASK flag is added to the launch intent only at
        // that point. If launchInCard returns false, control falls through to an ordinary launch.
        if (launch != null && fm != null && pkg.equals(front) && app.action.ActionDispatcher.isHomeSlotFree(pkg) && fm.launchInCard(pkg, launch.addFlags(android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))) {
            return;
        }

        // Failure here is only logged; callers such as navigateTo get no signal and carry on with
        // their own steps.
        if (!launchAppWithFallback(context, pkg)) Log.w("YecaiMap", "\u6253\u4e0d\u5f00 " + pkg);
    }

    // 打开应用详情页；分身应用经 LauncherApps 打开
    public static void openAppDetails(android.content.Context context, java.lang.String pkg) {
        // Package strings carrying a user suffix go through LauncherApps for that user, and the
        // details of its first launcher activity are opened. If that list is empty or any call
        // throws, the suffix is removed and the plain details page is used instead.
        if (LauncherUtils.hasUserId(pkg)) {
            try {
                android.content.pm.LauncherApps apps = context.getSystemService(android.content.pm.LauncherApps.class);
                java.util.List<android.content.pm.LauncherActivityInfo> acts = apps.getActivityList(LauncherUtils.stripUserSuffix(pkg), LauncherUtils.getUserHandle(pkg));
                if (acts != null && !acts.isEmpty()) {
                    apps.startAppDetailsActivity(acts.get(0).getComponentName(), LauncherUtils.getUserHandle(pkg), null, null);
                    return;
                }
            } catch (Throwable e) { Log.w("YecaiLaunch", "clone details " + pkg + ": " + e); }
            // Removing the suffix means the "package:" URI below carries the bare package name.
            pkg = LauncherUtils.stripUserSuffix(pkg);
        }
        // Any failure to start settings is ignored, so the call gives no signal when nothing
        // opens.
        try { context.startActivity(new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + pkg)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Throwable ignored) {}
    }

    // 启动指定的桌面
    public static boolean openHome(android.content.Context context, android.content.pm.ResolveInfo home) {
        // Without activityInfo no explicit component can be built, so the method reports failure
        // instead of throwing.
        if (home.activityInfo == null) return false;
        // Targets the exact home activity by class name, with NEW_TASK because the context need
        // not be an Activity.
        android.content.Intent main = new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_HOME).setClassName(home.activityInfo.packageName, home.activityInfo.name).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try { context.startActivity(main); return true; } catch (Throwable e) { AppUtils.logWarning("openHome: ", e, "YecaiLaunch"); return false; }
    }

    // 打开默认桌面设置，没有就打开系统设置
    public static void openSystemSettings(android.content.Context context) {
        // Tried in order: the default-home settings first, then general settings. The first start
        // that does not throw ends the method.
        java.lang.String[] targets = {android.provider.Settings.ACTION_HOME_SETTINGS, android.provider.Settings.ACTION_SETTINGS};
        for (java.lang.String t : targets) {
            try { context.startActivity(new android.content.Intent(t).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)); return; }
            catch (Throwable ignored) {}
        }
        // Shown only when both starts threw; duration 1 is Toast.LENGTH_LONG.
        android.widget.Toast.makeText(context, "\u8fd9\u53f0\u8f66\u673a\u6ca1\u6709\u7cfb\u7edf\u8bbe\u7f6e\u754c\u9762\uff0c\u91ce\u83dc\u6253\u4e0d\u5f00\u9ed8\u8ba4\u684c\u9762\u7684\u8bbe\u7f6e", 1).show();
    }

    /**
     * Turns the rule's trigger and action codes into display labels and joins them with an arrow,
     * adding the result only when it is non-empty. source becomes the status column and
     * describeRoute(rule) becomes the key column of one log line.
     */
    public static void logRoute(android.content.Context context, app.desktop.Rule rule, java.lang.String source, java.lang.String result) {
        java.lang.String trigger = app.desktop.Rule.translate(rule.trigger, app.desktop.Rule.triggerNames, app.desktop.Rule.triggerLabels);
        java.lang.String action = app.desktop.Rule.translate(rule.action, app.desktop.Rule.actionNames, app.desktop.Rule.actionLabels);
        java.lang.StringBuilder detail = new java.lang.StringBuilder(trigger).append(" \u2192 ").append(action);
        if (result != null && !result.isEmpty()) detail.append("\uff1a").append(result);
        appendLog(context, buildLogLine(System.currentTimeMillis(), source, describeRoute(rule), detail.toString()));
    }

    /**
     * Joins five rule fields with '|'; null fields print as "null". buildLogLine later replaces
     * tabs and newlines in it, so it cannot break the line format.
     */
    public static java.lang.String describeRoute(app.desktop.Rule rule) {
        return rule.trigger + "|" + rule.param + "|" + rule.action + "|" + rule.pkg + "|" + rule.actParam;
    }

    /**
     * Synchronized on the class so two concurrent appends cannot read the same old text and drop
     * one another's line within this process. apply() writes to disk asynchronously. A
     * RuntimeException from the preferences is dropped silently.
     */
    public static synchronized void appendLog(android.content.Context context, java.lang.String line) {
        try {
            android.content.SharedPreferences sp = context.getApplicationContext().getSharedPreferences("autolog", 0);
            sp.edit().putString("log", appendLogLine(sp.getString("log", ""), line)).apply();
        } catch (RuntimeException ignored) {}
    }

    // 一条自动化记录：时间、结果、规则、说明，以制表符分隔
    public static String buildLogLine(long time, String status, String key, String text) {
        // Tabs and newlines inside key and text become spaces, so parseLogLines can split the
        // stored text on "\n" and then on "\t" and get four fields back. Example: key "a\tb" is
        // stored as "a b".
        return new StringBuilder().append(time).append("\t").append(status).append("\t")
                .append(key == null ? "" : key.replace('\t', ' ').replace('\n', ' ')).append("\t")
                .append(text != null ? text.replace('\t', ' ').replace('\n', ' ') : "").toString();
    }

    /**
     * Both checks must pass: the manufacturer matches case-insensitively, and the display build
     * string contains the marker. Upper-casing uses Locale.ROOT, so a device locale with special
     * casing rules cannot change the result.
     */
    public static boolean isZteMyos() {
        java.lang.String m = android.os.Build.MANUFACTURER;
        java.lang.String d = android.os.Build.DISPLAY;
        return m != null && m.equalsIgnoreCase("ZTE") && d != null && d.toUpperCase(java.util.Locale.ROOT).contains("MYOS");
    }

    @android.annotation.SuppressLint({"PrivateApi", "BlockedPrivateApi"})
    public static boolean setDefaultHome(android.content.Context context) {
        android.content.ComponentName home = new android.content.ComponentName(context.getPackageName(), "cn.elrerex.launcher.HomeActivity");
        try {
            java.lang.reflect.Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", java.lang.String.class);
            java.lang.Object binder = getService.invoke(null, "package");
            java.lang.Object pm = Class.forName("android.content.pm.IPackageManager$Stub").getMethod("asInterface", android.os.IBinder.class).invoke(null, binder);
            java.lang.Integer userId = (java.lang.Integer) android.os.UserHandle.class.getMethod("myUserId").invoke(null);
            pm.getClass().getMethod("setHomeActivity", android.content.ComponentName.class, int.class).invoke(pm, home, userId);
        } catch (Throwable e) { AppUtils.logWarning("setHomeActivity: ", e, "YecaiLaunch"); }
        return isLauncherHome(context);
    }

    public static boolean isSystemPrivileged() {
        // Returns the same value as isSystemUid.
        if (!isSystemUid()) {
            // 读一次静态字段，让 SystemCompat 完成初始化
            android.content.Context appContext = ResizeCompat.appContext;
            return false;
        }
        return true;
    }

    public static boolean isSystemUid() {
        // UID 1000 is Android's system UID (Process.SYSTEM_UID). frontMapPackage, the process scan
        // in sendThemeBroadcast and the card checks in resolveMapApp branch on it.
        return android.os.Process.myUid() == 1000;
    }

    public static boolean isSpreadtrumChip() {
        java.lang.String soc = "";
        // SOC_MANUFACTURER exists only from API 31. On older versions soc stays "" and only the
        // hardware-prefix test below can match.
        if (android.os.Build.VERSION.SDK_INT >= 31) soc = android.os.Build.SOC_MANUFACTURER;
        if ("Spreadtrum".equalsIgnoreCase(soc) || "Unisoc".equalsIgnoreCase(soc)) return true;
        java.lang.String hw = android.os.Build.HARDWARE;
        if (hw != null) {
            // The name is lower-cased with Locale.ROOT before the prefix tests, so a hardware
            // value of "UMS512" becomes "ums512" and matches.
            hw = hw.toLowerCase(java.util.Locale.ROOT);
            return hw.startsWith("ums") || hw.startsWith("uis") || hw.startsWith("sp9") || hw.startsWith("sc9");
        }
        return false;
    }

    public static boolean isNotSystemUid() { return !isSystemUid(); }

    /** Shizuku 服务在运行（拿到了它的 binder） */
    public static boolean hasShizuku() {
        return Shizuku.pingBinder();
    }

    /** Shizuku 在运行且已授权本应用 */
    public static boolean isShizukuReady() {
        // Needs a live binder, a server that is not pre-v11, and a granted permission. Shizuku's
        // runtime permission API applies to v11 and later servers, so older ones count as not
        // ready.
        return hasShizuku() && !Shizuku.isPreV11() && Shizuku.checkSelfPermission() == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** 普通版且 Shizuku 授权过：靠 Shizuku 走画中画 */
    public static boolean isShizukuPreferred() {
        // Reads the "granted_once" flag that shizukuPermissionResult writes. It is false while
        // ResizeCompat.appContext is still null and always false for the system UID.
        android.content.Context ctx = ResizeCompat.appContext;
        return isNotSystemUid() && ctx != null && ctx.getSharedPreferences("shizuku", 0).getBoolean("granted_once", false);
    }

    /** 系统身份，或 Shizuku 可用（能跑 shell 命令） */
    public static boolean hasShellAccess() {
        return isSystemUid() || isShizukuReady();
    }

    /** 授权结果：授了就记下，换成画中画布局 */
    public static final Shizuku.OnRequestPermissionResultListener shizukuPermissionResult = (requestCode, result) -> {
        android.content.Context ctx = ResizeCompat.appContext;
        if (result != android.content.pm.PackageManager.PERMISSION_GRANTED || ctx == null) return;
        ctx.getSharedPreferences("shizuku", 0).edit().putBoolean("granted_once", true).putBoolean("pipMode", true).apply();
        ResizeCompat.enabled = true;
        ResizeCompat.mainHandler.post(new app.launcher.DispatchTask(9));
    };

    /** 弹 Shizuku 的授权框（「始终允许」），授权后窗口用画中画 */
    public static void requestPictureInPicture() {
        try {
            // Removing before adding keeps repeated requests from registering the same listener
            // more than once, which would otherwise run the grant handling several times.
            Shizuku.removeRequestPermissionResultListener(shizukuPermissionResult);
            Shizuku.addRequestPermissionResultListener(shizukuPermissionResult);
            // The request code 1 is not checked when the result comes back.
            Shizuku.requestPermission(1);
        } catch (Throwable e) { Log.w("YecaiShizuku", "requestPermission: " + e); }
    }

    /** A lit non-default display is attached. */
    public static boolean isDisplayConnected() {
        YecaiApp yecaiApp = YecaiApp.instance;
        return yecaiApp != null && app.engine.FloatMapManager.hasExternalDisplay(yecaiApp);
    }

    /** A virtual display was just made (or failed to be): the map cards look at the displays again. */
    public static void afterDisplayCreate() {
        app.engine.FloatMapManager fm = app.engine.FloatMapManager.instance;
        if (fm != null) fm.refresh();
    }

    /**
     * Uses sdkInt() rather than the compile-time constant.
     */
    public static boolean isOreoMr1() { return sdkInt() == 27; }

    public static boolean isSdk27Or28() { int v = sdkInt(); return v == 27 || v == 28; }

    public static boolean isXiaomi() {
        // Either match is enough: the manufacturer string or the brand string, compared
        // case-insensitively.
        return "xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER) || "redmi".equalsIgnoreCase(android.os.Build.BRAND);
    }

    /** 反射读取 SDK_INT，读不到就用编译期常量；结果缓存 */
    public static int sdkInt() {
        // No lock is held here; a race only repeats the same reflective read.
        if (sdkIntCache < 0) {
            try { sdkIntCache = android.os.Build.VERSION.class.getField("SDK_INT").getInt(null); }
            catch (Throwable ignore) { sdkIntCache = android.os.Build.VERSION.SDK_INT; }
        }
        return sdkIntCache;
    }

    /** 还没授予的运行时权限 */
    public static java.lang.String[] requiredPermissions(HomeActivity a) {
        // Builds the list by API level. Location is always included, BLUETOOTH_CONNECT from API
        // 31, and READ_MEDIA_AUDIO from API 33 instead of READ_EXTERNAL_STORAGE. On API 30 the
        // list is fine location, coarse location and storage. Only ungranted entries are returned,
        // and the array is empty when all are granted.
        java.util.ArrayList<java.lang.String> perms = new java.util.ArrayList<>();
        perms.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        perms.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) perms.add("android.permission.BLUETOOTH_CONNECT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add("android.permission.READ_MEDIA_AUDIO");
        else perms.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        java.util.ArrayList<java.lang.String> missing = new java.util.ArrayList<>();
        for (java.lang.String p : perms) if (a.checkSelfPermission(p) != android.content.pm.PackageManager.PERMISSION_GRANTED) missing.add(p);
        return missing.toArray(new java.lang.String[0]);
    }

    /** 列出除本应用和 FallbackHome 以外的桌面，优先系统桌面，没有就取第一个 */
    public static android.content.pm.ResolveInfo findAlternateHome(android.content.Context context) {
        android.content.Intent home = new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_HOME);
        // Every home activity the package manager reports, in its order; that order decides the
        // fallback choice on the last line.
        java.util.List<android.content.pm.ResolveInfo> all = context.getPackageManager().queryIntentActivities(home, 0);
        java.util.ArrayList<android.content.pm.ResolveInfo> alts = new java.util.ArrayList<>();
        for (android.content.pm.ResolveInfo ri : all) {
            if (ri.activityInfo == null) continue;
            java.lang.String pkg = ri.activityInfo.packageName;
            // Drops this app's own home and any activity whose class name ends in "FallbackHome".
            if (context.getPackageName().equals(pkg) || ri.activityInfo.name.endsWith("FallbackHome")) continue;
            alts.add(ri);
        }
        for (android.content.pm.ResolveInfo ri : alts) {
            android.content.pm.ApplicationInfo ai = ri.activityInfo.applicationInfo;
            // The first entry flagged as a system or updated system app wins, even if it comes
            // later than a third-party home.
            if (ai != null && (ai.flags & (android.content.pm.ApplicationInfo.FLAG_SYSTEM | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) return ri;
        }
        return alts.isEmpty() ? null : alts.get(0);
    }

    // 导航到某地：高德车机版等着回传搜索结果、腾讯/百度等先问云端查坐标，都走不了就按普通方式发
    public static void navigateWithCallback(Context context, String query, String source, RouteTarget callback) {
        // The foreground package is read once and passed down, so the choice, the logging and the
        // later "is it in front" checks all use the same value.
        String front = ActionDispatcher.findForegroundPackage();
        ConfigParser target = resolveMapApp(context, front);
        String pkg = target == null ? null : (String) target.value;
        // Each "break pickPlace" leaves the block and reaches the plain navigateTo call at the
        // end; only the two returns inside avoid it. Without a callback the block does nothing.
        pickPlace:
        {
            if (callback != null) {
                Context appContext = context.getApplicationContext();
                // Type-1 maps are asked to search by broadcast. An AmapSearchReceiver is
                // registered for "AUTONAVI_STANDARD_BROADCAST_SEND" and is also posted on
                // receiver.h to run after 15000 ms. The search is then sent through
                // sendAfterMapReady as UiTask(8, ...).
                if (DeviceHelper.getAppType(pkg) == 1) {
                    showStatus(source, target, "\u53d1\u5e7f\u64ad\u5173\u952e\u5b57\u641c\u7d22 10036\uff0c\u7b49\u9ad8\u5fb7\u56de\u7ed3\u679c\u6311\u4e00\u4e2a\u76f4\u63a5\u5f00\u5bfc");
                    AmapSearchReceiver receiver = new AmapSearchReceiver(appContext, pkg, query, callback);
                    IntentFilter filter = new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND");
                    // Registered as exported because the broadcast comes from the map app, which
                    // is another package.
                    registerReceiverCompat(receiver.context, receiver, filter, true);
                    receiver.h.postDelayed(receiver, 15000L);
                    sendAfterMapReady(context, pkg, front, new UiTask(8, receiver, context, query, pkg));
                    return;
                }
                if (pkg != null) {
                    int type = DeviceHelper.getAppType(pkg);
                    // The explicit package check lets that package use the cloud route whatever
                    // type getAppType returns for it.
                    if (type == 2 || type == 3 || "com.tencent.map".equals(pkg)) {
                        try {
                            AccountStore account = YecaiApp.instance.broadcastHub;
                            // An account that is not logged in, a missing "token" secret, or any
                            // exception (including a null YecaiApp.instance) drops to the plain
                            // navigateTo.
                            if (!account.isLoggedIn()) {
                                break pickPlace;
                            }
                            if (account.readSecret("token") == null) {
                                break pickPlace;
                            }
                        } catch (Throwable e) {
                            break pickPlace;
                        }
                        showStatus(source, target, "\u95ee\u91ce\u83dc\u4e91\u7aef\u67e5\u5730\u70b9\uff0c\u6311\u4e00\u4e2a\u6309\u5750\u6807\u76f4\u63a5\u5f00\u5bfc");
                        // The same UiUpdateTask is given both to CloudResultHandler and, wrapped
                        // as MultiCallback(fallback, 19), as the third argument of
                        // runOnDownloadThread. LookupTask(0, ...) runs on the download thread.
                        UiUpdateTask fallback = new UiUpdateTask(appContext, query, pkg, front, target, 8);
                        AppExecutors.runOnDownloadThread(new LookupTask(0, appContext, query),
                                new CloudResultHandler(2, pkg, fallback, appContext, query, callback, front),
                                new app.launcher.MultiCallback(fallback, 19));
                        return;
                    }
                }
            }
        }
        // Reached without a callback, with an unrecognised map type, or after any break from the
        // block above.
        navigateTo(context, query, pkg, front, source, target);
    }

    // 按地图类型发导航请求；出错或没有可用的地图时用 geo: 交给系统
    public static void navigateTo(android.content.Context context, java.lang.String query, java.lang.String pkg, java.lang.String front, java.lang.String source, ConfigParser target) {
        try {
            // Dispatch on map type. Type 1 gets a deferred broadcast once the map is ready. Type 2
            // gets a keywordNavi URI and type 3 a map/navi URI. Any other type with a package gets
            // geo:, or, if geo: is refused, the app is opened and the query copied. Uri.encode
            // percent-encodes the query, so "a b" becomes "a%20b".
            int type = DeviceHelper.getAppType(pkg);
            if (type == 1) {
                MapLaunchHelper.showStatus(source, target, "发广播关键字搜索 10036");
                // DeferredCall(context, pkg, query, 0) is the send step that sendAfterMapReady
                // runs at the right time.
                sendAfterMapReady(context, pkg, front, new DeferredCall(context, pkg, query, 0));
                return;
            } else if (type == 2) {
                MapLaunchHelper.showStatus(source, target, "发 androidamap://keywordNavi");
                android.content.Intent i = buildViewIntent("androidamap://keywordNavi?sourceApplication=yecai&keyword=" + android.net.Uri.encode(query) + "&style=2", pkg);
                startNavIntent(context, pkg, i, front);
                return;
            } else if (type == 3) {
                MapLaunchHelper.showStatus(source, target, "发 baidumap://map/navi");
                android.content.Intent i = buildViewIntent("baidumap://map/navi?query=" + android.net.Uri.encode(query) + "&src=andr.elrerex.yecai", pkg);
                startNavIntent(context, pkg, i, front);
                return;
            } else {
                // Types other than 1–3 are handled here only when a package was chosen; a null
                // package falls through to the bare geo: intent below.
                if (pkg != null) {
                    android.content.Intent geo = buildViewIntent("geo:0,0?q=" + android.net.Uri.encode(query), pkg);
                    // The geo: intent is restricted to pkg by buildViewIntent, so this asks
                    // whether that particular app accepts geo:, not whether any app does.
                    if (context.getPackageManager().resolveActivity(geo, 0) != null) {
                        MapLaunchHelper.showStatus(source, target, "发 geo:");
                        startNavIntent(context, pkg, geo, front);
                    } else {
                        MapLaunchHelper.showStatus(source, target, "它不接 geo:，打开它、地址复制好");
                        openMapApp(context, pkg, front);
                        // A clipboard failure is logged but does not stop the toast, because the
                        // app has already been opened.
                        try {
                            android.content.ClipboardManager cb = context.getSystemService(android.content.ClipboardManager.class);
                            if (cb != null)
                                cb.setPrimaryClip(android.content.ClipData.newPlainText("\u76ee\u7684\u5730", query));
                        } catch (Throwable ignored) {
                            RateLimitedLog.logError("MapNav.copy", ignored);
                        }
                        java.lang.StringBuilder toast = new java.lang.StringBuilder("\u5df2\u6253\u5f00\u300c");
                        YecaiApp yecaiApp = YecaiApp.instance;
                        // When the app is not initialized, or the label is null or empty, the
                        // toast uses a generic word instead of the app name.
                        java.lang.CharSequence label = yecaiApp != null && yecaiApp.initialized ? yecaiApp.hub.labelOf(pkg) : null;
                        toast.append(label == null || label.length() == 0 ? "\u5730\u56fe" : label.toString()).append("\u300d\uff0c\u5730\u5740\u5df2\u590d\u5236\uff0c\u5728\u5b83\u7684\u641c\u7d22\u6846\u91cc\u7c98\u8d34");
                        // Duration 0 is Toast.LENGTH_SHORT.
                        android.widget.Toast.makeText(context, toast.toString(), 0).show();
                    }
                    return;
                }
            }
        } catch (Throwable e) {
            RateLimitedLog.logError("MapNav.navigate", e);
            NavLog.append("  发送出错（" + e.getClass().getSimpleName() + "），改用 geo: 让系统挑");
        }
        // Every branch above that has a package returns, so this point is reached with a package
        // only through the catch, which has already logged its own line. The status line here is
        // for the no-package case only.
        if (pkg == null) MapLaunchHelper.showStatus(source, target, "geo: 交给系统挑");
        try {
            // This intent carries no package, so the system picks any app that accepts geo:;
            // "geo:0,0?q=" is the query form of a geo URI.
            context.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q=" + android.net.Uri.encode(query))).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ex) {
            RateLimitedLog.logError("MapNav.geo", ex);
            NavLog.append("  系统里也没有接 geo: 的应用");
            // Reached only when no installed app accepts geo:.
            android.widget.Toast.makeText(context, "这台机器上没有能导航的地图应用", 0).show();
        }
    }

    // 把导航 Intent 发给地图；地图在卡片里时优先交给卡片或开到卡片所在的屏上
    public static void startNavIntent(Context context, String pkg, Intent intent, String front) {
        // The card path uses the same conditions as in openMapApp: an initialized CardEngine, pkg
        // in front, and a free home slot. It returns only when launchInCard accepts the intent.
        YecaiApp yecaiApp = YecaiApp.instance;
        CardEngine fm = yecaiApp != null && yecaiApp.initialized ? yecaiApp.floatManager : null;
        if (fm != null && pkg.equals(front) && ActionDispatcher.isHomeSlotFree(pkg) && fm.launchInCard(pkg, intent)) {
            return;
        }
        // The intent is copied before NEW_TASK is added, so the caller's intent object keeps its
        // flags.
        Intent launch = new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When the engine has at least one factory and the map's card is ready, the launch goes to
        // displayId, the screen the card is on, instead of wherever the system would place it.
        if (fm != null && fm.factory.count() > 0 && fm.isCardReady(pkg)) {
            ActivityOptions opts = ActivityOptions.makeBasic();
            opts.setLaunchDisplayId(displayId);
            try {
                context.startActivity(launch, opts.toBundle());
                return;
            } catch (RuntimeException e) {
                Card card = (Card) fm.cards.get(pkg);
                // Before the exception moves on, a card whose state() is 5 is reset.
                if (card != null && card.state() == 5) {
                    card.reset();
                }
                // The exception is rethrown so that navigateTo's catch can log it and fall back to
                // the bare geo: intent.
                throw e;
            }
        }
        context.startActivity(launch);
    }

    // 在状态日志里记下选了哪个地图、为什么选它、做了什么
    public static void showStatus(String source, ConfigParser target, String action) {
        // There are three outcomes. A null target gives a fixed "not ready" label. A target with a
        // null package gives a label chosen only by the reason code. Otherwise the text is a
        // package label followed by the reason label in brackets. The reason comes from
        // target.version, with codes 1 to 6 and anything else sharing the default label.
        String status;
        if (target == null) {
            status = "\u684c\u9762\u8fd8\u6ca1\u51c6\u5907\u597d";
        } else {
            String reasonLabel = "\u684c\u9762\u4e0a\u6b63\u663e\u793a\u7740";
            int reason = target.version;
            String pkg = (String) target.value;
            if (pkg == null) {
                switch (reason) {
                    case 1:
                        status = "\u684c\u9762\u4e0a\u6b63\u663e\u793a\u7740";
                        break;
                    case 2:
                        status = "\u5168\u5c4f\u5f00\u5728\u524d\u53f0";
                        break;
                    case 3:
                        status = "\u8bbe\u7f6e\u91cc\u9009\u7684";
                        break;
                    case 4:
                        status = "\u88c5\u7740\u7684\u60ac\u6d6e\u5730\u56fe";
                        break;
                    case 5:
                        status = "\u81ea\u52a8\uff08\u5148\u627e\u9ad8\u5fb7\uff09";
                        break;
                    case 6:
                        status = "\u5730\u56fe\u4f4d\u91cc\u653e\u7740\u7684\u60ac\u6d6e\u5730\u56fe";
                        break;
                    default:
                        status = "\u6ca1\u8ba4\u51fa\u5730\u56fe\uff0c\u4ea4\u7ed9\u7cfb\u7edf\u6311";
                        break;
                }
            } else {
                StringBuilder builder = new StringBuilder("\u6311\u4e86");
                String basePkg = LauncherUtils.stripUserSuffix(pkg);
                // The package is matched after its user suffix is removed. Exact-name tests come
                // before the prefix tests that would also match them, so reordering this chain
                // would change which label a package gets.
                StringBuilder labeled = builder.append(basePkg.equals("com.autonavi.amapauto")
                        ? "\u9ad8\u5fb7\u8f66\u673a\u7248"
                        : basePkg.equals("com.autonavi.amapautolite") ? "\u9ad8\u5fb7\u60ac\u6d6e\u7248"
                        : basePkg.startsWith("com.autonavi.amapauto")
                        ? "\u9ad8\u5fb7\u8f66\u673a\u7248\uff08\u6539\u4e86\u5305\u540d\u7684\uff09"
                        : basePkg.equals("com.autonavi.minimap") ? "\u9ad8\u5fb7\u624b\u673a\u7248"
                        : basePkg.startsWith("com.autonavi.") ? "\u522b\u7684\u9ad8\u5fb7"
                        : basePkg.equals("com.baidu.BaiduMap") ? "\u767e\u5ea6\u5730\u56fe"
                        : basePkg.equals("com.baidu.naviauto") ? "\u767e\u5ea6\u8f66\u673a\u7248"
                        : basePkg.equals("com.tencent.map") ? "\u817e\u8baf\u5730\u56fe"
                        : basePkg.equals("com.tencent.wecarnavi") ? "\u817e\u8baf\u8f66\u673a\u7248"
                        : "\u522b\u7684\u5730\u56fe").append("\uff08");
                // Code 1 leaves reasonLabel at its initial value, the same text the first switch
                // uses for 1.
                switch (reason) {
                    case 1:
                        break;
                    case 2:
                        reasonLabel = "\u5168\u5c4f\u5f00\u5728\u524d\u53f0";
                        break;
                    case 3:
                        reasonLabel = "\u8bbe\u7f6e\u91cc\u9009\u7684";
                        break;
                    case 4:
                        reasonLabel = "\u88c5\u7740\u7684\u60ac\u6d6e\u5730\u56fe";
                        break;
                    case 5:
                        reasonLabel = "\u81ea\u52a8\uff08\u5148\u627e\u9ad8\u5fb7\uff09";
                        break;
                    case 6:
                        reasonLabel = "\u5730\u56fe\u4f4d\u91cc\u653e\u7740\u7684\u60ac\u6d6e\u5730\u56fe";
                        break;
                    default:
                        reasonLabel = "\u6ca1\u8ba4\u51fa\u5730\u56fe\uff0c\u4ea4\u7ed9\u7cfb\u7edf\u6311";
                        break;
                }
                status = AppUtils.concat(labeled, reasonLabel, "\uff09");
            }
        }
        // Line format: source (or a default word when source is null), a full-width colon, the
        // status, a full-width comma, then the action.
        NavLog.append(new StringBuilder().append(source == null ? "\u5bfc\u822a" : source).append("\uff1a").append(status)
                .append("\uff0c").append(action).toString());
    }

    public static boolean isNavApp(android.content.Context context, java.lang.String pkg) {
        // Null or empty names are false. Otherwise it is true if the category lookup gives "导航",
        // or if the package with its suffix removed is a known map package.
        return pkg != null && !pkg.isEmpty() && ("导航".equals(AppCategories.resolveCategory(context, pkg, null)) || app.engine.FloatMapManager.isMapPackage(LauncherUtils.stripUserSuffix(pkg)));
    }

    public static float angleDiff(float current, float target) {
        // Signed shortest turn from current to target, in (-180, 180]. For current 350 and target
        // 10: 10 − 350 = −340, plus 360 gives 20. For current 190 and target 10 the raw −180
        // becomes 180, and for current 10 and target 190 it stays 180.
        float d = normalizeAngle(target) - normalizeAngle(current);
        if (d > 180f) d -= 360f;
        if (d <= -180f) d += 360f;
        return d;
    }

    public static java.lang.String appendLogLine(java.lang.String existing, java.lang.String line) {
        java.util.ArrayList<java.lang.String> lines = new java.util.ArrayList<>();
        // Empty lines are dropped while splitting, so a stray blank line never counts toward the
        // cap.
        if (existing != null && !existing.isEmpty()) {
            for (java.lang.String s : existing.split("\n")) if (!s.isEmpty()) lines.add(s);
        }
        lines.add(line);

        while (lines.size() > 40) lines.remove(0);
        return java.lang.String.join("\n", lines);
    }

    public static boolean launchOnDisplay(int displayId, android.content.Context context, java.lang.String pkg) {
        // The suffix is removed before calling BgStarter.releaseVirtualDisplay; launching itself
        // still uses the full pkg.
        BgStarter.releaseVirtualDisplay(LauncherUtils.stripUserSuffix(pkg));
        // Package strings with a user suffix are handed to LauncherUtils, which receives the same
        // display id.
        if (LauncherUtils.hasUserId(pkg)) return LauncherUtils.launchOnDisplay(displayId, context, pkg);
        android.content.Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return false;
        // NEW_TASK is needed because the context may not be an Activity. RESET_TASK_IF_NEEDED
        // brings an existing task to its root state.
        launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        android.app.ActivityOptions opts = android.app.ActivityOptions.makeBasic();
        opts.setLaunchDisplayId(displayId);
        // Returns false instead of throwing, so launchOnAnyDisplay can retry on the default
        // display.
        try { context.startActivity(launch, opts.toBundle()); return true; }
        catch (Throwable e) { Log.w("YecaiLaunch", "open " + pkg + " on display " + displayId + ": " + e); return false; }
    }

    // 先开在当前屏，不行再开在默认屏
    public static boolean launchOnAnyDisplay(android.content.Context context, java.lang.String pkg) {
        // The volatile field is read once, so the first attempt and the comparison below use the
        // same value even if another thread changes displayId meanwhile.
        int targetDisplay = displayId;
        if (launchOnDisplay(targetDisplay, context, pkg)) return true;
        // A second attempt is made only when the first was not already on the default display;
        // otherwise the same launch would just be repeated.
        if (targetDisplay != android.view.Display.DEFAULT_DISPLAY) {
            return launchOnDisplay(android.view.Display.DEFAULT_DISPLAY, context, pkg);
        }
        return false;
    }

    // 打开失败且地图原本在卡片里时，让卡片恢复
    public static boolean launchAppWithFallback(android.content.Context context, java.lang.String pkg) {
        YecaiApp yecaiApp = YecaiApp.instance;
        CardEngine fm = yecaiApp != null && yecaiApp.initialized ? yecaiApp.floatManager : null;
        // Sampled before the launch attempt, so resumeSuspended depends on whether the card was
        // ready beforehand, not on its state afterwards.
        boolean hadMapOnTop = fm != null && fm.factory.count() > 0 && fm.isCardReady(pkg);
        if (launchOnAnyDisplay(context, pkg)) return true;
        if (hadMapOnTop) fm.resumeSuspended();
        return false;
    }

    public static boolean openUrl(android.content.Context context, java.lang.String url) {
        // Any failure, including no activity for the URL, returns false; Uri.parse itself does not
        // reject malformed text.
        try { context.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
        catch (Throwable ignored) { return false; }
    }

    public static java.lang.String formatDistance(double meters, boolean exact) {
        // NaN means no value and is shown as a dash. Otherwise the distance is rounded to whole
        // metres and prefixed with ≈ when not exact, so 12.6 with exact false gives "≈13".
        if (Double.isNaN(meters)) return "—";
        return (exact ? "" : "≈") + Math.round(meters);
    }

    public static java.util.ArrayList<java.lang.String[]> parseLogLines(java.lang.String raw) {
        java.util.ArrayList<java.lang.String[]> out = new java.util.ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        for (java.lang.String ln : raw.split("\n")) {
            // The limit of 4 puts anything after the third tab into the text field. Lines with
            // fewer than four fields, an empty time field, or a time that is not a long are
            // skipped.
            java.lang.String[] f = ln.split("\t", 4);
            if (f.length != 4 || f[0].isEmpty()) continue;
            try { Long.parseLong(f[0]); } catch (NumberFormatException e) { continue; }
            out.add(f);
        }
        return out;
    }

    public static java.util.ArrayList<java.lang.String[]> readLog(SettingsActivity a) {
        // A RuntimeException while reading, such as a ClassCastException when "log" holds
        // something other than a string, gives an empty list.
        try { return parseLogLines(a.getApplicationContext().getSharedPreferences("autolog", 0).getString("log", "")); }
        catch (RuntimeException e) { return new java.util.ArrayList<>(); }
    }

    public static java.lang.String buildDiagReport(SettingsActivity a) {
        java.util.ArrayList<java.lang.String[]> log = readLog(a);
        long now = System.currentTimeMillis();
        java.text.SimpleDateFormat ddf = new java.text.SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.CHINA);
        java.lang.StringBuilder d = new java.lang.StringBuilder();
        // Boot time is the wall clock minus time since boot, so upMinutes equals elapsedRealtime /
        // 60000. 125 minutes is shown as 2 hours and 5 minutes; under 60 minutes only minutes are
        // shown.
        long bootAt = now - android.os.SystemClock.elapsedRealtime();
        long upMinutes = (now - bootAt) / 60000;
        // Process start uses the same idea: the wall clock minus the elapsed time since
        // Process.getStartElapsedRealtime.
        d.append("自动化：开机于 ").append(ddf.format(new java.util.Date(bootAt))).append("（已开 ").append(upMinutes < 60 ? upMinutes + " \u5206\u949f" : upMinutes / 60 + " \u5c0f\u65f6 " + upMinutes % 60 + " \u5206").append("），").append("野菜进程起于 ").append(ddf.format(new java.util.Date(now - (android.os.SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime())))).append('\n');
        if (log.isEmpty()) { d.append("  还没有记录（2.0.5 起记，有任务挂着的触发才记）\n"); return d.toString(); }
        d.append("  最近记录（新的在后）：\n");
        // Shows at most the last 20 entries, oldest first; with 35 entries it prints indices 15 to
        // 34.
        for (int i = java.lang.Math.max(0, log.size() - 20); i < log.size(); i++) {
            java.lang.String[] r = log.get(i);
            // Status "sys" gets no tag, "ok" and "skip" get their own tags, and any other status
            // gets the error tag.
            java.lang.String tag = "sys".equals(r[1]) ? "" : "ok".equals(r[1]) ? "[做了] " : "skip".equals(r[1]) ? "[没做] " : "[出错] ";
            // parseLong cannot throw here because parseLogLines only keeps lines whose first field
            // parsed. Only the text column r[3] is printed; the key column is left out of the
            // report.
            d.append("  ").append(ddf.format(new java.util.Date(java.lang.Long.parseLong(r[0])))).append(' ').append(tag).append(r[3]).append('\n');
        }
        return d.toString();
    }

    public static boolean requestUninstall(Context context, String pkg) {
        try {
            // ACTION_DELETE opens the system uninstall prompt, so true means only that the prompt
            // started, not that the package was removed.
            context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // 通知装着且在运行的高德切换日夜模式（KEY_TYPE 10048）
    public static void sendThemeBroadcast(int mode, android.content.Context context) {
        int ok = 0;
        // Each package is handled on its own: skipped if it is not installed (getApplicationInfo
        // throws), skipped if it is not judged running, and otherwise sent KEY_TYPE 10048 with the
        // mode as an explicit broadcast.
        for (java.lang.String pkg : amapPackages) {
            boolean installed;
            try { context.getPackageManager().getApplicationInfo(pkg, 0); installed = true; }
            catch (Exception e) { installed = false; }
            if (!installed) continue;
            boolean running;
            Boolean st = null;
            // Only the system UID scans processes here. A process named pkg or starting with
            // "pkg:" counts as running.
            if (isSystemUid()) {
                android.app.ActivityManager am = context.getSystemService(android.app.ActivityManager.class);
                java.util.List<android.app.ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
                if (procs != null) {
                    boolean appExists = false;
                    for (android.app.ActivityManager.RunningAppProcessInfo p : procs) {
                        if (p.processName == null) continue;
                        if (p.processName.equals(pkg) || p.processName.startsWith(pkg + ":")) { st = true; break; }
                        // appExists is set by any process not belonging to this app. If the list
                        // shows only this app's own processes, it says nothing about others, so st
                        // stays null and the timestamp fallback decides.
                        if (!p.processName.startsWith(context.getPackageName())) appExists = true;
                    }
                    if (st == null && appExists) st = false;
                }
            }
            if (st != null) {
                running = st;
            } else {
                // 查不出进程状态时，以最近两分钟内的记录为准
                running = lastBroadcastAt != 0 && android.os.SystemClock.elapsedRealtime() - lastBroadcastAt <= 120000;
            }
            if (!running) continue;
            context.sendBroadcast(new android.content.Intent("AUTONAVI_STANDARD_BROADCAST_RECV").setPackage(pkg).putExtra("KEY_TYPE", 10048).putExtra("EXTRA_DAY_NIGHT_MODE", mode).putExtra("SOURCE_APP", context.getPackageName()));
            ok++;
        }
        // Nothing is stored when no package received the broadcast, so syncTheme keeps the
        // previous "sent" value and will try again.
        if (ok == 0) return;
        // Stores the mode together with the wall-clock send time; syncTheme compares that time
        // with the "at" time in "amap_daynight".
        context.getApplicationContext().getSharedPreferences("amap_theme_sync", 0).edit().putInt("sent", mode).putLong("sentAt", System.currentTimeMillis()).apply();
        themeSent = true;
    }

    // 地图准备好后再执行 send：悬浮地图先等它浮起来，没显示着的先打开
    public static void sendAfterMapReady(Context context, String pkg, String front, Runnable send) {
        // For the non-system UID, a map package that sits in a home slot and is reported installed
        // goes through FloatMapRetry. It runs at once if the map is showing. Otherwise an
        // AutonaviStartReceiver wrapping TaskRunner(sender, 25) is registered and also posted 8000
        // ms ahead on receiver.handler.
        if (isNotSystemUid() && app.engine.FloatMapManager.isMapPackage(LauncherUtils.stripUserSuffix(pkg))) {
            HomeActions homeRef = ActionDispatcher.homeRef;
            if (homeRef != null && homeRef.activity.getSlotPackages().contains(pkg)
                    && app.engine.FloatMapManager.getInstance(context).isInstalled(pkg)) {
                FloatMapRetry sender = new FloatMapRetry(context.getApplicationContext(), pkg, send);
                Context appContext = sender.context;
                app.engine.FloatMapManager manager = app.engine.FloatMapManager.getInstance(appContext);
                String target = sender.pkg;
                if (manager.isShowing(target)) {
                    NavLog.append("  \u60ac\u6d6e\u5730\u56fe\u6b63\u6d6e\u7740\uff0c\u76f4\u63a5\u53d1");
                    sender.action.run();
                } else {
                    AutonaviStartReceiver receiver = new AutonaviStartReceiver(appContext, new TaskRunner(sender, 25));
                    IntentFilter filter = new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND");
                    registerReceiverCompat(receiver.context, receiver, filter, true);
                    receiver.handler.postDelayed(receiver, 8000L);
                    // On the first use since boot the map is woken and the send runs straight
                    // away. Otherwise the home action runs and the sender is posted 200 ms later
                    // with a deadline 3000 ms ahead.
                    if (!manager.launchedThisBoot) {
                        NavLog.append("  \u8fd9\u6b21\u5f00\u673a\u8fd8\u6ca1\u62c9\u8d77\u8fc7\u60ac\u6d6e\u5730\u56fe\uff0c\u7167\u5730\u56fe\u4f4d\u300c\u6253\u5f00\u300d\u90a3\u4e00\u5957\u62c9\u5b83\u518d\u53d1");
                        manager.wakeUpMap(target);
                        sender.action.run();
                    } else {
                        NavLog.append("  \u60ac\u6d6e\u5730\u56fe\u6ca1\u6d6e\u7740\uff0c\u5148\u56de\u684c\u9762\u7b49\u5b83\u6d6e\u4e0a\u6765");
                        ActionDispatcher.runAction(appContext, "home", "", 0, "");
                        sender.deadline = SystemClock.elapsedRealtime() + 3000L;
                        sender.handler.postDelayed(sender, 200L);
                    }
                }
                return;
            }
        }
        if (pkg.equals(front)) {
            // The result of isHomeSlotFree is not used here.
            ActionDispatcher.isHomeSlotFree(pkg);
            NavLog.append("  \u5728\u7a97\u53e3\u91cc\uff0c\u76f4\u63a5\u53d1");
            send.run();
            return;
        }
        // frontMapPackage returns null for any UID other than system, so this branch can only
        // match on system builds.
        if (pkg.equals(frontMapPackage(context))) {
            NavLog.append("  \u5168\u5c4f\u5f00\u5728\u524d\u53f0\uff0c\u76f4\u63a5\u53d1");
            send.run();
            return;
        }
        NavLog.append("  \u6ca1\u663e\u793a\u7740\uff0c\u5148\u6253\u5f00\u5b83\u518d\u53d1");
        // The receiver holds send and is also posted on receiver.handler 8000 ms later. The map is
        // then opened, and send also runs right away on the next line.
        AutonaviStartReceiver receiver = new AutonaviStartReceiver(context.getApplicationContext(), send);
        IntentFilter filter = new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND");
        registerReceiverCompat(receiver.context, receiver, filter, true);
        receiver.handler.postDelayed(receiver, 8000L);
        openMapApp(context, pkg, front);
        send.run();
    }

    // 按桌面主题让高德跟着切日夜；高德自己切过之后才重发
    public static void syncTheme(android.content.Context context, boolean force) {
        try {
            YecaiApp recs = YecaiApp.instance;
            if (recs == null) return;
            // desired is -1 when syncing is off or the theme is "amap"; otherwise it is 2 for
            // night and 1 for day. For example, sync on with a night wallpaper gives 2.
            app.desktop.LayoutConfig cfg = recs.ruleEngine.getRecipe();
            boolean sync = cfg.amapDayNight;
            java.lang.String theme = cfg.theme;
            boolean night = app.ui.WallpaperRenderer.isNightMode(context, theme);
            int desired = !sync || "amap".equals(theme) ? -1 : (night ? 2 : 1);
            // "sent" defaults to -1, meaning no theme has ever been sent.
            int last = context.getApplicationContext().getSharedPreferences("amap_theme_sync", 0).getInt("sent", -1);
            if (desired == -1) {
                // When syncing stops after mode 1 or 2 was sent, mode 0 is sent once; if nothing
                // was sent before, nothing is sent now.
                if (last == 1 || last == 2) sendThemeBroadcast(0, context);
                return;
            }
            // A repeat of the same mode is skipped unless forced or unless themeSent is still
            // false. The exception is a state of 37 or 38 in "amap_daynight" that disagrees with
            // the desired mode and was recorded after our last send. With desired 2, last 2 and
            // state 37 stamped later, the mode is resent; with state 38 it is skipped.
            if (!force && themeSent && desired == last) {
                int ds = context.getApplicationContext().getSharedPreferences("amap_daynight", 0).getInt("state", 0);
                if ((ds == 37 || ds == 38) && (ds == 38) != (desired == 2)
                        && context.getApplicationContext().getSharedPreferences("amap_daynight", 0).getLong("at", 0) > context.getApplicationContext().getSharedPreferences("amap_theme_sync", 0).getLong("sentAt", 0)) {
                } else return;
            }
            sendThemeBroadcast(desired, context);
        } catch (Throwable ignored) { RateLimitedLog.logError("AmapThemeSync", ignored); }
    }

    public static android.content.Intent buildViewIntent(java.lang.String uri, java.lang.String pkg) {
        // setPackage limits the intent to pkg; a null pkg leaves it implicit so that any handler
        // can match.
        return new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri)).setPackage(pkg);
    }

    public static double[] savedLocation(android.content.Context context) {
        android.content.SharedPreferences p = context.getApplicationContext().getSharedPreferences("location", 0);
        // Coordinates are stored as strings. A missing "lat" returns null at once. A missing or
        // bad "lon" makes parseDouble("") throw NumberFormatException, which also gives null.
        if (!p.contains("lat")) return null;
        try { return new double[]{java.lang.Double.parseDouble(p.getString("lat", "")), java.lang.Double.parseDouble(p.getString("lon", ""))}; }
        catch (NumberFormatException e) { return null; }
    }

    // 最近一次定位，超过三天的不要
    public static Location lastKnownLocation(Context context) {
        try {
            LocationManager lm = context.getSystemService(LocationManager.class);
            if (lm == null) return null;
            Location best = null;
            // Takes the fix with the latest time across enabled providers. A fix older than
            // 259200000 ms (three days) gives null, and so does any exception, such as a
            // SecurityException when location permission is missing.
            for (String provider : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
            }
            if (best != null && System.currentTimeMillis() - best.getTime() > 259200000L) return null;
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String signalStrengthLabel(float value) {
        // Negative input is treated as no reading and gives an empty label. Bands: 35 and above,
        // 25 and above, and below 25; strengthLabel adds a fourth band under 15.
        if (value < 0f) return "";
        if (value >= 35f) return "\u5f3a";
        if (value >= 25f) return "\u4e2d";
        return "\u5f31";
    }

    // 选导航用的地图并附上原因：指定的 → 前台全屏的 → 设置里选的 → 地图位里的悬浮地图 → 装着的悬浮地图 → 装着的高德
    public static ConfigParser resolveMapApp(android.content.Context context, java.lang.String front) {
        YecaiApp recs = YecaiApp.instance;
        if (recs == null || !recs.initialized) return null;
        // The full-screen check runs only when no foreground package was given, and
        // frontMapPackage can return a value only for the system UID.
        java.lang.String networkPkg = front == null ? frontMapPackage(context) : null;
        app.desktop.LayoutConfig cfg = recs.ruleEngine.getRecipe();
        java.lang.String cardMapPkg = null;
        // The card and candidate scans run only for the non-system UID; each keeps the first
        // installed map package it meets, in slot order or candidate order.
        if (isNotSystemUid()) {
            HomeActions homeRef = app.action.ActionDispatcher.homeRef;
            if (homeRef != null && isNotSystemUid()) {
                final HomeActivity homeActivity = homeRef.activity;
                app.engine.FloatMapManager fm = app.engine.FloatMapManager.getInstance(homeActivity);
                for (java.lang.String p : homeActivity.getSlotPackages()) {
                    if (app.engine.FloatMapManager.isMapPackage(p) && fm.isInstalled(p)) { cardMapPkg = p; break; }
                }
            }
        }
        java.lang.String configPkg = null;
        if (isNotSystemUid()) {
            final app.engine.FloatMapManager fm = app.engine.FloatMapManager.getInstance(context);
            for (java.lang.String p : (java.util.List<java.lang.String>) app.engine.FloatMapManager.getCandidatePackages()) { if (fm.isInstalled(p)) { configPkg = p; break; } }
        }

        java.lang.String placement = cfg.navMap;
        AppRepository hub = recs.hub;

        // Candidates are checked in priority order, each gated by isPlainName, and tagged with a
        // reason code. For example, with no foreground package on a system build showing a map
        // full screen, the result is (that package, 2).
        if (DeviceHelper.isPlainName(front)) return new ConfigParser(front, 1);
        if (DeviceHelper.isPlainName(networkPkg)) return new ConfigParser(networkPkg, 2);
        if (DeviceHelper.isPlainName(placement) && hub.isInstalled(placement)) return new ConfigParser(placement, 3);
        if (DeviceHelper.isPlainName(cardMapPkg)) return new ConfigParser(cardMapPkg, 6);
        // The candidate from getCandidatePackages is accepted only for map types 1 or 2.
        if (DeviceHelper.isPlainName(configPkg)) {
            int type = DeviceHelper.getAppType(configPkg);
            if (type == 1 || type == 2) return new ConfigParser(configPkg, 4);
        }
        // Checks exactly the first three entries of AMAP_PACKAGES and returns the first one
        // installed.
        for (int i = 0; i < 3; i++) {
            java.lang.String pkg = DeviceHelper.AMAP_PACKAGES[i];
            if (hub.isInstalled(pkg)) return new ConfigParser(pkg, 5);
        }
        // (null, 0) makes showStatus use the default label and leads navigateTo to the bare geo:
        // intent.
        return new ConfigParser(null, 0);
    }

    public static java.lang.String findNavApp(android.content.Context context, java.lang.String testUri) {
        // Candidates are AMAP_PACKAGES in order, followed by every package whose category is "导航",
        // in the map's iteration order, skipping duplicates.
        java.util.ArrayList<java.lang.String> known = new java.util.ArrayList<>(java.util.Arrays.asList(DeviceHelper.AMAP_PACKAGES));
        java.lang.String[] cats = AppCategories.navCategoryNames;
        java.util.ArrayList<java.lang.String> pkgs = new java.util.ArrayList<>();
        java.util.Iterator<java.util.Map.Entry<java.lang.String, java.lang.String>> it = AppCategories.packageCategories.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<java.lang.String, java.lang.String> e = it.next();
            if ("导航".equals(e.getValue())) pkgs.add(e.getKey());
        }
        java.util.Iterator<java.lang.String> cit = pkgs.iterator();
        while (cit.hasNext()) {
            java.lang.String p = cit.next();
            if (!known.contains(p)) known.add(p);
        }
        java.util.Iterator<java.lang.String> pit = known.iterator();
        while (pit.hasNext()) {
            java.lang.String pkg = pit.next();
            // Returns the first candidate that can take a VIEW of testUri when restricted to
            // itself. Resolution errors for one package are ignored so the next can still be
            // tried.
            try { if (context.getPackageManager().resolveActivity(buildViewIntent(testUri, pkg), 0) != null) return pkg; }
            catch (Throwable ignored) {}
        }
        return null;
    }

    // 当前屏上全屏开着的导航应用；只有系统 UID 能查
    public static java.lang.String frontMapPackage(android.content.Context context) {
        if (!isSystemUid()) return null;
        try {
            app.engine.TaskStackSnapshot snapshot = app.engine.TaskStackSnapshot.snapshot(context);
            // Returns null when the snapshot is unsupported, when nothing is recorded for
            // displayId, or when the package is this app or not a navigation app.
            if (!snapshot.supported) return null;
            java.lang.String pkg = snapshot.displayPackage.get(displayId);
            if (pkg == null || pkg.equals(context.getPackageName()) || !isNavApp(context, pkg)) return null;
            return pkg;
        } catch (Throwable e) { RateLimitedLog.logError("MapNav.frontMap", e); return null; }
    }

    public static boolean setHotspot(android.content.Context context, boolean on) {
        // Tethering is reached through reflection only from API 30; older versions return false at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        try {
            java.lang.Object tm = context.getApplicationContext().getSystemService("tethering");
            if (tm == null) return false;
            if (!on) {
                // Type 0 is TetheringManager.TETHERING_WIFI; stopping returns true as soon as the
                // reflective call returns.
                tm.getClass().getMethod("stopTethering", int.class).invoke(tm, 0);
                return true;
            }
            final java.lang.Class<?> builderCls = java.lang.Class.forName("android.net.TetheringManager$TetheringRequest$Builder");
            final java.lang.Object builder = builderCls.getConstructor(int.class).newInstance(0);
            final java.lang.Object request = builderCls.getMethod("build").invoke(builder);
            final java.lang.Class<?> cbCls = java.lang.Class.forName("android.net.TetheringManager$StartTetheringCallback");
            // The start callback is a dynamic proxy backed by ProxyCallbackHandler(2), so no
            // compiled subclass of the hidden callback type is needed.
            final java.lang.Object cb = java.lang.reflect.Proxy.newProxyInstance(cbCls.getClassLoader(), new java.lang.Class<?>[]{cbCls}, new ProxyCallbackHandler(2));
            java.lang.reflect.Method typed = null, legacy = null;
            for (java.lang.reflect.Method m : tm.getClass().getMethods()) {
                // Only three-argument startTethering overloads whose second parameter is an
                // Executor are kept. An int first parameter marks the legacy form; a first
                // parameter that accepts the built request marks the typed form.
                if (!"startTethering".equals(m.getName()) || m.getParameterTypes().length != 3 || !java.util.concurrent.Executor.class.isAssignableFrom(m.getParameterTypes()[1])) continue;
                java.lang.Class<?> p0 = m.getParameterTypes()[0];
                if (p0 == int.class) legacy = m; else if (p0.isInstance(request)) typed = m;
            }
            java.util.concurrent.Executor executor = new DirectExecutor();
            // The typed form is preferred when both exist. true means only that the call was made;
            // the outcome arrives later through the proxy callback.
            if (typed != null) typed.invoke(tm, request, executor, cb);
            else if (legacy != null) legacy.invoke(tm, 0, executor, cb);
            else return false;
            return true;
        } catch (Throwable e) { Log.w("YecaiTether", "\u70ed\u70b9 " + (on ? "\u5f00" : "\u5173") + ": " + e); return false; }
    }

    // 回家 / 去公司（home 为 true 时回家），只有高德车机版一类的认这个广播
    public static boolean navigateHomeOrCompany(android.content.Context context, java.lang.String source, boolean home) {
        java.lang.String front = app.action.ActionDispatcher.findForegroundPackage();
        ConfigParser target = resolveMapApp(context, front);
        java.lang.String pkg = target == null ? null : (java.lang.String) target.value;
        // Only a plain type-1 map is used here. An AmapRouteReceiver is registered, and also
        // posted on its handler 10000 ms later, before the deferred send of the word runs through
        // sendAfterMapReady.
        if (DeviceHelper.isPlainName(pkg) && DeviceHelper.getAppType(pkg) == 1) {
            MapLaunchHelper.showStatus(source, target, new java.lang.StringBuilder("发广播 10040（用高德里存的").append(home ? "家" : "公司").append("）").toString());
            java.lang.String word = home ? "map_go_home" : "map_go_company";
            AmapRouteReceiver fallback = new AmapRouteReceiver(context.getApplicationContext(), home);
            IntentFilter filter = new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND");
            registerReceiverCompat(fallback.context, fallback, filter, true);
            fallback.handler.postDelayed(fallback, 10000);
            // DeferredCall(..., 1) sends the word chosen above.
            sendAfterMapReady(context, pkg, front, new DeferredCall(context, pkg, word, 1));
            return true;
        }
        // Other map types are logged and the method returns false, so the caller can choose
        // another route.
        MapLaunchHelper.showStatus(source, target, new java.lang.StringBuilder("这个地图不认「").append(home ? "回家" : "去公司").append("」").toString());
        return false;
    }

    public static boolean isDefaultLauncher(Context context) {
        // Below API 29 there are no roles, so home resolution decides. From 29 on only the role
        // check counts, and any exception reports false.
        if (Build.VERSION.SDK_INT < 29) {
            return isLauncherHome(context);
        }
        boolean held = false;
        try {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            if (roleManager != null && ResizeCompat.isRoleAvailable(roleManager) && ResizeCompat.isRoleHeld(roleManager)) {
                held = true;
            }
        } catch (Throwable ignored) {}
        return held;
    }

    // 云端时间减本机时间（毫秒），本机时间取请求往返的中点；失败返回 null
    public static Long serverClockOffset() {
        // Example: wall clock 1000 ms, a request taking 200 ms and a server time of 1600 give 1600
        // − (1000 + 100) = 500. The round trip is timed with elapsedRealtime, so a wall-clock
        // change during the request does not distort it.
        Long offset = null;
        try {
            long now = System.currentTimeMillis();
            long requestedAt = SystemClock.elapsedRealtime();
            offset = ApiClient.getJson("/time", null).getLong("now")
                    - (now + (SystemClock.elapsedRealtime() - requestedAt) / 2L);
        } catch (Exception ignored) {}
        return offset;
    }

    public static boolean isIgnoringBatteryOptimization(android.app.Activity activity) {
        try {
            android.os.PowerManager pm = activity.getSystemService(android.os.PowerManager.class);
            // Returns false when the PowerManager is missing or the call throws.
            return pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName());
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static int canInstallApps(android.content.Context context) {
        // Three results: 1 allowed, 0 not allowed, -1 the check itself failed with a
        // RuntimeException.
        try { return context.getPackageManager().canRequestPackageInstalls() ? 1 : 0; }
        catch (RuntimeException e) { RateLimitedLog.logError("Perms.installAllowed", e); return -1; }
    }

    public static android.content.Intent unknownSourcesIntent(android.content.Context context) {
        // Opens the install-unknown-apps page for this package only.
        return new android.content.Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, android.net.Uri.parse("package:" + context.getPackageName()));
    }

    public static boolean isLauncherHome(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY: when no default home is set, resolution gives the system chooser,
        // whose package is not this one, so the result is false.
        ResolveInfo info = context.getPackageManager().resolveActivity(home, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    public static android.content.Intent batteryOptimizationIntent(android.app.Activity activity) {
        android.content.pm.PackageManager pm = activity.getPackageManager();
        // Three pages in order: the direct request dialog, then the optimization list, then this
        // app's details page, each used only if an activity resolves it.
        android.content.Intent ask = new android.content.Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, android.net.Uri.parse("package:" + activity.getPackageName()));
        if (ask.resolveActivity(pm) != null) return ask;
        android.content.Intent list = new android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        if (list.resolveActivity(pm) != null) return list;
        return new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + activity.getPackageName()));
    }

    public static android.content.Intent registerReceiverCompat(android.content.Context context, android.content.BroadcastReceiver receiver, android.content.IntentFilter filter, boolean exported) {
        // From API 33 a receiver registration takes an explicit exported flag. Every caller here
        // passes true because the map broadcasts come from another package.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, exported ? android.content.Context.RECEIVER_EXPORTED : android.content.Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }

    /** The map voice commands go to (see resolveMapApp); null while the desktop is not ready. */
    public static ResolvedMap resolveMap(Context context, String front) {
        ConfigParser c = resolveMapApp(context, front);
        // Only the package is kept; the reason code from resolveMapApp is dropped.
        return c == null ? null : new ResolvedMap(c.value);
    }

    /** 拼导航链接用的地图种类：高德（车机版也按高德）2、百度 3，其余照 DeviceHelper.getAppType。 */
    public static int mapType(java.lang.String pkg) {
        int t = DeviceHelper.getAppType(pkg);
        // Type 1 is folded into 2, so every variant builds the same URL form; for example,
        // getAppType 1 gives 2, and 3 stays 3.
        return t == 1 ? 2 : t;
    }

    /** 平均载噪比（dB-Hz）的说法。 */
    public static java.lang.String strengthLabel(float cn0) {
        // Four bands on carrier-to-noise density: 35 and above, 25 and above, 15 and above, else
        // the lowest. Negative input is not treated specially; -1 falls in the lowest band.
        return cn0 >= 35f ? "强" : cn0 >= 25f ? "中" : cn0 >= 15f ? "弱" : "很弱";
    }
}
