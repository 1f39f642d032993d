/*
 * Finds installed apps whose APKs contain a marker byte string and splits them into two static
 * lists: floatingMapApps for apps whose name matches a map keyword, and otherApps for the rest.
 * requestScan guards new work with the scanning and rescanRequested flags under the instance lock
 * and hands it to a single-thread executor. scanInstalledApps filters launchable candidates and
 * reuses per-package verdicts cached in SharedPreferences under lastUpdateTime; it calls
 * hasMapLibrary only when the cache misses. publishApps swaps in new unmodifiable sorted lists and
 * posts the newly added package names to the main thread.
 */
package app.engine;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.action.LauncherUtils;
import app.action.RateLimitedLog;
import app.net.SortComparator;
import app.voice.DispatchTask;
import app.voice.NamedThreadFactory;
import app.voice.TaskRunner;

/**
 * 扫描本机已安装的应用，在 APK 的 dex 和原生库里查找地图特征字节串。
 *
 * 一次扫描的产出有两份：
 * 1. 带有特征、且包名或应用名命中地图关键词的应用——悬浮地图候选。
 * 2. 带有特征、但名称没有命中关键词的应用——另列一份。
 *
 * 每个应用的判定结果按 lastUpdateTime 缓存，版本不变就不再读 APK。
 */
public final class FloatMapScanner {

    private static final String TAG = "YecaiFloatScan";

    /**
     * Name of the SharedPreferences file that caches verdicts, one key per package name.
     */
    private static final String PREFS = "floatscan2";

    /** 在 APK 中查找的特征字节串。 */
    public static final byte[] mapPackageKey = "com.autonavi.plus.showmap".getBytes(StandardCharsets.US_ASCII);
    /**
     * MARKER_BYTES is the same array instance as mapPackageKey, so a write through either name
     * changes both.
     */
    public static final byte[] MARKER_BYTES = mapPackageKey;

    /** 包名或应用名里出现其中任一个，即视为地图。 */
    public static final String[] mapKeywords = {
            "地图", "导航", "悬浮", "map", "navi", "amap", "autonavi", "baidu", "careland", "kailide"};

    public static FloatMapScanner sInstance;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService scanExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();

    /** 最近一次扫描确认的悬浮地图包名；替换时用一份新不可变列表。 */
    public static volatile List<String> floatingMapApps = Collections.emptyList();

    /** 带有特征但名称不像地图的应用包名。 */
    public static volatile List<String> otherApps = Collections.emptyList();

    /** 开机后的第一次加载已经做过 */
    public boolean started;
    /**
     * Read and written under the instance lock in requestScan.
     */
    public boolean scanning;
    public boolean rescanRequested;
    public boolean pendingPublish;

    /**
     * Holds the application context rather than the wrapper, so the singleton does not keep an
     * Activity alive.
     */
    public static synchronized FloatMapScanner getInstance(ContextWrapper wrapper) {
        if (sInstance == null) {
            sInstance = new FloatMapScanner(wrapper.getApplicationContext());
        }
        return sInstance;
    }

    public FloatMapScanner(Context context) {
        this.context = context;
    }

    // ---- 扫描(在后台线程串行跑) ----

    /** 扫描进行中只记下需要重扫；否则在后台线程启动一次扫描。 */
    public final synchronized void requestScan() {
        // Requests made while a scan runs collapse into this one flag: three calls during a scan
        // leave a single pending rescan.
        if (scanning) {
            rescanRequested = true;
            return;
        }
        scanning = true;
        scanExecutor.execute(new TaskRunner(this, 9));
    }

    public final void refresh() {
        requestScan();
    }

