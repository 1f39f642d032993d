/*
 * Static helpers for a launcher, sharing mutable state through static fields. A launch guard keeps
 * recent rebuild records in the "launch_guard" preferences: recordLaunchEvent writes them,
 * loadLaunchEvents parses them, countRecentEvents counts flagged ones, and requestRebuild uses
 * that count to refuse rebuilds. Quick toggles for brightness, rotation, Wi-Fi, Bluetooth and dark
 * mode first try the system call, then fall back to opening a settings page unless the process
 * runs as a system uid. Updates flow through checkForUpdate, fetchChannel, downloadUpdate and
 * installUpdate, while lyrics and JSON go through fetchJson and fetchUrl. getDeviceTier fills
 * totalMemMb, which cacheLimitForTier reads, so it must run first.
 */
package app.action;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ApplicationExitInfo;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import app.launcher.AppUtils;
import app.launcher.SystemServiceHelper;
import app.launcher.TaskCallback;
import app.launcher.UiUpdateTask;
import app.settings.DeleteRequestTask;
import app.settings.IndexSelectListener;
import app.voice.VoiceController;
import app.voice.VoiceHolder;
import app.desktop.WidgetSpec;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; no instance is ever created from the code shown.
 */
public abstract class LauncherUtils {
    public static boolean enabled = true;
    /**
     * Set by requestRebuild only when a rebuild is accepted, together with rebuildRecreate.
     */
    public static String rebuildReason;
    public static boolean rebuildRecreate = true;
    /**
     * Zero means not yet computed; getDeviceTier stores 1, 2 or 3 here and returns it on later
     * calls.
     */
    public static int deviceTier;
    /**
     * Total RAM in MB as written by getDeviceTier; until then it stays 0, so cacheLimitForTier
     * gives 4 for tier 3.
     */
    public static long totalMemMb;
    /**
     * Lowercased SoC, board or hardware name chosen by getDeviceTier.
     */
    public static String socName;
    public static long lastCpuTotal = -1L;
    public static long lastCpuBusy = -1L;
    public static boolean cpuStatUnavailable;
    public static ArrayList<File> temperatureFiles;
    public static ArrayList<Integer> temperatureScales;
    /** 内存够也按低配处理的 SoC 名片段 */
    public static final String[] LOW_END_SOCS = {"sdm660", "sdm636", "sdm630", "sdm632", "msm8953", "msm8940",
            "msm8937", "msm8917", "mt6762", "mt6765", "mt6763", "mt8163", "mt8167", "mt8168", "exynos7870",
            "exynos7884", "exynos7885"};
    public static final String[] thermalTypeKeywords = {"soc", "apcpu", "cpu", "tsens", "big", "ap", "board"};

    // Names other parts of the app use for helpers below.

    public static String fetchKuwoLyric(LyricSearchConfig config, String songId) throws IOException { return fetchLyrics(config, songId); }

    /**
     * Alias that other callers use; it runs the same stable-then-beta check as checkForUpdate.
     */
    public static ChoiceState getUpdateInfo(Context context, boolean includeBeta) throws IOException, JSONException {
        return checkForUpdate(context, includeBeta);
    }

    /** 在指定屏上打开分身应用；失败返回 false。 */
    public static boolean launchOnDisplay(int displayId, Context context, String str) {
        // The launch options carry the target display id; startCloneActivity passes them on as the
        // activity options bundle.
        ActivityOptions actOpt = ActivityOptions.makeBasic();
        actOpt.setLaunchDisplayId(displayId);
        try {
            startCloneActivity(context, str, actOpt.toBundle());
            return true;
        } catch (Throwable e) {
            Log.w("YecaiLaunch", "open clone " + str + ": " + e);
            return false;
        }
    }

    /**
     * 读启动护栏记录：每条的 {时间戳, 标记} 放进 out，原始行作为返回值。
     */
    public static ArrayList loadLaunchEvents(Context context, ArrayList out) {
        // Only lines that parse are kept, so recordLaunchEvent, which rewrites from this list,
        // silently drops malformed records.
        ArrayList saved = new ArrayList();
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences("launch_guard", 0);
        String all = sp.getString("events", "");
        if (all != null && !all.isEmpty()) {
            // Each record is "timestamp|flag|text"; a split limit of 3 keeps any '|' inside the
            // text. For example "1700|1|boot|x" gives the text "boot|x".
            String[] lines = all.split("\n");
            for (String line : lines) {
                String[] parts = line.split("\\|", 3);
                if (parts.length < 3) continue;
                long ts;
                try {
                    ts = Long.parseLong(parts[0]);
                } catch (NumberFormatException e) {
                    continue;
                }
                // Any flag other than "1" becomes 0. Records appended by recordLaunchEvent always
                // carry flag 0, so they are not counted by countRecentEvents.
                out.add(new long[] { ts, "1".equals(parts[1]) ? 1L : 0L });
                saved.add(line);
            }
        }
        return saved;
    }

    /**
     * 前三行里含歌名或任一歌手名就算对上。
     */
    public static boolean matchesKeywords(LyricLines segment, String expectedTitle,
                                           String expectedArtist) {
        // Both the title and every line pass through normalizeTitle, so matching is done on
        // normalized text. A null title becomes "" and is then skipped.
        String needle = LyricController.normalizeTitle(
                expectedTitle == null ? "" : expectedTitle);
        ArrayList nat = LyricsFetcher.splitArtists(expectedArtist);
        // Only the first three lines are checked, or fewer when the segment is shorter.
        int seatLim = Math.min(segment.texts.length, 3);
        for (int i = 0; i < seatLim; i++) {
            String line = LyricController.normalizeTitle(segment.texts[i]);
            // An empty needle is skipped, because contains("") would match every line.
            if (!needle.isEmpty() && line.contains(needle)) return true;
            for (String a : (ArrayList<String>) nat) {
                String name = LyricController.normalizeTitle(a);
                if (!name.isEmpty() && line.contains(name)) return true;
            }
        }
        return false;
    }

    /** 档位的显示名 */
    public static String configLabel(int cfg) {
        // 1, 2 and 3 map to low, mid and high; 0 and any other value show as automatic.
        return cfg == 1 ? "低配" : cfg == 2 ? "中配" : cfg == 3 ? "高配" : "自动";
    }

    /** 追加一条护栏记录，只留最近 20 条 */
    public static void recordLaunchEvent(Context context, String what) {
        // Reloads the raw lines, appends the new one, then trims from the front. For example, 20
        // stored records plus one new record make 21, so the oldest is removed.
        ArrayList events = loadLaunchEvents(context, new ArrayList());
        events.add(System.currentTimeMillis() + "|0|" + what);
        while (events.size() > 20) events.remove(0);
        // apply() writes asynchronously, so a loadLaunchEvents right after still sees the
        // in-memory edit through the same SharedPreferences instance.
        context.getApplicationContext().getSharedPreferences("launch_guard", 0)
                .edit().putString("events", String.join("\n", events)).apply();
    }

