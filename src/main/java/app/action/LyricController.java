/*
 * Follows the song that MediaSessionHub reports and keeps one lyric state for it. A new title or
 * artist gives a new sessionKey, clears every per-song field and starts a background lookup whose
 * callbacks receive that key. Further sources are tried in the order resolveModes gives. Results
 * arrive through useLyrics or setCurrentLine. Each change reaches listeners on the main thread
 * through notifyChanged, and UI code then asks findLineAt or currentLyricPair for the current
 * playback position.
 */
package app.action;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.desktop.LayoutConfig;
import app.launcher.BackgroundTask;
import app.launcher.LyricCache;
import app.launcher.MultiTask;
import app.net.AppExecutors;
import cn.elrerex.launcher.YecaiApp;

/**
 * 当前这首歌的歌词：跟着媒体会话换歌，依次试播放器自带歌词、本地 .lrc 文件和在线曲库，
 * 也接车载蓝牙 / 状态栏 / 定制版事件给的单句歌词；给界面按播放进度查当前句。
 */
public final class LyricController implements Updatable2 {
    /** 外部存储里找本地 .lrc 的目录。 */
    public static final String[] LYRIC_DIR_NAMES = {"Lyrics", "lyrics", "LRC", "Music/Lyrics", "Music", "Download"};
    /** 没有内置规则、也没手动指定时依次试的来源。 */
    public static final String[] DEFAULT_MODES = {"player", "local", "online"};

    public final Context context;
    public final MediaSessionHub mediaState;
    public final LyricRuleStore settings;
    public final LyricCache lyricFetcher;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * refreshTask backs scheduleRefresh and btCheck backs tryBtCandidate. Each is removed before
     * it is reposted, so at most one of each is pending.
     */
    public final LyricSyncRunnable refreshTask = new LyricSyncRunnable(this, 0), btCheck = new LyricSyncRunnable(this, 1);
    public final CopyOnWriteArrayList<Updatable> listeners = new CopyOnWriteArrayList<>();
    /** 会话事件里收到过的键值（诊断用）。 */
    public final LinkedHashMap<String, String> sessionEntries = new LinkedHashMap<>();

    /** 这首歌的缓存键；换歌就换。 */
    public String sessionKey;
    public String songTitle, playingArtist, playerPackage;
    public long songDuration;
    public LyricLines currentLyric;
    public String lyricSource;
    // Lyrics and source saved before a manual version search.
    public LyricLines previousLyrics;
    public String previousSource;
    /** 播放器自带歌词的原文。 */
    public String playerLyric;
    /** 在线歌词：用的版本（给人看）和曲库编号。 */
    public String onlineLyric, onlineSource;
    public boolean sourceChecked;
    /** 单句歌词（蓝牙歌名、状态栏、定制版事件）和它的来源。 */
    public String lineText, lineSource;
    public String[] lineLabels;
    public String statusMessage;
    /**
     * refreshPending stays true while a scheduled refresh waits, and onUpdate skips refreshState
     * during that time.
     */
    public boolean fetching, lyricDisabled, refreshPending;
    public int missCount, counter;
    public long lastFailTime;
    /** 蓝牙歌名变了、还没认定是换歌的那个新歌名。 */
    public String btTitleCandidate;

    /**
     * Registers in both of the hub's listener sets; addIfAbsent keeps this instance from appearing
     * twice in extraListeners.
     */
    public LyricController(YecaiApp app, MediaSessionHub hub, LyricRuleStore rules) {
        this.context = app;
        this.mediaState = hub;
        this.settings = rules;
        this.lyricFetcher = new LyricCache(app);
        hub.addListener(this);
        hub.extraListeners.addIfAbsent(this);
    }

    /** 比较用：小写，去掉空白和标点符号。 */
    public static String normalizeTitle(String s) {
        // For example, "Hello, World!" and "hello world" both become "helloworld", so titles
        // compare equal despite case and punctuation. Null gives "".
        if (s == null) return "";
        return s.toLowerCase(Locale.ROOT).replaceAll("[\\s\\p{P}\\p{S}]+", "");
    }

    /**
     * Unknown modes are returned unchanged; null also reaches the default branch and returns null.
     */
    public static String describeMode(String mode) {
        switch (mode == null ? "" : mode) {
            case "auto": return "自动（按规则）";
            case "player": return "播放器自带歌词";
            case "bt_title": return "车载蓝牙歌词";
            case "meizu_ticker": return "状态栏歌词";
            case "notification_text": return "通知文字";
            case "local": return "本地歌词";
            case "online": return "在线歌词";
            case "off": return "关闭";
            default: return mode;
        }
    }