    public final void scanInstalledApps() {
        Context ctx = context;
        PackageManager pm = ctx.getPackageManager();
        SharedPreferences cache = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The old entries are snapshotted before any edit. Writes made through editor become
        // visible only after apply() at the end.
        Map<String, ?> oldEntries = cache.getAll();
        SharedPreferences.Editor editor = cache.edit();

        List<PackageInfo> installed;
        try {
            // If the package list cannot be read, the method returns before touching the cache or
            // publishing, so both lists keep their previous contents.
            installed = pm.getInstalledPackages(0);
        } catch (Throwable ex) {
            return;
        }

        // 桌面应用不参与扫描。
        Set<String> home = new HashSet<>();
        // A failure here is logged and the scan continues with an empty home set.
        try {
            for (ResolveInfo ri : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
                if (ri.activityInfo != null) home.add(ri.activityInfo.packageName);
            }
        } catch (Throwable ex) {
            RateLimitedLog.logError("FloatMapScanner#1", ex);
        }

        // 只保留有启动入口的候选。
        List<PackageInfo> candidates = new ArrayList<>();
        for (PackageInfo info : installed) {
            ApplicationInfo ai = info.applicationInfo;
            if (ai == null) continue;
            if (info.packageName.equals(ctx.getPackageName())) continue;
            if (home.contains(info.packageName)) continue;
            // 跳过自家的其它包。
            if (info.packageName.startsWith("cn.elrerex.")) continue;
            if (info.packageName.equals("com.mcar.auto.uid")) continue;
            // 未更新过的预装系统应用只有名字像地图时才算候选。
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                    || (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                    || isMapApp(info.packageName, getAppLabel(pm, ai))) {
                if (pm.getLaunchIntentForPackage(info.packageName) != null) candidates.add(info);
            }
        }
        // The sort order decides which package is processed first and therefore when the early
        // publish below can fire.
        Collections.sort(candidates, new SortComparator(pm, 5));

        HashMap<String, Long> floating = new HashMap<>();
        HashMap<String, Long> others = new HashMap<>();
        Set<String> present = new HashSet<>();
        for (PackageInfo info : candidates) {
            String packageName = info.packageName;
            present.add(packageName);
            // 缓存值为 "lastUpdateTime:0/1"，版本不变就沿用旧判定。
            String version = String.valueOf(info.lastUpdateTime);
            Object cachedValue = oldEntries.get(packageName);
            boolean isMap;
            if (cachedValue instanceof String
                    && ((String) cachedValue).startsWith(version + ":")) {
                isMap = ((String) cachedValue).endsWith(":1");
            } else {
                // On a cache miss or a changed version, the APK is read and the new verdict is
                // queued in the editor.
                isMap = hasMapLibrary(info.applicationInfo);
                editor.putString(packageName, version + ":" + (isMap ? 1 : 0));
            }
            if (!isMap) continue;

            if (isMapApp(packageName, getAppLabel(pm, info.applicationInfo))) {
                floating.put(packageName, info.lastUpdateTime);
                // 已确认的地图包含上次公布的全部时，才立即公布一次。
                if (floating.keySet().containsAll(floatingMapApps)) publishApps(floating, others);
            } else {
                others.put(packageName, info.lastUpdateTime);
            }
        }

        // 清理本轮不在候选里的缓存项。
        for (String packageName : oldEntries.keySet()) {
            if (!present.contains(packageName)) editor.remove(packageName);
        }
        editor.apply();

        // Always runs once at the end, even after early publishes, so otherApps is replaced by
        // this scan's full result.
        publishApps(floating, others);   // 跟增量公布同一函数收口：比较丢弃、新增检测、主线程派发
    }

    /** 取应用名，取不到时返回空串。 */
    public static String getAppLabel(PackageManager pm, ApplicationInfo ai) {
        try {
            CharSequence label = pm.getApplicationLabel(ai);
            return label == null ? "" : label.toString();
        } catch (Throwable ex) {
            return "";
        }
    }