    /** 手动调亮度，每档 26。写不进去时去申请修改系统设置的权限。 */
    public static boolean setBrightness(int dir, Context context) {
        ContentResolver cr = context.getContentResolver();
        try {
            // Switches to manual mode first, because a brightness value has no visible effect
            // while automatic brightness is on.
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            int cur = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 128);
            // Each step adds 26 times dir, clamped to 5..255. For example, 250 + 26 = 276 becomes
            // 255, and 20 − 26 = −6 becomes 5. The value starts from 128 when none is stored.
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS,
                    Math.max(5, Math.min(255, cur + 26 * dir)));
            return true;
        } catch (Throwable t) {
            Log.w("YecaiQuick", "brightness: " + t);
        }
        // A system-uid process gets no settings page, only false.
        if (MapLaunchHelper.isSystemUid()) return false;
        Context app = context;
        // The write-settings page is opened only when permission is missing; the return value then
        // tells whether that page opened, not whether brightness changed.
        if (!Settings.System.canWrite(app)) {
            return startActivitySafely(app, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + app.getPackageName())));
        }
        return false;
    }

    /** 不是当前用户时给包名加上 "@用户号" */
    public static String withUserSuffix(String pkg, int userId) {
        // The Android user id is the uid divided by 100000, e.g. uid 1010123 gives user 10. A
        // negative id or the caller's own user leaves the name unchanged.
        int mine = android.os.Process.myUid() / 100000;
        return userId >= 0 && userId != mine ? pkg + "@" + userId : pkg;
    }

    /**
     * 取一个 URL 的内容，超时 6 秒，最多读约 512K。
     *
     * @throws IOException 网络出错或 HTTP 状态码 >= 400
     */
    public static byte[] fetchUrl(String url, Map extraHeaders) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Both the connect and the read timeout are 6 s. A read timeout surfaces as
            // SocketTimeoutException, which fetchJson retries once.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                            + "(KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36 "
                            + "Yecai/2.1.7");
            if (extraHeaders != null) {
                for (Object o : extraHeaders.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    conn.setRequestProperty((String) e.getKey(), (String) e.getValue());
                }
            }
            // A status of 400 or above throws before any body is read, so callers never see error
            // pages as data.
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // Stops at end of stream or once 512 KiB is buffered. The last chunk can push the
                // result past that by up to one 8192-byte buffer.
                while ((n = in.read(buf)) > 0 && bo.size() < 512 * 1024) {
                    bo.write(buf, 0, n);
                }
                return bo.toByteArray();
            }
        } finally {
            if (conn != null) {
                // Runs on success and on every exception, so the connection is released even when
                // the status check throws.
                conn.disconnect();
            }
        }
    }

    /** 以新任务打开；失败返回 false */
    public static boolean startActivitySafely(Context context, Intent intent) {
        try {
            // NEW_TASK lets this start from a non-activity context; the flag is added to the
            // caller's intent object itself.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Throwable t) {
            AppUtils.logWarning("open: ", t, "YecaiQuick");
            return false;
        }
    }

    /** 启动护栏是否处于暂停状态 */
    public static boolean isLaunchPaused(Context context) {
        // Any non-zero "pausedAt" counts as paused. Nothing in this class sets or clears it.
        return context.getApplicationContext()
                .getSharedPreferences("launch_guard", 0)
                .getLong("pausedAt", 0) != 0;
    }

    /** 去掉 "@用户" 後缀得到真正的包名 */
    public static String stripUserSuffix(String pkg) {
        // A null name stays null. "com.a@10" becomes "com.a"; a name without '@' is returned as
        // is.
        if (pkg == null) return null;
        int at = pkg.indexOf('@');
        return at >= 0 ? pkg.substring(0, at) : pkg;
    }

    /** boot 偏好放在设备加密存储里，解锁前也能读。 */
    public static SharedPreferences getBootPrefs(HomeActivity act) {
        // Device-protected storage can be read before the user first unlocks, unlike the normal
        // credential-protected preferences.
        return act.createDeviceProtectedStorageContext()
                .getSharedPreferences("boot", 0);
    }

    /** 不该被清理的包：自己、布局里用到的、当前包和默认输入法 */
    public static HashSet getTrustedPackages(Context ctx) {
        // The own package is added first, so the set is never empty even if every later lookup
        // fails.
        HashSet names = new HashSet();
        names.add(ctx.getPackageName());
        // Any failure reading the app instance, the recipe slots or the current package skips the
        // rest of this block, but keeps whatever names were already added.
        try {
            YecaiApp d = YecaiApp.instance;
            for (WidgetSpec s : d.ruleEngine.getRecipe().slots) {
                if (s != null) names.addAll(s.resolvedNames());
            }
            String cur = d.bridge.getCurrentPackage();
            if (cur != null && !cur.isEmpty()) names.add(cur);
        } catch (Throwable ignored) {
        }
        try {
            String ime = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
            // The default input method is stored as "package/service", so the part before the
            // first '/' is kept. When '/' is missing or at index 0, the whole string is used.
            if (ime != null) names.add(ime.substring(0,
                    ime.indexOf('/') > 0 ? ime.indexOf('/') : ime.length()));
        } catch (Throwable t) {
            RateLimitedLog.logError("SysMonitor#2", t);
        }
        return names;
    }

    /** 读文件首行转成 long；读不到或不是数字返回 null */
    public static Long readLongFile(File f) {
        // Trimming tolerates a trailing newline, carriage return or spaces. For example, "45000\r"
        // parses to 45000, while "45 C" gives null.
        String line = readFirstLine(f);
        if (line == null) return null;
        try {
            return Long.parseLong(line.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 读文件开头（最多 512 字节）的第一行；读不到返回 null */
    public static String readFirstLine(File f) {
        try {
            String line;
            try (FileInputStream in = new FileInputStream(f)) {
                // A single read of up to 512 bytes is taken; a longer first line comes back cut at
                // whatever that read returned.
                byte[] buf = new byte[512];
                int n = in.read(buf);
                // An empty file (read returns −1) or a zero-byte read gives null rather than "".
                if (n <= 0) {
                    return null;
                }
                line = new String(buf, 0, n, StandardCharsets.UTF_8);
                int nl = line.indexOf('\n');
                if (nl >= 0) {
                    line = line.substring(0, nl);
                }
            }
            return line;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /** 30 秒内标记为 1 的记录条数 */
    public static int countRecentEvents(ArrayList events, long now) {
        int n = 0;
        for (long[] e : (ArrayList<long[]>) events) {
            if (e[1] != 1) continue;
            long age = now - e[0];
            // Counts ages from 0 to 30 000 ms inclusive. Records with a future timestamp give a
            // negative age and are ignored, e.g. after the clock moves back.
            if (age >= 0 && age <= 30_000) n++;
        }
        return n;
    }

    /** 关自动旋转时把现在的朝向写进 user_rotation */
    public static boolean setAutoRotate(Context context, boolean on) {
        try {
            ContentResolver cr = context.getContentResolver();
            // Before turning auto-rotate off, the current rotation of the default display is
            // stored as the user rotation, so the screen stays in its present orientation.
            if (!on) {
                DisplayManager dm = context.getSystemService(DisplayManager.class);
                Display d = dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
                if (d != null) {
                    Settings.System.putInt(cr, Settings.System.USER_ROTATION, d.getRotation());
                }
            }
            // The result is whether the ACCELEROMETER_ROTATION write succeeded; a failed
            // USER_ROTATION write above still leads to a true result here.
            return Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, on ? 1 : 0);
        } catch (Throwable t) {
            AppUtils.logWarning("rotation: ", t, "YecaiQuick");
            return false;
        }
    }

    /** 开关蓝牙；没有适配器或调用失败返回 false */
    public static boolean setBluetooth(Context context, boolean on) {
        try {
            BluetoothManager bm = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter ad = bm == null ? null : bm.getAdapter();
            if (ad == null) return false;
            // Returns the adapter's own result for enable or disable; a SecurityException from
            // missing permission is caught below.
            return on ? ad.enable() : ad.disable();
        } catch (Throwable t) {
            AppUtils.logWarning("bt: ", t, "YecaiQuick");
            return false;
        }
    }

    /** 直接用 UiModeManager 切换夜间模式，设完读回来确认生效 */
    public static boolean applyNightMode(Context context, boolean dark) {
        try {
            UiModeManager m = context.getSystemService(UiModeManager.class);
            if (m == null) {
                return false;
            }
            m.setNightMode(dark ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
            // Reads the mode back after setting it, so a call the system ignores without throwing
            // still yields false.
            return m.getNightMode() == (dark ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
        } catch (Throwable t) {
            AppUtils.logWarning("set night mode: ", t, "YecaiQuick");
            return false;
        }
    }

    /**
     * 当前是不是暗色：先问 UiModeManager，说不清时看系统配置的 uiMode。
     */
    public static boolean isNightMode(Context context) {
        try {
            UiModeManager m = context.getSystemService(UiModeManager.class);
            // −1 stands for no UiModeManager. Modes other than YES or NO, such as automatic, fall
            // through to the configuration check below.
            int nm = m != null ? m.getNightMode() : -1;
            if (nm == UiModeManager.MODE_NIGHT_YES) return true;
            if (nm == UiModeManager.MODE_NIGHT_NO) return false;
        } catch (Throwable t) {
            AppUtils.logWarning("night mode: ", t, "YecaiQuick");
        }
        // Uses the system-wide configuration from Resources.getSystem(), not the context's own, so
        // an app-level override does not affect the answer.
        return (Resources.getSystem().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 切换暗色模式；切不了就打开系统的深色主题页，再不行打开显示设置。
     */
    public static boolean setDarkTheme(Context context, boolean dark) {
        // Tries three things in order: the direct mode switch, then the dark-theme settings page,
        // then general display settings. A system uid stops after the first.
        if (applyNightMode(context, dark)) return true;
        if (MapLaunchHelper.isSystemUid()) return false;
        if (startActivitySafely(context, new Intent("android.settings.DARK_THEME_SETTINGS"))) return true;
        return startActivitySafely(context, new Intent(Settings.ACTION_DISPLAY_SETTINGS));
    }

    /** 设自动旋转，写不进去就去申请修改系统设置的权限 */
    public static boolean setRotationOrOpenSettings(Context context, boolean target) {
        if (setAutoRotate(context, target)) return true;
        if (MapLaunchHelper.isSystemUid()) return false;
        Context app = context;
        if (!Settings.System.canWrite(app)) {
            return startActivitySafely(app, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + app.getPackageName())));
        }
        return false;
    }

    /** 设 WiFi，失败就打开系统的 WiFi 面板或设置页 */
    public static boolean setWifiOrOpenSettings(Context context, boolean target) {
        if (setWifi(context, target)) return true;
        if (MapLaunchHelper.isSystemUid()) return false;
        // From Android 10 the Wi-Fi settings panel is used; older versions get the full Wi-Fi
        // settings page.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? startActivitySafely(context, new Intent("android.settings.panel.action.WIFI"))
                : startActivitySafely(context, new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /** 从「包名@用户」里取 userId 后缀；没有后缀返 -1（= 当前用户） */
    public static int parseUserId(String pkg) {
        // Null gives −1. "pkg@" gives −1, "pkg@x" gives −1, "pkg@-3" gives −1 and "pkg@10" gives
        // 10. Only the text after the first '@' is parsed.
        if (pkg == null) return -1;
        int at = pkg.indexOf('@');
        if (at < 0 || at == pkg.length() - 1) return -1;
        try {
            int id = Integer.parseInt(pkg.substring(at + 1));
            return id < 0 ? -1 : id;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 反射取 getIdentifier()，失败时退回 hashCode() */
    public static int getUserId(UserHandle uh) {
        try {
            // getIdentifier is looked up by reflection. Any failure falls back to hashCode(),
            // which a caller then treats as the id.
            return (Integer) UserHandle.class.getMethod("getIdentifier").invoke(uh);
        } catch (Throwable t) {
            return uh.hashCode();
        }
    }

    public static boolean isAutoRotateOn(Context context) {
        return Settings.System.getInt(
                context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /** 开关 WiFi；系统不让改时返回 false */
    public static boolean setWifi(Context context, boolean on) {
        try {
            WifiManager wm = context.getApplicationContext().getSystemService(WifiManager.class);
            return wm != null && wm.setWifiEnabled(on);
        } catch (Throwable t) {
            AppUtils.logWarning("wifi: ", t, "YecaiQuick");
            return false;
        }
    }

    /** 高配机按总内存给 4/6/9，其余档位都是 3 */
    public static int cacheLimitForTier(int tier) {
        long mem = totalMemMb;
        // Tier 3 uses total memory from getDeviceTier: 12288 MB gives 9, 8192 MB gives 6 and 6144
        // MB gives 4; tiers 1 and 2 always give 3.
        return tier == 3 ? mem >= 11776L ? 9 : mem >= 7680L ? 6 : 4 : 3;
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wm = context.getApplicationContext().getSystemService(WifiManager.class);
        return wm != null && wm.isWifiEnabled();
    }

    /**
     * 记下这次重建的原因。要重建时，若 30 秒内已经重建过 3 次就记一笔并拒绝。
     */
    public static synchronized boolean requestRebuild(Context context, String reason, boolean recreate) {
        // Only recreate requests are checked against the guard; a non-recreate request is always
        // accepted. Being synchronized makes the check and the field update one step for callers
        // in this process.
        if (recreate) {
            ArrayList events = new ArrayList();
            loadLaunchEvents(context, events);
            // Three or more flag-1 records in the last 30 s block the request; the refusal itself
            // is logged with flag 0, so it does not add to the count.
            if (countRecentEvents(events, System.currentTimeMillis()) >= 3) {
                recordLaunchEvent(context, "这次不重建（" + reason + "）：刚才已经重建太多次");
                return false;
            }
        }
        rebuildReason = reason;
        rebuildRecreate = recreate;
        return true;
    }

    public static boolean isBluetoothEnabled(Context context) {
        try {
            BluetoothManager bm = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter ad = bm == null ? null : bm.getAdapter();
            return ad != null && ad.isEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 上次进程退出的原因（API 30+ 才有）。
     *
     * 返回 {说明行, 把自己停掉的进程 pid（查不到为 null）, 时间戳}；
     * 超过 10 分钟的记录当作没有。始终返回非 null 数组。
     */
    public static String[] getLastExitInfo(HomeActivity act) {
        // ApplicationExitInfo exists from API 30 (R); earlier versions get an empty row with null
        // pid and timestamp.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return new String[] { "", null, null };
        }
        try {
            ActivityManager am = act.getSystemService(ActivityManager.class);
            List list = SystemServiceHelper.getHistoricalExitReasons(am, act.getPackageName());
            if (list == null || list.isEmpty()) {
                return new String[] { "", null, null };
            }
            // Only the first entry of the list returned by the helper is examined.
            ApplicationExitInfo ex = (ApplicationExitInfo) list.get(0);
            // 只算 10 分钟内的退出记录
            if (System.currentTimeMillis() - ex.getTimestamp() > 10 * 60 * 1000L) {
                return new String[] { "", null, null };
            }
            String desc = ex.getDescription();
            int reason = ex.getReason();
            int ownPid = ex.getPid();
            boolean defaultOff = false;
            if (reason == ApplicationExitInfo.REASON_USER_REQUESTED) {
                // 描述里 "from pid" 后面是别的进程才算被别人停掉
                int killerPid = parsePid(desc);
                // A stopper is reported only for user-requested exits whose description contains
                // "from pid" with a pid that is positive and not this process. For example, "...
                // from pid 1234" with own pid 5678 gives "1234".
                defaultOff = killerPid > 0 && killerPid != ownPid
                        && desc.contains("from pid");
            }
            String stopper = defaultOff ? String.valueOf(parsePid(desc)) : null;
            // The row starts with "；" so it can be appended directly after other status text.
            String row = "；上次退出：" + exitReasonText(ex.getReason())
                    + (desc == null || desc.isEmpty() ? "" : "（" + desc + "）")
                    + describeStoppingProcess(act, desc);
            return new String[] { row, stopper, String.valueOf(ex.getTimestamp()) };
        } catch (Throwable t) {
            return new String[] { "", null, null };
        }
    }

    /** 从描述串里取首个 "pid <数>"；没命中返 -1 */
    public static int parsePid(String desc) {
        if (desc == null) return -1;
        // Takes the first "pid <digits>" anywhere in the text, not necessarily the one after
        // "from". A digit run too long for an int also gives −1.
        Matcher m = Pattern.compile("pid (\\d+)").matcher(desc);
        if (!m.find()) return -1;
        try {
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 按描述串里的 pid 查进程名：先读 /proc/<pid>/cmdline，读不到再查运行中的进程。
     * 返回 "；停它的是 xxx"，查不到返回 ""。
     */
    public static String describeStoppingProcess(HomeActivity act, String desc) {
        int pid = parsePid(desc);
        if (pid <= 0) return "";
        String name = "";
        // /proc/<pid>/cmdline holds NUL-separated arguments; the name is the bytes before the
        // first NUL within the first 256 bytes.
        try (FileInputStream fis = new FileInputStream("/proc/" + pid + "/cmdline")) {
            byte[] buf = new byte[256];
            int n = fis.read(buf);
            int end = 0;
            while (end < n && buf[end] != 0) end++;
            // When read returns −1 the loop does not run and n > 0 is false, so the name stays ""
            // and the process-list fallback runs.
            if (n > 0) name = new String(buf, 0, end, StandardCharsets.UTF_8).trim();
        } catch (Throwable ignored) {
        }
        // The fallback scans running app processes for the same pid; the process list may only
        // show some processes to this caller.
        if (name.isEmpty()) {
            try {
                ActivityManager am = act.getSystemService(ActivityManager.class);
                List list = am.getRunningAppProcesses();
                if (list != null) {
                    for (Object o : list) {
                        ActivityManager.RunningAppProcessInfo p =
                                (ActivityManager.RunningAppProcessInfo) o;
                        if (p.pid == pid) {
                            name = p.processName;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return name == null || name.isEmpty() ? "" : "；停它的是 " + name;
    }

    /** 更新包在缓存目录里的位置 */
    public static File getUpdateApkFile(Context context, ChoiceState choice) {
        // Gives cache/update/yecai-<versionCode>.apk, e.g. yecai-140.apk; clearUpdateCache empties
        // the same directory.
        return new File(new File(context.getCacheDir(), "update"),
                "yecai-" + choice.versionCode + ".apk");
    }

    /** 把温度读数按除数换算成摄氏度；不在 -30..150 之间返回 -1 */
    public static int toCelsius(Long raw, int divisor) {
        // The divisor is clamped to at least 1 to avoid division by zero. For example, raw 45000
        // with divisor 1000 gives 45, while raw 2000 with divisor 1 gives 2000, which is out of
        // range and returns −1.
        int celsius = (int) Math.round((double) raw.longValue() / Math.max(1, divisor));
        return celsius < -30 || celsius > 150 ? -1 : celsius;
    }

    /**
     * 查更新：先取正式版；要看测试版且测试版更新时改用测试版，
     * 并记下正式版的版本号。测试版取不到就用正式版。
     */
    public static ChoiceState checkForUpdate(Context context, boolean includeBeta) throws IOException, JSONException {
        ChoiceState choice = fetchChannel(context, "latest.json");
        // latestCode records the stable version even when no beta is chosen, so callers can show
        // it alongside a beta.
        choice.latestCode = choice.versionCode;
        if (!includeBeta) {
            return choice;
        }
        ChoiceState beta;
        // Any failure fetching or checking the beta channel falls back to the stable choice
        // instead of failing the whole check.
        try {
            beta = fetchChannel(context, "beta.json");
        } catch (Exception e) {
            e.getMessage();
            return choice;
        }
        long stableCode = choice.versionCode;
        // A beta wins only when it is strictly newer, and it keeps the larger minimum version. For
        // example, stable 140 (min 100) and beta 145 (min 120) give beta 145 with latestCode 140
        // and min 120.
        if (beta.versionCode > stableCode) {
            beta.isBeta = true;
            beta.latestCode = stableCode;
            beta.minVersionCode = Math.max(beta.minVersionCode, choice.minVersionCode);
            choice = beta;
        }
        return choice;
    }

    /** ApplicationExitInfo 的 REASON_* 码翻成中文；不认识的码带上数字 */
    public static String exitReasonText(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "自己退出";
            case ApplicationExitInfo.REASON_SIGNALED: return "收到信号";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "内存不够被结束";
            case ApplicationExitInfo.REASON_CRASH: return "崩溃";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "原生崩溃";
            case ApplicationExitInfo.REASON_ANR: return "没响应被结束";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "初始化失败";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "权限变了";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "超出资源限制";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "被用户或系统停掉";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "用户已停止";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "依赖的进程没了";
            case ApplicationExitInfo.REASON_OTHER: return "其他";
            // Codes not listed here produce the label followed by the number.
            default: return AppUtils.concatInt("原因 ", r);
        }
    }

    /**
     * 按歌曲 id 取歌词，拼成 LRC 正文；接口没有歌词时返回 null。
     */
    public static String fetchLyrics(LyricSearchConfig yr, String songId) throws IOException {
        // "{id}" in the configured URL is replaced by the song id; the id is inserted as is,
        // without URL encoding.
        String url = yr.kuwoLyricUrl.replace("{id}", songId);
        JSONObject data = fetchJson(url, null).optJSONObject("data");
        JSONArray arr = data == null ? null : data.optJSONArray("lrclist");
        // A missing "data" object, a missing "lrclist", or an empty list all give null. Non-JSON
        // replies already arrive as an empty object from fetchJson.
        if (arr == null || arr.length() == 0) return null;

        ArrayList timed = new ArrayList();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            timed.add(new String[] { item.optString("time"),
                    item.optString("lineLyric") });
        }
        StringBuilder sb = new StringBuilder();
        for (String[] e : (ArrayList<String[]>) timed) {
            String text = e[1] == null ? "" : e[1].trim();
            double sec;
            try {
                // Entries whose time is not a number are skipped; negative times are clamped to 0
                // below.
                sec = Double.parseDouble(e[0].trim());
            } catch (Exception ex) {
                continue;
            }
            if (sec < 0) sec = 0;
            if (text.isEmpty()) continue;
            // Seconds become an LRC tag of minutes, seconds and hundredths. For example, "83.456"
            // gives 83456 ms, which becomes [01:23.45].
            long ms = Math.round(sec * 1000);
            sb.append(String.format(Locale.ROOT, "[%02d:%02d.%02d]",
                    ms / 60000, (ms / 1000) % 60, (ms % 1000) / 10));
            sb.append(text).append('\n');
        }
        String lrc = sb.toString();
        // If every line was empty or skipped, the result is null rather than an empty string.
        return lrc.isEmpty() ? null : lrc;
    }

    /**
     * 取一个更新频道的配置并核对包名、版本号、校验值、下载地址和发布签名。
     *
     * @throws IOException 取不到或核对不过
     */
    public static ChoiceState fetchChannel(Context context, String file) throws IOException, JSONException {
        String body = ApkUpdater.fetchText("https://update.example/app/qcom/".concat(file));
        JSONObject obj = new JSONObject(body);
        ChoiceState choice = new ChoiceState();
        String empty = "";
        choice.versionName = "";
        choice.sha256 = "";
        choice.apkUrl = "";
        choice.packageName = "";
        choice.changelog = "";
        choice.versionName = obj.optString("versionName", "");
        // A missing versionCode reads as 0 and is rejected below; negative fileSize and
        // minVersionCode are clamped to 0.
        choice.versionCode = obj.optLong("versionCode");
        choice.sha256 = obj.optString("sha256", "");
        choice.apkUrl = obj.optString("apkUrl", "");
        choice.packageName = obj.optString("packageName", "");
        obj.optString("commit", "");
        choice.fileSize = Math.max(0L, obj.optLong("fileSize"));
        choice.minVersionCode = Math.max(0L, obj.optLong("minVersionCode"));
        JSONArray notes = obj.optJSONArray("changelog");
        boolean verified = false;
        if (notes != null) {
            StringBuilder sb = new StringBuilder();
            // Changelog entries are joined one per line, each prefixed with "· ".
            for (int i = 0; i < notes.length(); i++) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append("· ");
                sb.append(notes.optString(i));
            }
            choice.changelog = sb.toString();
        }
        // Package name, version code, checksum format and download URL are all checked before the
        // signature, and each failure throws IOException.
        if (!context.getPackageName().equals(choice.packageName)) {
            throw new IOException("服务器给的包名对不上，已忽略");
        }
        if (choice.versionCode <= 0L) {
            throw new IOException("服务器给的版本号不对，已忽略");
        }
        if (!ApkUpdater.isValidSha256(choice.sha256)) {
            throw new IOException("服务器没给合法的校验值，已忽略");
        }
        ApkUpdater.checkDownloadUrl(choice.apkUrl);
        String installed = ApkUpdater.getInstalledSignature(context, context.getPackageName());
        // 装的是正式签名的包时，更新信息必须带发布签名
        boolean releaseSigned = installed == null ? MapLaunchHelper.isSystemUid()
                : "c8a2e9bccf597c2fb6dc66bee293fc13f2fc47ec77bc6b2b0d52c11f51192ab8".equalsIgnoreCase(installed);
        String pkg = choice.packageName;
        long code = choice.versionCode;
        String sha = choice.sha256;
        long minCode = choice.minVersionCode;
        String sig = obj.optString("sig", "");
        String error = null;
        // A non-empty "sig" must always verify, whatever releaseSigned is; a missing one is
        // rejected only for release-signed installs.
        if (sig != null && !sig.isEmpty()) {
            // The signed text is "yecai-release-v1|<package>|qcom|<versionCode>|<lowercase
            // sha256>|<minVersionCode>", so changing any of those fields breaks verification.
            String payload = new StringBuilder("yecai-release-v1|").append(pkg).append("|qcom|").append(code)
                    .append("|").append(sha != null ? sha.toLowerCase(Locale.ROOT) : empty).append("|")
                    .append(minCode).toString();
            try {
                // The EC public key is decoded from the embedded X.509 Base64 text and checked
                // with SHA256withECDSA against the Base64 signature.
                PublicKey key = KeyFactory.getInstance("EC")
                        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder()
                        .decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEx0aHmQhuxH0YfNCIB68ry3i4wHsH57sVeL7zvZ3fHvNU9Foqb4bRMKs7fl1PaExYkxZkzfvzkzAZKsSyjZ5K6g==")));
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(key);
                verifier.update(payload.getBytes(StandardCharsets.UTF_8));
                verified = verifier.verify(Base64.getDecoder().decode(sig.trim()));
            } catch (Throwable ignored) {
            }
            if (!verified) {
                error = "更新信息的发布签名对不上，不安装（可能被篡改）";
            }
        } else if (releaseSigned) {
            error = "更新信息没有发布签名，不安装";
        }
        if (error != null) {
            throw new IOException(error);
        }
        return choice;
    }

    /**
     * 杀掉不在 keep 里、已启用的第三方后台进程，返回多出来的可用内存（MB）。
     */
    public static long freeMemoryMb(Context ctx, HashSet keep) {
        ActivityManager am = ctx.getSystemService(ActivityManager.class);
        PackageManager pm = ctx.getPackageManager();
        if (am == null || pm == null) return 0;
        ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(before);
        try {
            for (ApplicationInfo app : pm.getInstalledApplications(0)) {
                // Uids below 10000 are system ones; disabled apps and names in keep are also
                // skipped.
                if (app.uid < 10000 || !app.enabled) continue;    // 跳过系统应用和已停用的
                if (keep.contains(app.packageName)) continue;
                try {
                    // Each kill is wrapped on its own, so one failing package does not stop the
                    // loop.
                    am.killBackgroundProcesses(app.packageName);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            RateLimitedLog.logError("SysMonitor#1", t);
        }
        // Blocks the calling thread for 600 ms before the second memory reading.
        SystemClock.sleep(600);                             // 等系统回收内存
        ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(after);
        // The change in available memory is converted from bytes to MB; a drop (for example from
        // other apps allocating) is clamped to 0.
        return Math.max(0, (after.availMem - before.availMem) / 1024 / 1024);
    }

    /** 清掉 update/ 目录下的全部文件 */
    public static void clearUpdateCache(Context context) {
        File dir = new File(context.getCacheDir(), "update");
        File[] files = dir.listFiles();
        // listFiles returns null when the directory does not exist; deletion results are not
        // checked.
        if (files == null) return;
        for (File f : files) f.delete();
    }

    /**
     * 从搜到的目的地里挑一个：只有一个、常用目的地、名字或距离能判断时直接开导；
     * 否则有语音就念前三个让车主挑，没有语音就交给 onFallback（为 null 时留着地图的列表）。
     */
    public static void pickLaunchCandidate(String spoken, List hits,
            RouteTarget route, String label,
            PoiCallback onPick, UiUpdateTask onFallback) {
        boolean favHit = route.enabled;
        // −2 means no hits, −1 means undecided, and 0 or more is the index to navigate to.
        int auto = -1;
        if (hits == null || hits.isEmpty()) {
            auto = -2;
        } else if (hits.size() == 1 || favHit) {
            // A single hit, or a favorite destination, takes the first result without looking at
            // names.
            auto = 0;
        } else {
            String spokenKey = VoiceCommandPatterns.normalize(spoken);
            if (!spokenKey.isEmpty()) {
                ArrayList ties = new ArrayList();
                for (int i = 0; i < hits.size(); i++) {
                    if (VoiceCommandPatterns.normalize(((GeoPoint) hits.get(i)).name)
                            .equals(spokenKey)) ties.add(i);
                }
                // Exactly one hit whose normalized name equals the spoken text: at index 0 it is
                // taken directly.
                if (ties.size() == 1 && (Integer) ties.get(0) == 0) {
                    auto = (Integer) ties.get(0);
                } else if (ties.size() == 1 && (Integer) ties.get(0) < 3) {
                    int m0 = ((GeoPoint) hits.get(0)).radius;
                    int mk = ((GeoPoint) hits.get((Integer) ties.get(0))).radius;
                    // At index 1 or 2 it is taken only if its distance is at most 1.5 × the
                    // first's + 1000 m. For example, first 2000 m allows up to 4000 m, so 3900 is
                    // taken and 4100 is not. A negative distance means unknown.
                    if (m0 >= 0 && mk >= 0 && mk <= m0 * 3L / 2L + 1000L) auto = (Integer) ties.get(0);
                } else if (ties.size() > 1) {
                    // With several exact-name hits, the nearest and second-nearest are found; the
                    // nearest wins only if it is more than three times closer. For example, 500 vs
                    // 1600 is taken (1500 < 1600), while 500 vs 1400 is not.
                    int best = -1, second = -1;
                    for (int k : (ArrayList<Integer>) ties) {
                        int mk = ((GeoPoint) hits.get(k)).radius;
                        if (mk < 0) { best = -1; break; }     // 缺距离就不判
                        if (best < 0 || mk < ((GeoPoint) hits.get(best)).radius) {
                            second = best; best = k;
                        } else if (second < 0
                                || mk < ((GeoPoint) hits.get(second)).radius) {
                            second = k;
                        }
                    }
                    if (best >= 0 && second >= 0 && ((GeoPoint) hits.get(best)).radius * 3L
                            < ((GeoPoint) hits.get(second)).radius) auto = best;
                } else {
                    // 说的字按顺序都出现在第一个结果的名字里，且后面的结果名字都包含第一个的名字
                    String norm = VoiceCommandPatterns.normalize(
                            ((GeoPoint) hits.get(0)).name);
                    boolean match;
                    // A one-character key only needs to be contained; longer keys must appear in
                    // order, with gaps allowed, e.g. "abc" matches "axbyc".
                    if (spokenKey.length() < 2) {
                        match = norm.contains(spokenKey);
                    } else {
                        int si = 0;
                        for (int ni = 0; ni < norm.length()
                                && si < spokenKey.length(); ni++) {
                            if (norm.charAt(ni) == spokenKey.charAt(si)) si++;
                        }
                        match = si == spokenKey.length();
                    }
                    if (match) {
                        auto = 0;
                        // Also requires the second and third names to contain the first one's full
                        // name; any exception leaves the choice undecided.
                        for (int k = 1; k < Math.min(3, hits.size()); k++) {
                            if (!VoiceCommandPatterns.normalize(((GeoPoint) hits.get(k)).name)
                                    .contains(norm)) { auto = -1; break; }
                        }
                    }
                }
            }
        }
        // Non-zero route modes add a road-preference note to both the log and the spoken choices.
        String ab = route.mode == 0 ? ""
                : "，" + RoadPreferenceText.describeFlags(route.mode);
        if (auto >= 0) {
            NavLog.append("  " + label + "，自动挑第 " + (auto + 1) + " 个"
                    + (hits.size() == 1 ? "（只有一个）"
                    : route.enabled ? "（常用目的地用第一个）"
                    : VoiceCommandPatterns.normalize(((GeoPoint) hits.get(auto)).name)
                    .equals(VoiceCommandPatterns.normalize(spoken)) ? "（名字一样）"
                    : "（后面的都在它里面）") + "，直接开导" + ab);
            onPick.onPoi((GeoPoint) hits.get(auto));
            return;
        }
        // Up to three candidates; with null hits the list is empty, so voice is skipped and the
        // fallback path is taken.
        ArrayList cands = hits == null ? new ArrayList() : new ArrayList(
                hits.subList(0, Math.min(3, hits.size())));
        boolean heard = false;
        VoiceHolder vi = route.target;
        if (vi != null) {
            IndexSelectListener cb = new IndexSelectListener(cands, ab, onPick, 2);
            VoiceController vc = vi.voice;
            // Voice selection is used only with candidates, a controller state other than 2 or 3,
            // and no permission error; otherwise the fallback path runs.
            if (!cands.isEmpty() && vc.state != 2
                    && vc.state != 3 && vc.checkPermissionError() == null) {
                vc.pendingChoices = new ArrayList(cands);
                vc.pendingCallback = cb;
                // The spoken answer is accepted for 30 s, measured on the elapsedRealtime clock.
                vc.pendingDeadline = SystemClock.elapsedRealtime() + 30_000L;
                ArrayList choices = vc.pendingChoices;
                int cn = Math.min(3, choices.size());
                // 有重名时念上地址
                boolean dup = false;
                // Any two of the up to three names being equal after normalizing turns on the
                // address part for every candidate.
                for (int mi = 0; mi < cn && !dup; mi++) {
                    for (int mj = mi + 1; mj < cn; mj++) {
                        if (VoiceCommandPatterns.normalize(((GeoPoint) choices.get(mi)).name)
                                .equals(VoiceCommandPatterns.normalize(((GeoPoint) choices.get(mj)).name)))
                            dup = true;
                    }
                }
                StringBuilder sb = new StringBuilder("找到几个地方。");
                for (int i = 0; i < cn; i++) {
                    GeoPoint h = (GeoPoint) choices.get(i);
                    sb.append(i == 0 ? "" : "；").append(VoiceCommandPatterns.ordinalWords[i])
                      .append("，").append(h.name);
                    // Addresses are cut to their first 12 characters to keep the prompt short.
                    if (dup && !h.address.isEmpty()) {
                        sb.append("，在")
                          .append(h.address.length() > 12 ? h.address.substring(0, 12) : h.address);
                    }
                    int rd = h.radius;
                    if (rd >= 0) {
                        sb.append("，");
                        String dist;
                        if (rd < 1000) {
                            // Under 1 km, meters are rounded to tens with a floor of 10. For
                            // example, 3 m becomes 10 m and 347 m becomes 350 m.
                            dist = Math.max(10, Math.round(rd / 10.0F) * 10) + " 米";
                        } else if (rd < 10000) {
                            // From 1 to 10 km one decimal is shown and ".0" is dropped, e.g. 2000
                            // m becomes "2" and 2340 m becomes "2.3"; beyond 10 km whole km are
                            // rounded, e.g. 12600 m becomes 13.
                            String km = String.format(Locale.ROOT, "%.1f", rd / 1000.0F);
                            if (km.endsWith(".0")) {
                                km = km.substring(0, km.length() - 2);
                            }
                            dist = km + " 公里";
                        } else {
                            dist = Math.round(rd / 1000.0F) + " 公里";
                        }
                        sb.append(dist);
                    }
                }
                String cpr = sb.append("。要去哪一个？").toString();
                // A controller in state 1 is stopped before the prompt is spoken or shown.
                if (vc.state == 1) vc.stopListening();
                boolean canAwait = VoiceController.getSettings().speakOn && vc.recognizer.isReady();
                vc.choicePending = true;
                // 能播报就念完再听；否则只显示，并按念完所需时间设截止
                vc.choiceDeadline = canAwait ? 0
                        : SystemClock.elapsedRealtime() + VoiceController.estimateSpeechDuration(cpr);
                if (canAwait) vc.speak(cpr, cpr, false);
                else { vc.speakOrShow(cpr); vc.scheduleIdleCheck(); }
                heard = true;
            }
        }
        // Once the voice prompt is set up, the fallback is not run even if onFallback is non-null.
        if (heard) {
            NavLog.append("  " + label + "，没把握，念前 " + cands.size()
                    + " 个让车主挑");
            return;
        }
        NavLog.append("  " + label + "，没把握"
                + (onFallback == null ? "，留着地图的列表让车主点" : "，按名字搜"));
        if (onFallback != null) onFallback.run();
    }

    /**
     * 按内存与 SoC 粗分机器档位：1 低配，2 中配，3 高配。结果会缓存。
     */
    public static int getDeviceTier(Context ctx) {
        if (deviceTier != 0) return deviceTier;
        // Falls back to 4096 MB when the memory query fails, which alone would not force tier 1.
        long mem = 4096;
        try {
            ActivityManager am = ctx.getSystemService(ActivityManager.class);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            mem = mi.totalMem / (1024 * 1024);
        } catch (Throwable ignored) {}
        // SOC_MODEL exists from API 31 (S). Empty or "unknown" values fall back to BOARD and then
        // HARDWARE.
        String soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Build.SOC_MODEL : null;
        if (isEmptyOrUnknown(soc)) soc = Build.BOARD;
        if (isEmptyOrUnknown(soc)) soc = Build.HARDWARE;
        // toLowerCase uses the default locale, and the list entries are lowercase ASCII.
        soc = soc == null ? "" : soc.toLowerCase();
        totalMemMb = mem;
        socName = soc;
        boolean lowRam = false;
        try {
            ActivityManager am = ctx.getSystemService(ActivityManager.class);
            lowRam = am != null && am.isLowRamDevice();
        } catch (Throwable t) {
            RateLimitedLog.logError("DeviceTier#1", t);
        }
        // A low-RAM flag or less than 4096 MB gives tier 1, as does a listed SoC. Otherwise 6144
        // MB or more gives 3, else 2. For example, 5632 MB on an unlisted SoC gives 2, and 8192 MB
        // on an sdm660 gives 1.
        int tier = 1;
        if (!lowRam && mem >= 4096) {
            boolean lowEndSoc = false;
            for (String name : LOW_END_SOCS) {
                if (soc.contains(name)) {
                    lowEndSoc = true;
                    break;
                }
            }
            if (!lowEndSoc) {
                tier = mem >= 6144 ? 3 : 2;
            }
        }
        // The cache is a plain static field without locking; concurrent first calls may each
        // compute, but they produce the same value.
        deviceTier = tier;
        return tier;
    }

    /**
     * 下载新版 APK 并核对签名与包信息，返回本地文件。
     *
     * @param onProgress 进度回调（可 null）
     * @throws IOException 版本不新、读不出本机签名、下载或校验不过
     */
    public static File downloadUpdate(Context context, ChoiceState choice, TaskCallback onProgress) throws IOException {
        if (!choice.isNewer()) {
            throw new IOException("服务器上的版本不比本机新（" + choice.versionCode + " ≤ 130），不安装");
        }
        String installed = ApkUpdater.getInstalledSignature(
                context, context.getPackageName());
        // The installed signature is needed so verifyApkPackage can require the download to match
        // it.
        if (installed == null) {
            throw new IOException("读不出本机签名，无法核对更新包");
        }
        File out = getUpdateApkFile(context, choice);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("建不了下载目录");
        }
        long total = choice.fileSize;
        String url = choice.apkUrl;
        String sha = choice.sha256;
        // Progress reporting is wrapped with the expected file size; a null callback means no
        // progress object.
        DeleteRequestTask progress = onProgress == null ? null : new DeleteRequestTask(total, onProgress, 2);
        // The URL is checked again here because a ChoiceState can reach this method without going
        // through fetchChannel.
        ApkUpdater.checkDownloadUrl(url);
        ApkUpdater.downloadApk(url, sha, out, progress, null);
        try {
            ApkUpdater.verifyApkPackage(context, out, context.getPackageName(),
                    choice.versionCode, installed);
        } catch (IOException e) {
            // A file that fails verification is deleted so it cannot be installed later from the
            // cache; the original exception is rethrown.
            out.delete();   // 包对不上就删掉
            throw e;
        }
        return out;
    }

    public static boolean isEmptyOrUnknown(String s) {
        // "unknown" matches in any letter case.
        return s == null || s.isEmpty() || "unknown".equalsIgnoreCase(s);
    }

    /** 按 UTF-8 做 URL 编码；失败原样返回 */
    public static String urlEncode(String s) {
        try {
            // URLEncoder does form encoding, so a space becomes '+', not "%20".
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (Exception ignored) {
            return s;
        }
    }

    public static boolean isForceResizable(Context context) {
        // Reads the global "force_resizable_activities" setting, where 0 or unset means off.
        return Settings.Global.getInt(context.getContentResolver(), "force_resizable_activities", 0) != 0;
    }

    /** 包名带 "@用户" 时取那个用户的 UserHandle，否则是当前用户 */
    public static UserHandle getUserHandle(String pkg) {
        int userId = parseUserId(pkg);
        // userId × 100000 is a uid inside that user's range, e.g. 10 gives 1000000, which maps
        // back to user 10.
        return userId == -1 ? android.os.Process.myUserHandle()
                : UserHandle.getUserHandleForUid(userId * 100000);
    }

    /**
     * 安装下载好的新版。
     *
     * @return true = 以系统身份直接装好；否则 false。
     */
    public static boolean installUpdate(Context context, ChoiceState choice, File apk) throws IOException {
        Pattern sha256Pattern = ApkUpdater.LOWERCASE_SHA256_PATTERN;
        // Direct install needs both the system uid 1000 and a granted INSTALL_PACKAGES; only this
        // path returns true.
        boolean canInstalls = android.os.Process.myUid() == 1000
                && context.checkSelfPermission(android.Manifest.permission.INSTALL_PACKAGES)
                == PackageManager.PERMISSION_GRANTED;
        if (canInstalls) {
            ApkUpdater.installApk(context, apk, choice.apkUrl, false);
            return true;
        }
        // The silent-install path also returns false, as does the final check below when it
        // passes.
        if (ApkUpdater.canSilentInstall(context)) {
            ApkUpdater.installApk(context, apk, choice.apkUrl, true);
            return false;
        }
        // Throws when isApkInstallable reports false, so the caller can show the message.
        if (!ApkUpdater.isApkInstallable(context, apk, choice.apkUrl)) {
            throw new IOException("本机没有能打开下载地址的应用");
        }
        return false;
    }

    public static boolean hasUserId(String pkg) {
        // True for any name with a valid non-negative "@<id>" suffix, including the caller's own
        // user.
        return parseUserId(pkg) != -1;
    }

    /**
     * 取一个 URL 上的 JSON；超时重试一次，内容不是 JSON 时返回空对象。
     *
     * @throws IOException 网络出错
     */
    public static JSONObject fetchJson(String path, Map headers) throws IOException {
        byte[] body;
        try {
            // A read or connect timeout is retried once with the same URL; other IOExceptions,
            // including HTTP errors, reach the caller.
            body = fetchUrl(path, headers);
        } catch (SocketTimeoutException e) {
            path.replaceAll("\\?.*", "");
            body = fetchUrl(path, headers);
        }
        try {
            // A body that is not valid JSON yields an empty object, so callers see missing keys
            // instead of an exception.
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** 在包名所属的用户（分身）下打开应用的主界面 */
    public static void startCloneActivity(Context context, String pkg, Bundle opts) {
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        if (launcherApps == null) {
            // Both failures here throw IllegalStateException, which launchOnDisplay turns into
            // false.
            throw new IllegalStateException("系统不让打开分身应用");
        }
        UserHandle user = getUserHandle(pkg);
        // The package name without its suffix is looked up under the user named by the suffix, or
        // the current user.
        List<LauncherActivityInfo> activities = launcherApps.getActivityList(stripUserSuffix(pkg), user);
        if (activities == null || activities.isEmpty()) {
            throw new IllegalStateException("分身空间里找不到这个应用");
        }
        // Starts the first launcher activity listed, with no source bounds and the caller's
        // options bundle.
        launcherApps.startMainActivity(activities.get(0).getComponentName(), user, null, opts);
    }
}
