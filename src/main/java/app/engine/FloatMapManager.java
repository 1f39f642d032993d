/*
 * Process-wide controller for the floating map. It picks the current map package, tracks why the
 * map must stay hidden (suppress count, covered card, host readiness), and sends show and close
 * broadcasts addressed to that package. Cards run their visible area through calcAdjustedRect,
 * store it in targetRect and call showMap; hideMap and setCurrentPackage clear it again. Follow-up
 * work runs on a main-looper Handler through MapFloatTask objects (focus, ensure, timeout, close,
 * wake retries). State changes are fanned out to weakly held Runnable listeners through
 * notifyListeners.
 */
package app.engine;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowInsets;

import app.action.MapFloatTask;
import app.desktop.LayoutConfig;
import app.launcher.AppUtils;
import app.launcher.HomeActions;
import app.settings.SystemCompat;
import app.voice.DispatchTask;

import cn.elrerex.launcher.YecaiApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 悬浮地图的编排：选用哪个包、何时发显示或收起广播、拉起地图应用。
 */
public final class FloatMapManager {

    /**
     * Shared instance created lazily by getInstance. The static isShowing() reads it without
     * locking and treats null as not showing.
     */
    public static FloatMapManager instance;
    public final Context context;
    public FloatMapManager(Context ctx) { context = ctx; }
    public static synchronized FloatMapManager getInstance(Context ctx) {
        // The application context is stored so the singleton does not keep an activity alive. Once
        // the instance exists, later calls ignore their argument.
        if (instance == null) instance = new FloatMapManager(ctx.getApplicationContext());
        return instance;
    }

    /** 压住地图的原因数：有则藏、无则开。 */
    public int suppressCount;
    /** 卡片被别的画面盖住时收起地图。 */
    public boolean covered;
    /** 待发给地图的目标矩形。 */
    public Rect targetRect;
    public FloatMapCardView mapView;
    public HomeActions host;
    /**
     * Set by showMap and cleared by hideMap. wakeUpMap also clears it, so the next showMap sends
     * again.
     */
    public boolean shown;
    /**
     * Whether a show was sent for the current package since the last hide or package switch. It
     * decides the first-show focus follow-up and the pre-close when the area changes.
     */
    public boolean hasShownMap;

    public int retryCount;
    public int retryPhase;
    /** 延迟关闭任务要处理的包名。 */
    public String closingPackage;
    public boolean wakePending;
    public boolean closing;
    public String pendingPackage;
    /** 当前选用的地图包名。 */
    public String currentPackage = AMAP_PACKAGES[0];

    /**
     * Every delayed task and listener callback is posted here and runs on the main thread.
     * removeCallbacks only works for the reused task objects below.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** While set (the permission wizard runs), a notice is held in pendingText instead of shown. */
    public boolean deferring;
    public String pendingText;
    /** Notices are logged but not shown. */
    public boolean muted;

    public final void remember(String text) {
        DesktopLog.log(text);
    }

