/*
 * Builds, on first read, an ordered map of every launcher activity across all user profiles, keyed
 * by package name with the profile's user id applied by withUserSuffix, and caches icons per key.
 * The constructor registers package and locale broadcasts plus a LauncherApps callback. invalidate
 * drops the map and the affected icons, then notifies listeners on the main thread, and the next
 * read rebuilds the map. The map and the icon cache are guarded by this object's lock, but icon
 * loading itself runs outside it.
 */
package app.action;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.net.SortComparator;
import app.widget.Refreshable;

/** 已装应用：桌面能打开的应用列表（含分身，包名带 "@用户"）、名字和图标缓存。 */
public final class AppRepository {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uses the same suffixed keys as the map. Entries stay until invalidate removes them, so the
     * cache grows with each distinct app requested.
     */
    public final HashMap<String, Drawable> iconCache = new HashMap<>();
    /**
     * Copy-on-write lets invalidate's main-thread loop run while listeners are added or removed.
     */
    public final CopyOnWriteArrayList<Refreshable> listeners = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<Runnable> changeListeners = new CopyOnWriteArrayList<>();
    // key -> entry in list order; null until the next read loads it again
    public LinkedHashMap<String, LabelledText> byKey;

    public AppRepository(Context context) {
        this.context = context;
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_PACKAGE_ADDED);
        f.addAction(Intent.ACTION_PACKAGE_REMOVED);
        f.addAction(Intent.ACTION_PACKAGE_CHANGED);
        f.addAction(Intent.ACTION_PACKAGE_REPLACED);
        f.addDataScheme("package");
        // Package add, remove, change and replace broadcasts carry package: data, so they only
        // match with this scheme set.
        context.registerReceiver(new PackageReceiver(this, 0), f);
        IntentFilter all = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        all.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        all.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        // Locale and external-app broadcasts carry no package data, so they need a second filter
        // without a scheme.
        context.registerReceiver(new PackageReceiver(this, 1), all);
        LauncherApps la = context.getSystemService(LauncherApps.class);
        // Callbacks are delivered on the main-thread handler.
        if (la != null) la.registerCallback(new LauncherCallback(this), handler);
    }

    public synchronized Map<String, LabelledText> index() {
        // Rebuilt only while null. A profile whose activity list throws or is null is skipped
        // instead of failing the whole list.
        if (byKey == null) {
            ArrayList<LabelledText> list = new ArrayList<>();
            LauncherApps la = context.getSystemService(LauncherApps.class);
            List<UserHandle> users = la != null ? la.getProfiles() : null;
            if (users != null) {
                for (UserHandle user : users) {
                    List<LauncherActivityInfo> acts;
                    try { acts = la.getActivityList(null, user); } catch (RuntimeException e) { continue; }
                    if (acts == null) continue;
                    for (LauncherActivityInfo a : acts) {
                        String pkg = LauncherUtils.withUserSuffix(a.getComponentName().getPackageName(), LauncherUtils.getUserId(user));
                        CharSequence label = a.getLabel();
                        list.add(new LabelledText(pkg, label, label));
                    }
                }
            }
            // Sorting happens before duplicates are dropped, so the sort order decides which
            // activity a package keeps.
            list.sort(new SortComparator(Collator.getInstance(Locale.CHINESE), 3));
            byKey = new LinkedHashMap<>();
            // A package with several launcher activities keeps its first one.
            for (LabelledText t : list) byKey.putIfAbsent(t.key, t);
        }
        return byKey;
    }

    public synchronized ArrayList<LabelledText> snapshot() {
        // Returns a copy, so the caller can keep iterating after invalidate resets the map.
        return new ArrayList<>(index().values());
    }

    /**
     * Checks the launcher list first. A suffixed key missing from it is false, because the
     * PackageManager lookup below takes plain package names. A plain package with no launcher
     * activity still counts when it is enabled; a disabled one is false.
     */
    public boolean isInstalled(String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        if (index().containsKey(pkg)) return true;
        if (LauncherUtils.hasUserId(pkg)) return false;
        try {
            return context.getPackageManager().getApplicationInfo(pkg, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 桌面能打开（在应用列表里）。 */
    public boolean isLaunchable(String pkg) {
        return pkg != null && index().containsKey(pkg);
    }

    public String firstInstalled(String[] pkgs) {
        // Returns the first name in array order that isInstalled accepts, or null when none does.
        for (String p : pkgs) if (isInstalled(p)) return p;
        return null;
    }

    /** 列表里的应用名；不在列表里返回 null。 */
    public CharSequence nameOf(String pkg) {
        LabelledText t = pkg == null ? null : index().get(pkg);
        return t == null ? null : t.name;
    }

    /** 显示名：列表里的名字，其次系统里的应用名，都没有就是包名。 */
    public String labelOf(String pkg) {
        // Falls back in this order: the list label, the system label of the package without its
        // user suffix, then the key exactly as given, suffix included.
        CharSequence name = nameOf(pkg);
        if (name != null) return name.toString();
        if (pkg == null) return "";
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(LauncherUtils.stripUserSuffix(pkg), 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return pkg;
        }
    }

    public Drawable getIcon(String pkg) {
        // The lock is held only for the lookup and loading runs unlocked, so two threads may both
        // load one icon; the later put wins.
        synchronized (this) {
            Drawable d = iconCache.get(pkg);
            if (d != null) return d;
        }
        Drawable icon = null;
        LauncherApps la = context.getSystemService(LauncherApps.class);
        try {
            List<LauncherActivityInfo> acts = la == null ? null
                    : la.getActivityList(LauncherUtils.stripUserSuffix(pkg), LauncherUtils.getUserHandle(pkg));
            // Takes the first activity's icon with the profile badge, at the default density (0).
            if (acts != null && !acts.isEmpty()) icon = acts.get(0).getBadgedIcon(0);
        } catch (RuntimeException ignored) {}
        PackageManager pm = context.getPackageManager();
        if (icon == null) {
            // For an unknown package the default activity icon is returned without caching, so it
            // is looked up again next time.
            try { icon = pm.getApplicationIcon(LauncherUtils.stripUserSuffix(pkg)); }
            catch (PackageManager.NameNotFoundException e) { return pm.getDefaultActivityIcon(); }
        }
        synchronized (this) { iconCache.put(pkg, icon); }
        return icon;
    }

    /** 图标缓存：{个数, 约占字节}。 */
    public synchronized long[] cacheStats() {
        long bytes = 0;
        for (Drawable d : iconCache.values()) {
            // Bitmap icons count their allocated bytes. Other drawables are estimated at 4 bytes
            // per intrinsic pixel, so 48×48 gives 9216, and a negative size (no intrinsic size)
            // counts as 0.
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) bytes += ((BitmapDrawable) d).getBitmap().getAllocationByteCount();
            else bytes += 4L * Math.max(0, d.getIntrinsicWidth()) * Math.max(0, d.getIntrinsicHeight());
        }
        return new long[]{iconCache.size(), bytes};
    }

    /** 某个包（null = 全部）变了：丢掉缓存，回主线程通知。 */
    public void invalidate(String pkg) {
        synchronized (this) {
            // Only drops the map; the next read rebuilds it.
            byKey = null;
            // Null clears every icon. Otherwise the key and its clones go: for "com.a" this drops
            // "com.a" and "com.a@10" but keeps "com.ab".
            if (pkg == null) iconCache.clear();
            else iconCache.keySet().removeIf(k -> k.equals(pkg) || k.startsWith(pkg + "@"));
        }
        // Runs later on the main thread, after the lock is released; change runnables run before
        // refreshables.
        handler.post(() -> {
            for (Runnable r : changeListeners) r.run();
            for (Refreshable l : listeners) l.refresh();
        });
    }
}
