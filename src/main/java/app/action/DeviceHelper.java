/*
 * Static helpers for a launcher. They cover screen power and timeout control through system
 * settings and PowerManager reflection, intent broadcasts to a navigation package, lyric and track
 * lookups over HTTP, schedule-condition captions, memory reporting with cache trimming, and
 * cropping a uniform border off bitmaps. Most methods stand alone and take their Context or
 * Activity from the caller. The shared state is the trim statistics that trimMemory writes and
 * buildMemoryReport reads, plus the one-entry crop memo kept by the synchronized trimBlankBorder.
 * Broadcasts go through sendBroadcastSafe, reflective power calls through invokeMethodQuietly, and
 * time captions through parseTimeRange, parseTimeOfDay and formatMinuteSecond.
 */
package app.action;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.system.KeyMapService;

import app.launcher.AppUtils;
import app.desktop.NamedValue;
import app.pet.MouthFrames;
import app.pet.PetResources;
import app.pet.PetSprites;
import app.settings.PaymentChannelPanel;
import app.settings.SettingsUiBuilder;
import app.settings.WallpaperPanel;
import app.shell.ResizeCompat;
import app.ui.WallpaperRenderer;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Device helper methods — IO and system operations. Non-instantiable utility class.
 */
public abstract class DeviceHelper {
    /**
     * Switches between a never-off screen timeout and the user's previous settings, and returns
     * false if any settings read or write throws. Writing Settings.Global needs a secure-settings
     * grant, so a SecurityException there ends up in the catch.
     */
    public static boolean setKeepScreenOn(Activity activity, boolean on) {
        ContentResolver cr = activity.getContentResolver();
        SharedPreferences sp = activity.getApplicationContext()
                .getSharedPreferences("screen", Context.MODE_PRIVATE);
        try {
            if (on) {
                int cur = Settings.System.getInt(cr, "screen_off_timeout", 60000);
                // The originals are saved only once, and never when the timeout is already
                // Integer.MAX_VALUE. Calling this twice with true therefore keeps the first saved
                // values instead of overwriting them with the keep-on values.
                if (!sp.contains("origTimeout") && cur != Integer.MAX_VALUE) {
                    sp.edit()
                            .putInt("origTimeout", cur)
                            .putInt("origStay", Settings.Global.getInt(cr, "stay_on_while_plugged_in", 0))
                            .apply();
                }
                Settings.System.putInt(cr, "screen_off_timeout", Integer.MAX_VALUE);
                // 15 is the OR of the four BatteryManager plug-type bits (AC 1, USB 2, wireless 4,
                // dock 8), so the screen stays on with any power source attached.
                Settings.Global.putInt(cr, "stay_on_while_plugged_in", 15);
            } else {
                // Without saved originals, turning off is a no-op that still returns true.
                if (sp.contains("origTimeout")) {
                    Settings.System.putInt(cr, "screen_off_timeout", sp.getInt("origTimeout", 60000));
                    Settings.Global.putInt(cr, "stay_on_while_plugged_in", sp.getInt("origStay", 0));
                    // This clears the whole "screen" preferences file, which removes the marker so
                    // the next true call saves fresh originals.
                    sp.edit().clear().apply();
                }
            }
            return true;
        } catch (Throwable ex) {
            Log.w("", "apply(" + on + "): " + ex);
            return false;
        }
    }
    /**
     * Wraps sendBroadcast so callers get a boolean instead of an exception; any failure is logged
     * and reported as false.
     */
    public static boolean sendBroadcastSafe(Context ctx, Intent by) {
        try {
            ctx.sendBroadcast(by);
            return true;
        } catch (Throwable ex) {
            AppUtils.logWarning("发给高德失败: ", ex, "");
            return false;
        }
    }
    /**
     * Adds the sizes of several caches into one number. trimMemory reads it before and after
     * evicting and takes the difference. The hub contributes element [1] of cacheStats, the same
     * element buildMemoryReport formats as a size.
     */
    public static long getCacheItemCount() {
        long totalItems = (long) PetSprites.spriteCache.size() + MouthFrames.frameCache.size();
        totalItems += PetResources.totalBitmapBytes();
        totalItems += SettingsUiBuilder.totalBitmapBytes();
        YecaiApp app = YecaiApp.instance;
        AppRepository hub = app != null ? app.hub : null;
        if (hub != null) {
            totalItems += hub.cacheStats()[1];
        }
        return totalItems;
    }
    /**
     * Looks the method up with getMethod, so it must be public on the runtime class or a
     * superclass. A missing method, an access error or an exception thrown inside the invoked
     * method all come back as false. Primitive arguments arrive boxed and are unboxed by
     * reflection to match paramTypes such as long.class.
     */
    public static boolean invokeMethodQuietly(PowerManager pm, String name, Class<?>[] paramTypes, Object... args) {
        try {
            pm.getClass().getMethod(name, paramTypes).invoke(pm, args);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }
    /**
     * Resolves lyric text in stages: a direct fetch keyed by the h identifier, then a candidate
     * search by id or hash, then a title search on p and s. It returns the first non-null result.
     * An IOException on the direct path is rethrown as LyricException, and null means nothing was
     * found.
     */
    public static String fetchLyric(LyricSearchConfig c, String h, String p, String s, long d)
            throws LyricException {
        if (h != null && !h.isEmpty()) {
            String krc = null;
            if (h.startsWith("")) {
                // The first five characters of h are treated as a prefix, and the remainder is the
                // id placed into the query.
                String id = h.substring(5);
                if (id.matches("")) {
                    try {
                        StringBuilder url = new StringBuilder("http://newlyric.kuwo.cn/newlyric.lrc?");
                        byte[] query = ("user=12345,web,web,web&requester=localhost&req=1&rid=MUSIC_" + id
                                + "").getBytes(StandardCharsets.US_ASCII);
                        Base64.Encoder encoder = Base64.getEncoder();
                        byte[] key = LyricsCodec.XOR_KEY;
                        // The key repeats every key.length bytes, so the masked array is exactly
                        // as long as the query.
                        byte[] masked = new byte[query.length];
                        // the query is XOR-masked with the codec key before Base64 encoding
                        for (int i = 0; i < query.length; i++) {
                            masked[i] = (byte) (query[i] ^ key[i % key.length]);
                        }
                        String lyricUrl = url.append(encoder.encodeToString(masked)).toString();
                        byte[] raw;
                        // A SocketTimeoutException gets one retry with the same URL; a second
                        // timeout propagates as an IOException.
                        try {
                            raw = LauncherUtils.fetchUrl(lyricUrl, null);
                        } catch (SocketTimeoutException te) {
                            lyricUrl.replaceAll("", "");
                            raw = LauncherUtils.fetchUrl(lyricUrl, null);
                        }
                        String dec = LyricsCodec.decodeEncryptedLyrics(raw);
                        String krcText = dec == null ? null : LyricsCodec.convertLyrics(dec);
                        // Decoded text is kept only if it converts and LyricLines accepts it as
                        // valid. Otherwise krc stays null and the title search runs.
                        if (krcText != null
                                && LyricLines.parse(krcText).isValid()) {
                            krc = krcText;
                        }
                    } catch (IOException io) {
                        throw new LyricException(io.toString());
                    }
                }
            } else if (h.startsWith("kgid:") || h.indexOf(':') < 0) {
                LyricSearchConfig cfg = c;
                boolean kgid = h.startsWith("kgid:");
                // a kgid lookup without a configured template falls through to the title search
                if (!kgid || !cfg.kgidSearchUrl.isEmpty()) {
                    JSONObject meta;
                    if (kgid) {
                        String n = cfg.kgidSearchUrl;
                        meta = LyricsFetcher.requestJson(n
                                .replace("", LauncherUtils.urlEncode(p == null ? "" : p))
                                .replace("", "")
                                .replace("", h.substring(5)));
                    } else {
                        // A non-positive duration d contributes an empty value to the hash
                        // template rather than 0.
                        String pv = d > 0 ? String.valueOf(d) : "";
                        meta = LyricsFetcher.requestJson(cfg.hashSearchUrl
                                .replace("", pv)
                                .replace("{hash}", h));
                    }
                    // pickBestCandidate receives d for both of its duration arguments and the
                    // configured match mode; with no acceptable candidate, krc stays null.
                    JSONObject best = LyricsFetcher.pickBestCandidate(
                            meta.optJSONArray("candidates"), d, d, false, cfg.matchMode);
                    krc = best != null ? LyricsFetcher.fetchKrcContent(cfg, best) : null;
                }
            }
            if (krc != null) {
                return krc;
            }
        }
        // The title search needs a non-blank p; without one, every failed earlier stage ends here
        // with null.
        if (p == null || p.trim().isEmpty()) {
            return null;
        }
        PaymentChannelPanel pl = LyricsFetcher.searchSong(c, p, s, d);
        ArrayList<?> songs = (ArrayList<?>) pl.container;
        // Only the first three search results are tried, in their returned order. Each one gets a
        // tolerance computed from the search's fields, and the first non-null lyric wins.
        for (int i = 0; i < songs.size() && i < 3; i++) {
            SongInfo ci = (SongInfo) songs.get(i);
            String l = LyricsFetcher.searchByHash(c, ci, d, true,
                    LyricsFetcher.getMatchTolerance(c,
                            (String) pl.activity,
                            (ArrayList<String>) pl.onSelect, ci), true);
            if (l != null) {
                ci.describe();
                return l;
            }
        }
        return null;
    }
    /**
     * Scrapes a track page built from trackPageUrl and id. It reads the embedded router JSON and
     * returns a TaskCondition: type is the title, argument the artists, time the duration in
     * milliseconds, and label the lyrics in timed-line form. It returns null when the page lacks
     * that data, reports a non-zero status, or has no title.
     */
    public static TaskCondition fetchTrackInfo(
            LyricSearchConfig c, String id) throws IOException {
        String page = c.trackPageUrl.replace("", id);
        String html;
        try {
            html = new String(LauncherUtils.fetchUrl(page, null), StandardCharsets.UTF_8);
        } catch (SocketTimeoutException te) {
            page.replaceAll("", "");
            html = new String(LauncherUtils.fetchUrl(page, null), StandardCharsets.UTF_8);
        }
        // The JSON starts after the first '=' following the _ROUTER_DATA marker.
        // JSONTokener.nextValue reads one value and ignores whatever script text follows it.
        int dataIdx = html.indexOf("_ROUTER_DATA");
        int eq = dataIdx < 0 ? -1 : html.indexOf('=', dataIdx);
        if (eq < 0) {
            return null;
        }
        Object json;
        try {
            json = new JSONTokener(html.substring(eq + 1)).nextValue();
        } catch (JSONException ex) {
            return null;
        }
        if (!(json instanceof JSONObject)) {
            return null;
        }
        JSONObject loader = ((JSONObject) json).optJSONObject("loaderData");
        JSONObject trackPage = loader == null ? null : loader.optJSONObject("track_page");
        JSONObject audio = trackPage == null ? null
                : trackPage.optJSONObject("audioWithLyricsOption");
        if (audio == null) {
            return null;
        }
        // A missing status_code defaults to "0", so only a present, non-zero code rejects the
        // page.
        String code = audio.optString("status_code", "0").trim();
        if (!code.isEmpty() && !"0".equals(code)) {
            return null;
        }
        TaskCondition r = new TaskCondition();
        r.type = "";
        r.argument = "";
        r.type = audio.optString("trackName").trim();
        r.argument = audio.optString("artistName").trim();
        // trackInfo fills in the title only when trackName was empty, but its artist list, once
        // non-empty, replaces artistName. Entries that are null or have blank names are skipped.
        JSONObject ti = audio.optJSONObject("trackInfo");
        if (ti != null) {
            if (r.type.isEmpty()) {
                r.type = ti.optString("name").trim();
            }
            r.time = ti.optLong("duration");
            JSONArray artistList = ti.optJSONArray("artists");
            StringBuilder artists = new StringBuilder();
            if (artistList != null) {
                for (int i = 0; i < artistList.length(); i++) {
                    JSONObject artist = artistList.optJSONObject(i);
                    String artistName = artist == null ? "" : artist.optString("name").trim();
                    if (!artistName.isEmpty()) {
                        if (artists.length() > 0) {
                            artists.append("");
                        }
                        artists.append(artistName);
                    }
                }
            }
            if (artists.length() > 0) {
                r.argument = artists.toString();
            }
        }
        // The fallback reads duration as seconds; 215.4 becomes 215400 ms.
        if (r.time <= 0) {
            r.time = Math.round(audio.optDouble("duration", 0) * 1000.0);
        }
        if (r.type.isEmpty()) {
            return null;
        }
        JSONObject lyrics = audio.optJSONObject("lyrics");
        JSONArray sentences = lyrics == null ? null : lyrics.optJSONArray("sentences");
        // Sentences missing a start become -1 and those with no text become empty, so the next
        // loop skips both.
        if (sentences != null && sentences.length() > 0) {
            long[] starts = new long[sentences.length()];
            String[] texts = new String[sentences.length()];
            for (int i = 0; i < sentences.length(); i++) {
                JSONObject s = sentences.optJSONObject(i);
                starts[i] = s == null ? -1 : s.optLong("startMs", -1);
                texts[i] = s == null ? "" : s.optString("text");
            }
            StringBuilder lrc = new StringBuilder();
            for (int i = 0; i < starts.length && i < texts.length; i++) {
                String text = texts[i] == null ? "" : texts[i].trim();
                long startMs = starts[i];
                if (text.isEmpty() || startMs < 0) {
                    continue;
                }
                // Each start is split into minutes, seconds and hundredths. For example, 83456 ms
                // gives 1, 23 and 45, where 456 % 1000 / 10 = 45.
                lrc.append(String.format(Locale.ROOT, "",
                        startMs / 60000, (startMs / 1000) % 60, (startMs % 1000) / 10));
                lrc.append(text).append('\n');
            }
            String out = lrc.toString();
            // The lyric is attached only when LyricLines parses at least two text lines; one line
            // or none sets label to null.
            r.label = out != null && LyricLines.parse(out).texts.length >= 2
                    ? out : null;
        }
        return r;
    }
    /**
     * Splits a count into quotient and remainder by 60. With minutes of the day, 450 yields 7 and
     * 30.
     */
    public static String formatMinuteSecond(int total) {
        return String.format(Locale.ROOT, "", total / 60, total % 60);
    }
    /**
     * Reports false when PowerManager is unavailable.
     */
    public static boolean isScreenInteractive(Context ctx) {
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        return pm != null && pm.isInteractive();
    }
    /**
     * Sends a keyword-search broadcast to pkg, or to the first AMAP_PACKAGES entry when pkg is
     * null or empty. FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach an app still in the
     * stopped state.
     */
    public static void sendSearchBroadcast(Context ctx, String pkg, String query) {
        Intent intent = new Intent("AUTONAVI_STANDARD_BROADCAST_RECV")
                .setPackage(pkg == null || pkg.isEmpty() ? "com.autonavi.amapauto" : pkg)
                .putExtra("KEY_TYPE", 10036)
                .putExtra("KEYWORDS", query)
                .putExtra("SOURCE_APP", ctx.getPackageName())
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcastSafe(ctx, intent);
    }
    /** 非 SDK 接口限制的情况（关于页的诊断里显示），由 YecaiApp 启动时填。 */
    public static String hiddenApiStatus;

    /**
     * 非 SDK 接口是否受限：试着找一个被拦的方法。安卓 9 上找得到也不说明放行了，返回 null；9 以下不限。
     */
    public static Boolean isHiddenApiRestricted() {
        // The check is tri-state: FALSE below API 28, null on API 28, and otherwise the result of
        // the reflective lookup.
        if (Build.VERSION.SDK_INT < 28) return Boolean.FALSE;
        if (Build.VERSION.SDK_INT == 28) return null;
        try {
            Class.forName("dalvik.system.VMRuntime").getDeclaredMethod("setHiddenApiExemptions", String[].class);
            return Boolean.FALSE;
        } catch (Throwable t) {
            return Boolean.TRUE;
        }
    }

    /**
     * Builds the caption for a schedule condition from its catalog entry, dispatching on kind. A
     * key missing from ActionCatalog.conditions gets kind 0 and comes back as the bare key.
     */
    public static String buildScheduleText(NamedValue p) {
        ActionInfo item = ActionCatalog.findIn(p.key, ActionCatalog.conditions);
        String name = item == null ? p.key : item.label;
        int kind = item == null ? 0 : item.kind;
        // kind 3: plain value, 7: time range, 8: weekdays
        if (kind == 3) {
            // With a non-empty label, the value wins over the label unless the value is empty.
            return AppUtils.newBuilderWith(name, "").append(p.label.isEmpty() ? ""
                    : p.value.isEmpty() ? p.label : p.value).toString();
        }
        if (kind == 7) {
            // The label holds "HH:MM-HH:MM". A malformed label appends the fallback text, and
            // equal start and end get their own fixed text instead of a range.
            int[] t = parseTimeRange(p.label);
            return AppUtils.newBuilderWith(name, "")
                    .append(t != null ? (t[0] == t[1] ? "" : formatMinuteSecond(t[0]) + "" + formatMinuteSecond(t[1])) : "")
                    .toString();
        }
        if (kind == 8) {
            StringBuilder s = AppUtils.newBuilderWith(name, "");
            if (p.label != null && !p.label.isEmpty()) {
                StringBuilder days = new StringBuilder();
                // The digits are collected in order 1 to 7 regardless of their order or repeats in
                // the label, and other characters are ignored. For example, "7311" becomes "137".
                for (int d = 1; d <= 7; d++) {
                    if (p.label.indexOf((char) ('0' + d)) >= 0) {
                        days.append(d);
                    }
                }
                String digits = days.toString();
                String dayText;
                if (digits.equals("1234567")) {
                    dayText = "";
                } else if (digits.equals("12345")) {
                    dayText = "";
                } else if (digits.equals("67")) {
                    dayText = "";
                } else {
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < digits.length(); i++) {
                        if (names.length() > 0) {
                            names.append(' ');
                        }
                        names.append("");
                        // Digit d maps to weekNames[d - 1], so only 1 to 7 can reach this index.
                        names.append(weekNames[digits.charAt(i) - '1']);
                    }
                    dayText = names.toString();
                }
                s.append(dayText);
            }
            return s.toString();
        }
        return name;
    }
    /**
     * Assembles a one-line memory summary. Total PSS is reported in kB and divided by 1024. Native
     * heap and the Java heap used (total minus free) are in bytes and divided by 1048576. The
     * summary continues with cache sizes and the last trim statistics.
     */
    public static String buildMemoryReport() {
        StringBuilder s = new StringBuilder("");
        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);
        s.append(mi.getTotalPss() / 1024).append("");
        s.append(Debug.getNativeHeapAllocatedSize() / 1048576).append(" MB");
        s.append("、Java ").append(
                (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576)
                .append("");
        long pet;
        // The wallpaper bitmaps are read under cacheLock, the same lock trimMemory holds while
        // nulling the night bitmap, so both fields are sampled consistently.
        synchronized (WallpaperRenderer.cacheLock) {
            pet = WallpaperRenderer.dayCacheBitmap == null ? 0
                    : WallpaperRenderer.dayCacheBitmap.getAllocationByteCount();
            pet += WallpaperRenderer.nightCacheBitmap == null ? 0
                    : WallpaperRenderer.nightCacheBitmap.getAllocationByteCount();
        }
        s.append(formatMemory(pet));
        s.append("").append(formatMemory(PetSprites.spriteCache.size()));
        s.append("").append(formatMemory(MouthFrames.frameCache.size()));
        s.append("").append(formatMemory(PetResources.totalBitmapBytes()));
        s.append("").append(formatMemory(SettingsUiBuilder.totalBitmapBytes()));
        YecaiApp app = YecaiApp.instance;
        AppRepository hub = app != null ? app.hub : null;
        if (hub != null) {
            long[] st = hub.cacheStats();
            s.append("").append(st[0]);
            s.append("").append(formatMemory(st[1]));
        }
        // The trim fields are those recorded by the most recent trimMemory call that passed its
        // level check.
        if (trimCount > 0) {
            s.append("；系统喊过内存紧 ").append(trimCount).append("");
            s.append(new SimpleDateFormat("", Locale.US).format(new Date(lastTrimTime)));
            s.append("").append(lastTrimLevel).append("")
                    .append(formatMemory(lastFreedBytes))
                    .append("（正在显示的那些还在用，实际腾出的少一些）");
        } else {
            s.append("；这次开机系统没喊过内存紧");
        }
        return s.toString();
    }
    /**
     * Values of 1 MiB or more are divided as doubles; smaller values are truncated to whole KiB,
     * so 1536 becomes 1.
     */
    public static String formatMemory(long freedBytes) {
        return freedBytes >= 1048576L
                ? String.format(Locale.US, "", freedBytes / 1_048_576.0)
                : (freedBytes / 1024) + "";
    }
    /**
     * Converts "H:MM" or "HH:MM" to minutes since midnight, so " 7:30 " becomes 450. It returns -1
     * for null, for a part count other than two, for non-numeric parts, or for hours outside 0 to
     * 23 or minutes outside 0 to 59.
     */
    public static int parseTimeOfDay(String timeLabel) {
        if (timeLabel == null) {
            return -1;
        }
        String[] timeParts = timeLabel.trim().split(":");
        if (timeParts.length != 2) {
            return -1;
        }
        try {
            int hour = Integer.parseInt(timeParts[0].trim());
            int minute = Integer.parseInt(timeParts[1].trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return -1;
            }
            return hour * 60 + minute;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    /**
     * AudioManager's music-active flag is checked first. Otherwise the app's session bridge is
     * started before its playing state is read, and an absent app instance gives false.
     */
    public static boolean isMediaPlaying(Context ctx) {
        AudioManager am = ctx.getSystemService(AudioManager.class);
        if (am != null && am.isMusicActive()) {
            return true;
        }
        YecaiApp app = YecaiApp.instance;
        if (app == null) {
            return false;
        }
        MediaSessionHub br = app.bridge;
        br.start();
        return br.isPlayingState();
    }
    /**
     * Overlay permission is reported as needed only when isNotSystemUid holds, the API is at least
     * Q, KeyMapService is not enabled, and overlay drawing has not yet been granted.
     */
    public static boolean needsOverlayPermission(Context ctx) {
        if (!MapLaunchHelper.isNotSystemUid()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        if (KeyMapService.isServiceEnabled(ctx)) {
            return false;
        }
        return !Settings.canDrawOverlays(ctx);
    }
    /**
     * Numbers are truncated by intValue, so 3.9 becomes 3. Other values are trimmed and parsed as
     * strings. Null or unparsable input yields -1, which cannot be told apart from a real -1.
     */
    public static int toInt(Object v) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            return v == null ? -1 : Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    /**
     * trimCount and the three fields below are written only by trimMemory and read by
     * buildMemoryReport.
     */
    public static int trimCount;
    public static long lastTrimTime;
    public static int lastTrimLevel = -1;
    public static long lastFreedBytes;
    /**
     * These two fields form a one-entry memo for trimBlankBorder, guarded by that method's
     * class-level lock.
     */
    public static Bitmap lastSourceBitmap;
    public static Bitmap lastCropResult;
    /**
     * Levels below TRIM_MEMORY_RUNNING_LOW are ignored. Every other level evicts the sprite,
     * frame, accessory and settings caches and drops the night wallpaper bitmap but keeps the day
     * one.
     */
    public static void trimMemory(int level) {
        if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            return;
        }
        long before = getCacheItemCount();
        PetSprites.spriteCache.evictAll();
        MouthFrames.frameCache.evictAll();
        PetResources.accessoryCache.clear();
        SettingsUiBuilder.bitmapCache.clear();
        WallpaperPanel.bitmapCache.clear();
        synchronized (WallpaperRenderer.cacheLock) {
            WallpaperRenderer.nightCacheKey = null;
            WallpaperRenderer.nightCacheBitmap = null;
        }
        YecaiApp app = YecaiApp.instance;
        AppRepository hub = app != null ? app.hub : null;
        // the icon cache is only dropped at the critical or background levels
        if ((level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) && hub != null) {
            synchronized (hub) {
                hub.iconCache.clear();
            }
        }
        // Clamping at zero keeps the figure non-negative if the cache sum grows between the two
        // reads.
        lastFreedBytes = Math.max(0, before - getCacheItemCount());
        lastTrimLevel = level;
        lastTrimTime = System.currentTimeMillis();
        trimCount++;
        formatMemory(lastFreedBytes);
    }
    /**
     * The result is tri-state: FALSE when TaskInfo exposes a public displayId field, null when
     * TaskInfo does not exist, and TRUE when the lookup fails in any other way, such as
     * NoSuchFieldException.
     */
    public static Boolean checkMultiDisplaySupport() {
        try {
            Class.forName("android.app.TaskInfo").getField("displayId");
            return false;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Throwable ex) {
            return true;
        }
    }
    /**
     * Splits on '-' into exactly two times, so "07:30-18:00" becomes {450, 1080}. Any bad part
     * makes the whole result null.
     */
    public static int[] parseTimeRange(String label) {
        if (label == null) {
            return null;
        }
        String[] p = label.split("-");
        if (p.length != 2) {
            return null;
        }
        int on = parseTimeOfDay(p[0]);
        int off = parseTimeOfDay(p[1]);
        return on >= 0 && off >= 0 ? new int[]{on, off} : null;
    }
    /**
     * Maps an action name to extras on a broadcast for pkg, falling back to the first
     * AMAP_PACKAGES entry. An unknown action leaves KEY_TYPE unset, which the check after the
     * switch uses to log and skip sending.
     */
    public static void sendProtocolCommand(Context ctx, String pkg, String action) {
        Intent intent = new Intent("AUTONAVI_STANDARD_BROADCAST_RECV")
                .setPackage(pkg != null && !pkg.isEmpty() ? pkg : "com.autonavi.amapauto");
        switch (action) {
            case "map_zoom_in":
                intent.putExtra("KEY_TYPE", 10027).putExtra("EXTRA_TYPE", 1)
                        .putExtra("EXTRA_OPERA", 0).putExtra("SOURCE_APP", ctx.getPackageName());
                break;
            case "map_zoom_out":
                intent.putExtra("KEY_TYPE", 10027).putExtra("EXTRA_TYPE", 1)
                        .putExtra("EXTRA_OPERA", 1).putExtra("SOURCE_APP", ctx.getPackageName());
                break;
            case "amap_sky":
                intent.putExtra("KEY_TYPE", 10027).putExtra("EXTRA_TYPE", 2)
                        .putExtra("EXTRA_OPERA", 2);
                break;
            case "map_traffic_on":
            case "map_traffic_off":
                intent.putExtra("KEY_TYPE", 10027).putExtra("EXTRA_TYPE", 0)
                        .putExtra("EXTRA_OPERA", "map_traffic_on".equals(action) ? 0 : 1)
                        .putExtra("SOURCE_APP", ctx.getPackageName());
                break;
            case "map_overview":
            case "map_overview_exit":
                intent.putExtra("KEY_TYPE", 10006)
                        .putExtra("EXTRA_IS_SHOW", "map_overview".equals(action) ? 0 : 1)
                        .putExtra("SOURCE_APP", ctx.getPackageName());
                break;
            case "map_go_home":
            case "map_go_company":
                intent.putExtra("KEY_TYPE", 10040)
                        .putExtra("DEST", "map_go_home".equals(action) ? 0 : 1)
                        .putExtra("IS_START_NAVI", 0)
                        .putExtra("SOURCE_APP", ctx.getPackageName())
                        .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                break;
            case "map_nav_exit":
                intent.putExtra("KEY_TYPE", 10010)
                        .putExtra("SOURCE_APP", ctx.getPackageName());
                break;
            case "amap_home":
                intent.putExtra("KEY_TYPE", 10034)
                        .putExtra("SOURCE_APP", ctx.getPackageName());
                break;
            default:
                break;
        }
        if (!intent.hasExtra("KEY_TYPE")) {
            Log.w("", action + "：协议值还没实测，先不发");
            return;
        }
        sendBroadcastSafe(ctx, intent);
    }
    /**
     * Returns true immediately if the screen is already off. Otherwise it tries a three-argument
     * reflective PowerManager call, then a one-argument one, and finally dispatches KEYCODE_SLEEP
     * through ResizeCompat.
     */
    public static boolean turnScreenOff(Context ctx) {
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        if (pm == null) {
            return false;
        }
        if (!pm.isInteractive()) {
            return true;
        }
        long t = SystemClock.uptimeMillis();
        if (invokeMethodQuietly(pm, "",
                new Class<?>[]{long.class, int.class, int.class}, t, 0, 0)) {
            return true;
        }
        if (invokeMethodQuietly(pm, "",
                new Class<?>[]{long.class}, t)) {
            return true;
        }
        return ResizeCompat.tryDispatch(KeyEvent.KEYCODE_SLEEP, SystemClock.uptimeMillis(), ctx);
    }
    public static volatile String lastText = "";
    /**
     * Indexed by weekday digit minus one, so it must hold exactly seven entries.
     */
    public static final String[] weekNames = {"", "", "", "", "", "", ""};
    public static final String[] AMAP_PACKAGES = {"com.autonavi.amapauto", "com.autonavi.amapautolite", "com.autonavi.minimap"};
    /**
     * Crops a near-white or near-transparent margin off the right and bottom of an image,
     * analysing a 64x64 downscale. Bitmaps smaller than 32 in either dimension, recycled or null
     * are returned unchanged. Any exception during analysis leaves the source uncropped.
     */
    public static synchronized Bitmap trimBlankBorder(Bitmap src) {
        if (src == null || src.isRecycled() || src.getWidth() < 32 || src.getHeight() < 32) {
            return src;
        }
        // A repeat of the same object, or a same-sized, same-config bitmap with identical pixels,
        // returns the memoized crop without rescaling.
        if (src == lastSourceBitmap) {
            return lastCropResult;
        }
        if (lastSourceBitmap != null && !lastSourceBitmap.isRecycled() && lastSourceBitmap.getWidth() == src.getWidth() && lastSourceBitmap.getHeight() == src.getHeight() && lastSourceBitmap.getConfig() == src.getConfig()) {
            boolean same = false;
            try {
                same = lastSourceBitmap.sameAs(src);
            } catch (Throwable ignored) {
            }
            if (same) {
                return lastCropResult;
            }
        }
        Bitmap out = src;
        try {
            Bitmap small = Bitmap.createScaledBitmap(src, 64, 64, true);
            final int n = 64;
            int[] pixels = new int[n * n];
            small.getPixels(pixels, 0, n, 0, 0, n, n);
            // createScaledBitmap can return the source itself when it is already 64x64, and the
            // source must not be recycled here.
            if (small != src) {
                small.recycle();
            }
            // The bottom-right pixel of the downscale is taken as the margin colour. Alpha of 225
            // or more with all channels at 225 or above counts as a white margin, and alpha of 30
            // or below as a transparent one.
            int corner = pixels[n * n - 1];
            int cornerAlpha = corner >>> 24;
            int cornerRed = (corner >> 16) & 0xFF;
            int cornerGreen = (corner >> 8) & 0xFF;
            int cornerBlue = corner & 0xFF;
            boolean whiteBorder = cornerAlpha >= 225 && cornerRed >= 225 && cornerGreen >= 225
                    && cornerBlue >= 225;
            boolean blackBorder = cornerAlpha <= 30;
            int[] cropSize = null;
            if (whiteBorder || blackBorder) {
                int minX = n;
                int minY = n;
                int maxX = -1;
                int maxY = -1;
                for (int y = 0; y < n; y++) {
                    for (int x = 0; x < n; x++) {
                        int color = pixels[y * n + x];
                        boolean contentPixel;
                        if (blackBorder) {
                            contentPixel = (color >>> 24) > 30;
                        } else {
                            int red = (color >> 16) & 0xFF;
                            int green = (color >> 8) & 0xFF;
                            int blue = color & 0xFF;
                            // On a white margin, a pixel is content if its alpha is below 200 or
                            // its summed RGB distance from the corner exceeds 36.
                            contentPixel = (color >>> 24) < 200
                                    || Math.abs(red - cornerRed) + Math.abs(green - cornerGreen)
                                    + Math.abs(blue - cornerBlue) > 36;
                        }
                        if (contentPixel) {
                            if (x < minX) {
                                minX = x;
                            }
                            if (y < minY) {
                                minY = y;
                            }
                            if (x > maxX) {
                                maxX = x;
                            }
                            if (y > maxY) {
                                maxY = y;
                            }
                        }
                    }
                }
                if (maxX >= 0) {
                    // the crop starts at the top-left corner and ends at the content's far edge
                    int cropWidth = maxX + 1;
                    int cropHeight = maxY + 1;
                    // The crop is accepted only if content touches the top-left (min at 1 or less)
                    // and both sides stay between 9.6 and 54.4 grid cells. Its aspect must also
                    // stay within 0.75 to 1.33. For example, content ending at x = 39 and y = 39
                    // gives a 40x40 crop.
                    if (minX <= 1 && minY <= 1
                            && !(cropWidth > n * 0.85f) && !(cropHeight > n * 0.85f)
                            && !(cropWidth < n * 0.15f) && !(cropHeight < n * 0.15f)) {
                        float widthRatio = cropWidth / (float) cropHeight;
                        if (!(widthRatio < 0.75f) && !(widthRatio > 1.33f)) {
                            cropSize = new int[]{cropWidth, cropHeight};
                        }
                    }
                }
            }
            if (cropSize != null) {
                // The grid size is scaled back to the source and rounded up, capped at its size.
                // For example, 40 cells on a 200-pixel-wide source give ceil(125.0) = 125.
                int width = Math.min(src.getWidth(), (int) Math.ceil(cropSize[0] * src.getWidth()
                        / (double) n));
                int height = Math.min(src.getHeight(), (int) Math.ceil(cropSize[1] * src.getHeight()
                        / (double) n));
                out = Bitmap.createBitmap(src, 0, 0, width, height);
            }
        } catch (Throwable ignored) {
        }
        // The memo is updated even when no crop was made, so an uncroppable image is not analysed
        // again.
        lastSourceBitmap = src;
        lastCropResult = out;
        return out;
    }
    /**
     * True only for a non-empty string without '@'.
     */
    public static boolean isPlainName(String s) {
        return s != null && !s.isEmpty() && s.indexOf('@') < 0;
    }
    /**
     * Classifies a package into types 1 to 4, with null falling into 4. The prefix test for type 1
     * runs first, so the second AMAP_PACKAGES entry also gets 1, and only the third gets 2.
     */
    public static int getAppType(String pkg) {
        if (pkg == null) {
            return 4;
        }
        if (pkg.startsWith("com.autonavi.amapauto")) {
            return 1;
        }
        if (pkg.startsWith("com.autonavi.")) {
            return 2;
        }
        if (pkg.equals("com.baidu.BaiduMap") || pkg.equals("com.baidu.naviauto")) {
            return 3;
        }
        return 4;
    }
    /**
     * Returns true immediately if the screen is already on. Otherwise it tries wakeUp(long, int,
     * String), then wakeUp(long, String), then a wake lock with ACQUIRE_CAUSES_WAKEUP held for 3
     * seconds, and finally a KEYCODE_WAKEUP dispatch.
     */
    public static boolean wakeScreen(Context ctx) {
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        if (pm == null) {
            return false;
        }
        if (pm.isInteractive()) {
            return true;
        }
        long t = SystemClock.uptimeMillis();
        if (invokeMethodQuietly(pm, "wakeUp",
                new Class<?>[]{long.class, int.class, String.class}, t, 0, "")) {
            return true;
        }
        if (invokeMethodQuietly(pm, "wakeUp",
                new Class<?>[]{long.class, String.class}, t, "")) {
            return true;
        }
        try {
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "");
            wl.acquire(3000L);
            return true;
        } catch (Throwable ex) {
            // A failed wake lock is only logged, and the key-event fallback below still runs.
            AppUtils.logWarning("wakeLock: ", ex, "");
        }
        return ResizeCompat.tryDispatch(KeyEvent.KEYCODE_WAKEUP, t, ctx);
    }
}