    public final void present(String text) {
        android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_LONG).show();
    }
    /** 监听者列表（弱引用）。 */
    public final ArrayList listeners = new ArrayList();
    /**
     * Built-in default packages. Index 0 is the initial current package, and wakeUpMap tries to
     * launch it through an explicit main activity.
     */
    public static final String[] AMAP_PACKAGES = {
            "com.autonavi.amapautolite", "com.baidu.BaiduMap"};

    /**
     * The first entry counts as holding a focus grant unless it is listed in focusIgnored.
     */
    public static final String[] NAVI_PACKAGES = {
            "com.tencent.wecarnavi"};

    /**
     * 候选包名顺序：配置项里的包名打头，其次是扫描结果，最后是内置默认。
     */
    public static ArrayList getCandidatePackages() {
        ArrayList pkgs = new ArrayList();
        String configured = getConfiguredPackage();
        // An empty configured value, which includes a read failure, contributes nothing.
        if (!configured.isEmpty()) pkgs.add(configured);
        // Duplicates are skipped, so the earliest position wins. For example, configured X plus
        // scan list [X, Y] gives [X, Y, defaults...].
        for (String pkg : (List<String>) FloatMapScanner.floatingMapApps) {
            if (!pkgs.contains(pkg)) pkgs.add(pkg);
        }
        for (String pkg : AMAP_PACKAGES) {
            if (!pkgs.contains(pkg)) pkgs.add(pkg);
        }
        return pkgs;
    }

    /** 读当前配置的悬浮地图包名（读不到时返回空串）。 */
    public static String getConfiguredPackage() {
        try {
            // Any failure along this chain, including a null link or a null package, falls back to
            // the empty string.
            return YecaiApp.instance.ruleEngine.getRecipe().floatMapPkg.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Last rectangle actually broadcast by showMap; it is compared with targetRect to skip repeat
     * sends.
     */
    public final Rect lastRect = new Rect();
    /**
     * Unlike isMapPackage, built-in defaults do not count here. Only the configured package or a
     * scanned one qualifies.
     */
    public static boolean isAllowedPackage(String pkg) {
        return pkg != null && (pkg.equals(getConfiguredPackage())
                || FloatMapScanner.floatingMapApps.contains(pkg));
    }
    /** 卡片是否已挂到窗口并可见。 */
    public final boolean isMapVisible() {
        FloatMapCardView v = mapView;
        return v != null && v.isAttachedToWindow() && v.isShown();
    }

    /** 最近一次发显示广播的时刻。 */
    public long shownAt;
    public long lastCloseTime;
    public long lastFocusTime;
    public int focusAttempts;

    /** 是否有点亮着的非默认显示屏。 */
    public static boolean hasExternalDisplay(Context ctx) {
        try {
            for (android.view.Display d : ctx.getSystemService(
                    android.hardware.display.DisplayManager.class).getDisplays()) {
                if (d.getDisplayId() != android.view.Display.DEFAULT_DISPLAY
                        && d.getState() != android.view.Display.STATE_OFF) return true;
            }
        } catch (Throwable e) {
            AppUtils.logWarning("\u67e5\u663e\u793a\u5c4f\u5931\u8d25: ", e, "YecaiFloatMap");
        }
        return false;
    }

    /** 配置里的手动偏移。 */
    public int offsetX, offsetY;

    /** 是否已主动拉起过地图应用。 */
    public boolean launchedThisBoot;

    /**
     * 把卡片的可见矩形换算成发给地图的坐标：避开刘海、扣掉左侧系统栏、叠加手动偏移。
     */
    public final Rect calcAdjustedRect(View drawer, Rect vis) {
        WindowInsets wi = drawer.getRootWindowInsets();
        // Insets are read as left, top, right, bottom. API 30+ uses systemBars(), older versions
        // use the system-window getters, and a view without root insets gets zeros. Only left and
        // top are kept.
        int[] sb = wi == null ? new int[4]
                : android.os.Build.VERSION.SDK_INT >= 30
                ? new int[]{
                wi.getInsets(WindowInsets.Type.systemBars()).left,
                wi.getInsets(WindowInsets.Type.systemBars()).top,
                wi.getInsets(WindowInsets.Type.systemBars()).right,
                wi.getInsets(WindowInsets.Type.systemBars()).bottom}
                : new int[]{
                wi.getSystemWindowInsetLeft(), wi.getSystemWindowInsetTop(),
                wi.getSystemWindowInsetRight(), wi.getSystemWindowInsetBottom()};
        insetLeft = sb[0];
        insetTop = sb[1];
        final LayoutConfig cfg = YecaiApp.instance.ruleEngine.getRecipe();
        // Offsets are re-read from the recipe on every call and kept in fields, so buildStatusText
        // reports the values last applied.
        offsetX = cfg.floatMapDx;
        offsetY = cfg.floatMapDy;

        Rect result = new Rect(vis);

        // 与刘海安全区的交集足够大时，才裁到安全区内
        WindowInsets wi2 = drawer.getRootWindowInsets();
        android.view.DisplayCutout cutout = wi2 != null
                ? wi2.getDisplayCutout() : null;
        View root = drawer.getRootView();
        // Skipped when there is no cutout or the root view has not been laid out yet.
        if (cutout != null && root.getWidth() > 0 && root.getHeight() > 0) {
            Rect safe = new Rect(
                    cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                    root.getWidth() - cutout.getSafeInsetRight(),
                    root.getHeight() - cutout.getSafeInsetBottom());
            Rect clipped = new Rect(result);
            // The clip is accepted only if the overlap keeps more than half of both width and
            // height. For example, in a 400x300 area whose safe part is 190 wide, the area stays
            // unclipped because 190 is not above 200.
            if (clipped.intersect(safe)
                    && clipped.width() > result.width() / 2
                    && clipped.height() > result.height() / 2) {
                result.set(clipped);
            }
        }
        // 扣掉左侧系统栏宽度，再叠加手动偏移
        result.offset(-insetLeft + offsetX, offsetY);
        return result;
    }

    /** 压制计数加一或减一，并通知监听者。 */
    public final void changeSuppress(boolean add) {
        suppressCount = Math.max(0, suppressCount + (add ? 1 : -1));
        notifyListeners();
    }

    /** 诊断文字：安装情况、悬浮窗权限、协议扫描结果和已发坐标。 */
    public final String buildStatusText(Rect rect, Boolean known) {
        StringBuilder sb = new StringBuilder("\u5DF2\u88C5 ");
        // An uninstalled package returns early with a one-line notice, discarding the builder's
        // start.
        if (!isInstalled(currentPackage)) return "\u6CA1\u88C5\uFF1A" + currentPackage;
        String pkg = currentPackage;
        // Overlay permission is tri-state: null when the app info, AppOpsManager or op check is
        // missing or throws, otherwise whether the mode equals 0 (AppOpsManager.MODE_ALLOWED).
        Boolean overlayGranted = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
            AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
            if (appOps != null) {
                overlayGranted = (Build.VERSION.SDK_INT >= 29
                        ? SystemCompat.checkOverlayOp(appOps, info.uid, pkg)
                        : appOps.checkOpNoThrow("android:system_alert_window", info.uid, pkg)) == 0;
            }
        } catch (Throwable ignored) {
        }
        sb.append(currentPackage);
        sb.append("\n\u60AC\u6D6E\u7A97\u6743\u9650\uFF1A").append(overlayGranted == null
                ? "\u8bfb\u4e0d\u5230\uff0c\u53bb\u5b83\u7684\u5e94\u7528\u4fe1\u606f\u91cc\u786e\u8ba4"
                : overlayGranted
                ? "\u5DF2\u5F00" : "\u6CA1\u5F00 \u2190 \u5148\u53BB\u5F00");
        // The protocol line has three wordings: null while the lookup is still running, TRUE, and
        // FALSE.
        sb.append('\n').append(known == null
                ? "\u6B63\u5728\u7FFB\u5B89\u88C5\u5305\u627E\u60AC\u6D6E\u534F\u8BAE\u2026"
                : known ? "\u5B89\u88C5\u5305\u91CC\u627E\u5230\u60AC\u6D6E\u534F\u8BAE"
                : "\u5B89\u88C5\u5305\u91CC\u6CA1\u627E\u5230\u60AC\u6D6E\u534F\u8BAE \u2190 \u591A\u534A\u4E0D\u662F\u60AC\u6D6E\u7248\uFF0C\u6362\u7F51\u76D8\u91CC\u7684\u90A3\u4E2A");
        sb.append('\n');
        // Coordinate and inset lines appear only for a non-empty rectangle. They report insetLeft,
        // insetTop and the offsets from the most recent calcAdjustedRect call.
        if (rect.width() > 0 && rect.height() > 0) {
            sb.append("\u5DF2\u53D1\u5750\u6807 ").append(rect.left).append(',').append(
                    rect.top).append(" \u2192 ").append(rect.right).append(',').append(
                    rect.bottom);
            sb.append("\n\u7cfb\u7edf\u680f \u5de6 ").append(insetLeft).append(
                    " \u4e0a ").append(insetTop).append("\uFF0C\u81EA\u52A8\u5F80\u5DE6\u8865 ")
                    .append(insetLeft).append("\uFF1B\u624B\u52A8\u5FAE\u8C03 \u5DE6\u53F3 ")
                    .append(offsetX).append(" \u4E0A\u4E0B ").append(offsetY).append('\n');
        }
        // The closing hint differs only when the protocol is known to be absent; null and TRUE
        // share one wording.
        sb.append(Boolean.FALSE.equals(known)
                ? "3 \u79D2\u540E\u8FD8\u770B\u5F97\u5230\u8FD9\u5F20\u5361\uFF1A\u5B83\u4E0D\u8BA4\u8FD9\u5957\u534F\u8BAE\uFF0C\u6362\u60AC\u6D6E\u7248\u518D\u8BD5"
                : "3 \u79D2\u540E\u8FD8\u770B\u5F97\u5230\u8FD9\u5F20\u5361\uFF1A\u5B83\u6CA1\u5728\u8FD0\u884C\uFF08\u70B9\u300C\u6253\u5F00\u300D\u62C9\u8D77\uFF09\uFF0C\u5C0F\u7C73\u7B49\u7CFB\u7EDF\u8FD8\u8981\u7ED9\u5B83\u5F00\u81EA\u542F\u52A8\u3001\u7701\u7535\u8BBE\u6210\u65E0\u9650\u5236");
        return sb.toString();
    }

    /** 遮挡状态变化时记日志并通知监听者。 */
    public final void setCovered(boolean isCovered) {
        // A repeated value is ignored, so logging and notification happen only on an actual
        // change.
        if (isCovered == covered) return;
        covered = isCovered;
        DesktopLog.log(isCovered
                ? "\u65E0\u969C\u788D\u770B\u5230\u522B\u7684\u753B\u9762\u76D6\u4F4F\u4E86\u5730\u56FE\u4F4D\uFF0C\u60AC\u6D6E\u5730\u56FE\u6536\u8D77"
                : "\u76D6\u4F4F\u5730\u56FE\u4F4D\u7684\u753B\u9762\u632A\u5F00\u4E86\uFF0C\u60AC\u6D6E\u5730\u56FE\u653E\u56DE");
        notifyListeners();
    }

    /** 各包被记为会抢焦点的时刻，以及不按默认规则处理的包。 */
    public final java.util.HashMap focusTimes = new java.util.HashMap();
    public final java.util.HashSet focusIgnored = new java.util.HashSet();
    public String focusPackage;

    /**
     * These four tasks differ only in their code. Being fixed objects, they can be cancelled with
     * removeCallbacks, unlike the fresh tasks wakeUpMap posts.
     */
    public final MapFloatTask focusTask = new app.action.MapFloatTask(this, 1);
    public final app.action.MapFloatTask ensureTask =
            new app.action.MapFloatTask(this, 2);
    public final MapFloatTask timeoutTask = new app.action.MapFloatTask(this, 3);
    public final MapFloatTask closeTask = new MapFloatTask(this, 4);

    /** 将当前包切到新包——旧包的地图先收起。 */
    public final void setCurrentPackage(String pkg) {
        // Null or the same package is a no-op. Otherwise the old map is hidden first, so its close
        // broadcast still targets the old package; then the per-package flags reset.
        if (pkg == null || pkg.equals(currentPackage)) return;
        hideMap();
        currentPackage = pkg;
        hasShownMap = launchedThisBoot = wakePending = false;
    }

    /** 当前包是否仍被视为会抢焦点（记号 10 分钟内有效）。 */
    public final boolean hasFocusGrant() {
        if (NAVI_PACKAGES[0].equals(currentPackage)
                && !focusIgnored.contains(currentPackage)) return true;
        Long t = (Long) focusTimes.get(currentPackage);
        if (t == null) return false;
        if (SystemClock.uptimeMillis() - t < 600000L) return true;
        focusTimes.remove(currentPackage);
        DesktopLog.log("\u300c\u4f1a\u62a2\u7126\u70b9\u300d\u7684\u8bb0\u53f7\u8fc7\u4e86 10 \u5206\u949f\u4f5c\u5e9f\uff0c\u4e22\u7126\u70b9\u7167\u5e38\u6536\u5730\u56fe");
        return false;
    }

    public final boolean isActiveFor(String pkg) {
        // True only when shown, the package is current and isReadyToShow holds. A null package is
        // never active.
        return shown && pkg != null && pkg.equals(currentPackage) && isReadyToShow();
    }

    public final boolean isShowing(String pkg) {
        return isActiveFor(pkg);
    }

    /** 悬浮地图正浮着。 */
    public static boolean isShowing() {
        FloatMapManager m = instance;
        return m != null && m.shown;
    }

    /** 没被压住、没被遮住、宿主在场且可接受显示。 */
    public final boolean isReadyToShow() {
        return suppressCount == 0 && !covered
                && host != null && host.canAcceptInput();
    }

    /** 拉起地图应用，之后分几轮跟进。 */
    public final void wakeUpMap(String pkg) {
        // Switching packages here may hide the previous map. An uninstalled package stops before
        // any launch.
        setCurrentPackage(pkg);
        if (!isInstalled(currentPackage)) return;
        String pkgName = currentPackage;
        android.content.pm.PackageManager pm = context.getPackageManager();
        android.content.Intent launch = null;
        // For the first default package, an explicit main activity is used if the package manager
        // resolves it. Otherwise the standard launch intent is used, and without one nothing
        // happens.
        if (pkgName.equals(AMAP_PACKAGES[0])) {
            ComponentName cn = new ComponentName(pkgName, "com.autonavi.amapauto.MainMapActivity");
            try {
                pm.getActivityInfo(cn, 0);
                launch = new android.content.Intent(android.content.Intent.ACTION_MAIN).setComponent(cn);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (launch == null) launch = pm.getLaunchIntentForPackage(pkgName);
        if (launch == null) return;
        launchedThisBoot = true;
        // Clearing shown makes the next showMap send again even for an unchanged rectangle.
        shown = false;
        try {
            // NEW_TASK is required because the stored context is the application context rather
            // than an activity.
            context.startActivity(launch.addFlags(
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) {
            AppUtils.logWarning("wake: ", e, "YecaiFloatMap");
            return;
        }
        // 5 秒后跟进一次，之后再分几轮补发
        handler.postDelayed(new app.action.MapFloatTask(this, 0), 5000);
        long[] retryDelays = {7000, 10000, 14000};
        for (int i = 0; i < retryDelays.length; i++)
            handler.postDelayed(new MapFloatTask(this, 5), retryDelays[i]);
    }

    /**
     * Switches to the package and asks ActivityManager to kill its background processes. After 800
     * ms it posts a DispatchTask with code 3 for that package.
     */
    public final void killPackage(String pkgName) {
        setCurrentPackage(pkgName);
        try {
            ActivityManager am = context.getSystemService(ActivityManager.class);
            if (am != null) am.killBackgroundProcesses(currentPackage);
        } catch (Throwable e) {
            AppUtils.logWarning("kill: ", e, "YecaiFloatMap");
        }
        handler.postDelayed(new DispatchTask(3, this, currentPackage), 800);
    }

    /** 发收图广播，并记下包名、800ms 后交给延迟关闭任务。 */
    public final void hideMap() {
        // The pending tasks and the target are cleared even when nothing is shown, so none of
        // these tasks fires after the hide.
        handler.removeCallbacks(ensureTask);
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(focusTask);
        targetRect = null;
        // The close broadcast goes out once per shown period; a second call only repeats the
        // cancellation.
        if (!shown) return;
        shown = false;
        hasShownMap = false;
        context.sendBroadcast(
                new Intent("com.autonavi.plus.closemap").setPackage(currentPackage));
        final String sameApp = currentPackage;
        // Any queued close task is replaced, so only the newest closing package is handled 800 ms
        // later.
        handler.removeCallbacks(closeTask);
        closingPackage = sameApp;
        handler.postDelayed(closeTask, 800);
    }

    /** 摆图广播：已显示且区域没变时不重发，除非强制。 */
    public final void showMap(final boolean force) {
        // Nothing is sent without a target rectangle. An unchanged area while shown is skipped
        // unless force is set.
        final Rect target = targetRect;
        if (target == null) return;
        final Rect currentRect = lastRect;
        if (!force && shown && target.equals(currentRect)) return;

        // 区域变了：非高德的包先收起旧图
        if (hasShownMap && !target.equals(currentRect)) {
            if (currentPackage == null || !currentPackage.startsWith("com.autonavi."))
                context.sendBroadcast(new android.content.Intent(
                        "com.autonavi.plus.closemap").setPackage(currentPackage));
        }
        boolean firstShow = !hasShownMap;
        // The extras named w and h carry right and bottom. For example, target (10,20,410,320)
        // sends x=10 y=20 w=410 h=320.
        context.sendBroadcast(new Intent("com.autonavi.plus.showmap")
                .setPackage(currentPackage)
                .putExtra("x", target.left).putExtra("y", target.top)
                .putExtra("w", target.right).putExtra("h", target.bottom));
        shown = true;
        hasShownMap = true;
        shownAt = SystemClock.uptimeMillis();
        // lastRect is copied rather than aliased, so a later targetRect is still compared against
        // what was actually sent.
        currentRect.set(target);
        target.toString();

        // 首次显示且宿主有焦点时，2.5 秒后跟进焦点
        if (firstShow && host != null && host.activity.rootLayout.hasWindowFocus()) {
            focusPackage = currentPackage;
            handler.removeCallbacks(focusTask);
            handler.postDelayed(focusTask, 2500);
        }
        // Every show restarts the 15 s timeout task.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 15000);
    }

    /** 系统栏左侧与顶部的宽度。 */
    public int insetLeft;

    public int insetTop;

    /** 是否为配置项、扫描结果或内置默认里的地图包。 */
    public static boolean isMapPackage(String pkg) {
        if (pkg == null) return false;
        if (pkg.equals(getConfiguredPackage())) return true;
        if (FloatMapScanner.floatingMapApps.contains(pkg)) return true;
        for (String candidate : AMAP_PACKAGES) {
            if (candidate.equals(pkg)) return true;
        }
        return false;
    }

    /** 让各张地图卡片重新看一遍自己的状态。 */
    public final void refresh() {
        notifyListeners();
    }

    public final void notifyListeners() {
        // Iterating from the end lets collected references be removed without skipping entries.
        // Live listeners are posted rather than called inline, so they run later on the main
        // thread.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            @SuppressWarnings("unchecked")
            java.lang.ref.WeakReference ref = (java.lang.ref.WeakReference) listeners.get(i);
            Runnable l = (Runnable) ref.get();
            if (l == null) {
                listeners.remove(i);   // 已被回收，顺手清掉
                continue;
            }
            handler.post(l);
        }
    }

    /**
     * A null or empty name reports not installed without asking the package manager.
     */
    public final boolean isInstalled(String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