    /**
     * 在 APK(含拆分包)顶层的 classesN.dex 和不超过 1MB 的原生库里查找特征字节串。
     * 读不了的 APK 记一条日志后跳过。
     */
    public static boolean hasMapLibrary(ApplicationInfo ai) {
        ArrayList<String> paths = new ArrayList<>();
        if (ai.sourceDir != null) paths.add(ai.sourceDir);
        // The base APK is checked first, then each split APK; the first match anywhere returns
        // true.
        if (ai.splitSourceDirs != null) Collections.addAll(paths, ai.splitSourceDirs);
        for (String path : paths) {
            try (ZipFile apk = new ZipFile(path)) {
                Enumeration<? extends ZipEntry> entries = apk.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // 只看顶层的 classesN.dex 和 lib/ 下不超过 1MB 的 .so。
                    boolean isDex = name.indexOf('/') < 0 && name.startsWith("classes") && name.endsWith(".dex");
                    boolean isLib = name.startsWith("lib/") && name.endsWith(".so")
                            && entry.getSize() >= 0 && entry.getSize() <= 1024 * 1024;
                    if (!isDex && !isLib) continue;
                    try (InputStream in = new BufferedInputStream(apk.getInputStream(entry), 65536)) {
                        // 滚动窗口子串检测：保留上一块末尾 key 长度减一的字节，跨块边界的特征也能命中，内存恒定。
                        byte[] buf = new byte[65536 + mapPackageKey.length];
                        int fill = 0;
                        while (true) {
                            int n = in.read(buf, fill, buf.length - fill);
                            if (n < 0) break;
                            fill += n;
                            // Only start positions where the whole key fits inside the filled
                            // bytes are tested.
                            for (int i = 0; i + mapPackageKey.length <= fill; i++) {
                                if (buf[i] != mapPackageKey[0]) continue;
                                boolean match = true;
                                for (int j = 1; j < mapPackageKey.length; j++) {
                                    if (buf[i + j] != mapPackageKey[j]) {
                                        match = false;
                                        break;
                                    }
                                }
                                if (match) return true;
                            }
                            // A match starting earlier than the last key-length-minus-one bytes
                            // would have fit completely and already been tested. Carrying those
                            // bytes over catches a match that straddles two reads. min() covers a
                            // fill shorter than that.
                            int keep = Math.min(mapPackageKey.length - 1, fill);
                            System.arraycopy(buf, fill - keep, buf, 0, keep);
                            fill = keep;
                        }
                    }
                }
            } catch (IOException | RuntimeException ex) {
                Log.w(TAG, "读不了 " + ai.packageName + "：" + ex);
            }
        }
        return false;
    }

    public static boolean matches(String packageName, String label) {
        return isMapApp(packageName, label);
    }

    /** 名称里带地图关键词。 */
    public static boolean isMapApp(String packageName, String label) {
        // The user suffix is stripped before matching. Package name and label are joined with a
        // space and lowercased with Locale.ROOT, so the device locale cannot change the case
        // mapping. Example: "com.example.navi" matches "navi".
        String text = (LauncherUtils.stripUserSuffix(packageName) + " " + label).toLowerCase(Locale.ROOT);
        for (String keyword : mapKeywords) {
            if (text.contains(keyword)) return true;
        }
        return false;
    }

    public static List<String> sortedAppNames(HashMap<String, Long> appNames) {
        ArrayList<String> packages = new ArrayList<>(appNames.keySet());
        Collections.sort(packages, new SortComparator(appNames, 4));
        // The returned list is unmodifiable, which is what lets it be shared through the volatile
        // fields.
        return Collections.unmodifiableList(packages);
    }

    public static List<String> sortedKeys(HashMap<String, Long> appNames) {
        return sortedAppNames(appNames);
    }

    public final void publishApps(HashMap<String, Long> floating, HashMap<String, Long> others) {
        List<String> newOtherApps = sortedAppNames(others);
        // otherApps is replaced on every call, even when the floating list turns out unchanged
        // below.
        otherApps = newOtherApps;

        List<String> newApps = sortedAppNames(floating);
        List<String> oldApps = floatingMapApps;
        // Compares ordered lists, so an identical result returns early without posting anything.
        if (newApps.equals(oldApps)) return;
        floatingMapApps = newApps;

        // 新增的包名交给主线程派发。
        ArrayList<String> added = new ArrayList<>(newApps);
        // Only additions are dispatched; removals are not. Example: old [A, B] and new [A, C] give
        // added [C]. If the only change was a removal, an empty list is posted.
        added.removeAll(oldApps);
        mainHandler.post(new DispatchTask(4, this, added));
    }
}