    /** 把会话事件里的一个值摊平成文字放进 out；Bundle 往下展开，最多三层。 */
    public static void collectValue(String key, Object value, LinkedHashMap out, int depth) {
        if (value == null) return;
        if (value instanceof Bundle) {
            if (depth >= 3) return;
            Bundle b = (Bundle) value;
            for (String k : b.keySet()) collectValue(key + "/" + k, b.get(k), out, depth + 1);
        } else if (value instanceof CharSequence[]) {
            StringBuilder sb = new StringBuilder();
            for (CharSequence c : (CharSequence[]) value) sb.append(sb.length() > 0 ? "\n" : "").append(c);
            out.put(key, sb.toString());
        } else if (value instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (List<?>) value) sb.append(sb.length() > 0 ? "\n" : "").append(o);
            out.put(key, sb.toString());
        } else {
            out.put(key, value.toString());
        }
    }

    /** 记下一个键值（长的截到 200 字），最多留 40 条，旧的先丢。 */
    public static void recordChange(LinkedHashMap map, String key, String value) {
        // Removing before putting moves an existing key to the end, so iteration runs from oldest
        // to newest. The loop then drops entries from the front until 40 remain; for example, a
        // 41st new key evicts the first one inserted.
        String v = value == null ? "" : value.length() > 200 ? value.substring(0, 200) + "…" : value;
        map.remove(key);
        map.put(key, v);
        Iterator it = map.keySet().iterator();
        while (map.size() > 40 && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    public static LayoutConfig config() {
        YecaiApp app = YecaiApp.instance;
        return app != null && app.ruleEngine != null ? app.ruleEngine.getRecipe() : null;
    }

    /** 这个播放器依次试的歌词来源：手动指定的，否则内置规则，否则默认。 */
    public String[] resolveModes(String pkg) {
        // An "auto" override falls through to the rules. A rule with no modes counts as absent and
        // yields DEFAULT_MODES.
        LayoutConfig cfg = config();
        Object override = cfg != null && pkg != null ? cfg.lyricModes.get(pkg) : null;
        if (override != null && !"auto".equals(override)) return new String[]{override.toString()};
        SourceRule rule = pkg == null ? null : settings.getRule(pkg);
        return rule != null && rule.modes.length > 0 ? rule.modes : DEFAULT_MODES;
    }

    public boolean hasMode(String mode) {
        // Asks about the current player's list only.
        return Arrays.asList(resolveModes(playerPackage)).contains(mode);
    }

    public boolean allowsLyrics() {
        return !hasMode("off");
    }

    public boolean isDisabled() {
        // Either the per-song flag or an "off" mode in the player's list disables lyrics.
        return lyricDisabled || !allowsLyrics();
    }

    public boolean hasLyrics() {
        return currentLyric != null && !currentLyric.isEmpty();
    }

    public boolean hasAnyLyric() {
        return hasLyrics() || lineText != null;
    }

    /** 现在显示的歌词从哪来。 */
    public String currentDisplay() {
        // The version name is appended only for online lyrics. Without full lyrics the single-line
        // source is returned, and it may be null.
        if (hasLyrics()) return lyricSource + (onlineLyric != null && "在线歌词".equals(lyricSource) ? " · " + onlineLyric : "");
        return lineSource;
    }

    /** 没歌词时给人看的原因；有歌词时 null。 */
    public String describeStatus() {
        // The checks run in order, so disabled wins over fetching; statusMessage may itself be
        // null.
        if (hasAnyLyric()) return null;
        if (isDisabled()) return "这首不显示歌词";
        if (fetching) return "正在找歌词…";
        return statusMessage;
    }

    /** 开着的在线曲库名字。 */
    public String sourceNames() {
        // The first source is always listed; the others follow the config flags.
        LyricSearchConfig c = settings.getOnlineConfig();
        ArrayList<String> names = new ArrayList<>();
        names.add("酷狗");
        if (c.neteaseEnabled) names.add("网易云");
        if (c.qqEnabled) names.add("QQ音乐");
        if (c.kuwoEnabled) names.add("酷我");
        if (c.lunaEnabled) names.add("汽水");
        return String.join("、", names);
    }

    /** pos 时刻该显示的那句；没有歌词时 null。 */
    public TimedProgress findLineAt(long pos) {
        LyricLines l = currentLyric;
        if (l != null && !l.isEmpty()) {
            int n = l.texts.length;
            // Untimed lyrics return every line with index -1 and no times.
            if (!l.hasTiming()) return new TimedProgress(l.texts, -1, -1, -1, null);
            int i = 0;
            while (i + 1 < n && l.times[i + 1] <= pos) i++;
            // A line ends where the next one starts. The last line ends at the song duration, but
            // at least 5 s after its start: a start of 12000 with duration 0 ends at 17000.
            long end = i + 1 < n ? l.times[i + 1] : Math.max(l.times[i] + 5000L, songDuration);
            return new TimedProgress(l.texts, i, l.times[i], end, l);
        }
        String[] single = lineLabels;
        // Without full lyrics a single line counts as index 0; with no line at all the result is
        // null.
        return single == null ? null : new TimedProgress(single, 0, -1, -1, null);
    }

    /** {当前句, 下一句}；没有歌词时 null。 */
    public String[] currentLyricPair(long pos) {
        TimedProgress tp = findLineAt(pos);
        if (tp == null || tp.labels.length == 0) return null;
        // Index -1 from untimed lyrics is clamped to 0, so the pair is then the first two lines.
        // The second element is null on the last line.
        int i = Math.max(0, tp.index);
        return new String[]{tp.labels[i], i + 1 < tp.labels.length ? tp.labels[i + 1] : null};
    }

    /** 能不能当一句歌词显示：一行、不太长、不是歌名歌手本身。 */
    public boolean isLyricCandidate(String text) {
        if (text == null) return false;
        String t = text.trim();
        // Rejects empty text, text over 80 characters and multi-line text.
        if (t.isEmpty() || t.length() > 80 || t.indexOf('\n') >= 0) return false;
        String n = normalizeTitle(t);
        // Compares normalized forms, so "Hello!" is rejected when the title is "hello".
        return !n.isEmpty() && !n.equals(normalizeTitle(songTitle)) && !n.equals(normalizeTitle(playingArtist));
    }

    public void setCurrentLine(String text, String source) {
        lineText = text;
        lineSource = source;
        // Null clears the line.
        lineLabels = text == null ? null : new String[]{text};
        notifyChanged();
    }

    public void useLyrics(LyricLines lines, String source) {
        // Clears the status, fetching flag and miss count, since lyrics now exist.
        currentLyric = lines;
        lyricSource = source;
        statusMessage = null;
        fetching = false;
        missCount = 0;
        notifyChanged();
        // Line-timed online lyrics get their word timing fetched separately and merged in.
        if ("在线歌词".equals(source) && lines.hasTiming() && !lines.hasWordTiming() && sessionKey != null) {
            // The key is copied because sessionKey changes with the next song while the task is
            // still running.
            String key = sessionKey;
            AppExecutors.runOnDownloadThread(new LyricLoadTask(this, settings.current(), key, songTitle, playingArtist,
                    onlineSource, songDuration, lines), new MultiTask(this, key, lines, 16), null);
        }
    }

    /** 查到的在线歌词存进缓存，变成给回调的结果。 */
    public LyricResult buildLyricEntry(String key, OrientationController outcome, String suffix) {
        // The outcome carries the lyric text and the matched song in generic fields, hence the
        // casts. The lyric is cached as not manual before it is wrapped.
        String lrc = (String) outcome.windowHolder;
        SongInfo song = (SongInfo) outcome.owned;
        lyricFetcher.saveLyric(key, lrc, song, false);
        // Without a matched song, the title and id are null.
        return new LyricResult(0, lrc, song != null ? song.displayTitle() + suffix : null, false, song != null ? song.id : null);
    }

    /** 播放器给的文字像蓝牙歌名（歌名一直在变）时记下来，过一会儿再看是不是换歌；认了返回 true。 */
    public boolean tryBtCandidate(String text) {
        // Rejected when bt_title is not a source for this player, or when the text is empty,
        // multi-line or equal to the current title.
        if (!hasMode("bt_title") || text == null || text.isEmpty() || text.indexOf('\n') >= 0) return false;
        if (text.equals(songTitle)) return false;
        setCurrentLine(text, "车载蓝牙歌词");
        btTitleCandidate = text;
        // Removing first restarts the wait, so btCheck runs 3 s after the latest new text.
        handler.removeCallbacks(btCheck);
        handler.postDelayed(btCheck, 3000L);
        return true;
    }

    /** 本地和播放器都没有时上网查。 */
    public void requestOnlineLyric() {
        LayoutConfig cfg = config();
        LyricSearchConfig sc = settings.current();
        String key = sessionKey;
        // Nothing to search for without a song.
        if (key == null || songTitle == null) return;
        // The player's modes, the search config or the layout's online switch can each turn
        // searching off; the user then sees a not-found message instead.
        if (!hasMode("online") || !sc.enabled || (cfg != null && !cfg.lyricOnline)) {
            statusMessage = "没有找到歌词";
            notifyChanged();
            return;
        }
        fetching = true;
        notifyChanged();
        // fetching stays true until useLyrics or the next refreshState clears it.
        AppExecutors.runOnDownloadThread(new LyricLoadTask(this, sc, key, songTitle, playingArtist, songDuration, null, null),
                new LyricLoadCallback(this, key, 1), new LyricLoadCallback(this, key, 2));
    }

    /** 换歌了就重来一遍：清掉上一首的歌词，先查本地（含这首关没关），再按来源往下试。 */
    public void refreshState() {
        refreshPending = false;
        String title = mediaState.getCurrentTitle();
        String artist = mediaState.getArtist();
        String pkg = mediaState.getCurrentPackage();
        // Turns the hash of title and artist into unsigned hex; the 0xffffffffL mask keeps it
        // non-negative, so a hash of -1 becomes "ffffffff". A missing title gives a null key.
        String key = title == null ? null
                : Long.toHexString((normalizeTitle(title) + "|" + normalizeTitle(artist)).hashCode() & 0xffffffffL);
        // Same song: state is kept, so repeated session updates do not restart the search.
        if (key != null && key.equals(sessionKey)) return;
        sessionKey = key;
        songTitle = title;
        playingArtist = artist;
        playerPackage = pkg;
        songDuration = mediaState.getDuration();
        // Resets every per-song field before the lookup, so the previous song's lyrics do not
        // carry over.
        currentLyric = null;
        lyricSource = playerLyric = onlineLyric = onlineSource = null;
        lineText = lineSource = null;
        lineLabels = null;
        statusMessage = null;
        fetching = sourceChecked = lyricDisabled = false;
        btTitleCandidate = null;
        sessionEntries.clear();
        // The lookup starts only with a title and when lyrics are allowed; listeners hear about
        // the reset either way.
        if (key != null && allowsLyrics()) {
            AppExecutors.runOnDownloadThread(new BackgroundTask(this, key, title, artist, 0),
                    new LyricLoadCallback(this, key, 0), new LyricLoadCallback(this, key, 0));
        }
        notifyChanged();
    }

    /** 过一会儿再看一次（等播放器把新歌的信息给全）。 */
    public void scheduleRefresh() {
        // Debounced: each call pushes the refresh 800 ms further out.
        refreshPending = true;
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 800L);
    }

    /** 设置改了：这首从头再找一遍。 */
    public void refreshAll() {
        // Clearing the key defeats the same-song check in refreshState.
        sessionKey = null;
        refreshState();
    }

    public void notifyChanged() {
        // Posted to the handler, so listeners run on the main thread even when this is called from
        // a worker.
        handler.post(() -> {
            for (Updatable l : listeners) l.update();
        });
    }

    @Override
    public void onUpdate() {
        String title = mediaState.getCurrentTitle();
        // A changing title from a Bluetooth-lyric player is a lyric line until it proves to be a new song.
        if (title != null && songTitle != null && !title.equals(songTitle) && tryBtCandidate(title)) return;
        // While a scheduled refresh is pending, updates are ignored and that run picks up the
        // change.
        if (!refreshPending) refreshState();
    }

    /** 诊断文字：播放器、来源、歌词情况和会话事件里收到的键值。 */
    public String describe(Context activity, AppRepository apps) {
        StringBuilder sb = new StringBuilder();
        // labelOf still finds a name for a player that is not in the launcher list.
        sb.append("播放器：").append(playerPackage == null ? "无" : apps.labelOf(playerPackage) + "（" + playerPackage + "）");
        sb.append("\n歌名：").append(songTitle == null ? "无" : songTitle);
        if (playingArtist != null) sb.append(" · ").append(playingArtist);
        StringBuilder modes = new StringBuilder();
        for (String m : resolveModes(playerPackage)) modes.append(modes.length() > 0 ? " → " : "").append(describeMode(m));
        sb.append("\n歌词来源：").append(modes);
        sb.append("\n歌词：").append(hasAnyLyric() ? currentDisplay() : (describeStatus() != null ? describeStatus() : "无"));
        if (hasLyrics()) sb.append("（").append(currentLyric.texts.length).append(" 行")
                .append(currentLyric.hasWordTiming() ? "，逐字" : "").append("）");
        // Session entries come last, oldest first.
        for (Map.Entry<String, String> e : sessionEntries.entrySet()) sb.append("\n").append(e.getKey()).append(" = ").append(e.getValue());
        return sb.toString();
    }
}
