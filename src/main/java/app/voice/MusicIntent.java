/*
 * Turns a spoken music request into a typed query. parse first tries a command that names the
 * source app, kept only if the resolver recognises the app. Otherwise it tries a short spoken
 * form. It then strips filler words, rejects generic or non-music targets, and tests liked, daily,
 * recent, playlist, artist and plain-song patterns in that order, so the first match decides the
 * type. The other methods render the result as a comparison key, a spoken label, a title or a
 * debug string.
 */
package app.voice;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Music request parsed from user speech.
 * Supports: liked, daily, recent, playlist, artist and song queries.
 */
public final class MusicIntent {
    // type: "song" | "liked" | "daily" | "recent" | "playlist"
    public final String type;
    public final String artist;     // artist name, may be empty
    public final String name;       // song name / playlist name
    public final String source;     // resolved app name or empty (default)

    public MusicIntent(String type, String artist, String name, String source) {
        // Nulls become defaults here, so toKey, toSpokenName and toTitle never see null fields.
        this.type = type != null ? type : "song";
        this.artist = artist != null ? artist : "";
        this.name = name != null ? name : "";
        this.source = source != null ? source : "";
    }

    /**
     * The source group is reluctant, so it ends at the first optional 里/里面/上 that is followed by a
     * play verb.
     */
    public static final Pattern P_PLAY = Pattern.compile(
        "^(?:用|在|打开)(.+?)(?:里|里面|上)?(?:播放|放一首|放首|放|来一首|来首|来点|来|听一首|听|搜)(.+)$");

    public static final Pattern P_PLAY_SHORT = Pattern.compile(
        "^(?:播放一首|播放一下|播放|放一首|放首|放一下|放点|放|来一首|来首|来点|听一首|听首|听一下|听听|听|搜一首|找一首)(.+)$");

    public static final Pattern NON_SONG2 = Pattern.compile(
        "^(?:新闻|今天的新闻|广播|电台|相声|评书|小说|有声书|书|故事|笑话|天气|路况|导航|视频|电影|电视剧)$");
    public static final Pattern NON_SONG = Pattern.compile(
        "^(?:一首|首|点|点儿|一点)?(?:歌|音乐|歌曲|首歌|音乐吧)$");
    public static final Pattern P_LIKED = Pattern.compile(
        "^(?:我喜欢的|我收藏的|我的收藏|我的喜欢|喜欢的|收藏的|红心|我红心的)(?:歌曲|歌单|歌|音乐|列表)?$");
    public static final Pattern P_DAILY = Pattern.compile(
        "^(?:每日推荐|今日推荐|每日30首|每日三十首|推荐的歌|推荐歌曲|推荐音乐|每日歌曲推荐)(?:歌曲|的歌|歌单)?$");
    public static final Pattern P_RECENT = Pattern.compile(
        "^(?:最近播放|最近听的|最近听过的|最近放的|播放历史|听歌历史)(?:歌曲|的歌|歌单|列表)?$");
    /**
     * The lazy name and optional 的 mean "X的歌单" gives name X, and a bare 歌单 gives an empty name.
     */
    public static final Pattern P_PLAYLIST = Pattern.compile(
        "^(.*?)的?歌单$");
    // <歌手>的(歌|歌曲|音乐|专辑|新歌|热门歌曲)
    public static final Pattern P_ARTIST_SONG = Pattern.compile(
        "^(.+?)的(?:歌|歌曲|音乐|专辑|新歌|热门歌曲)$");
    /**
     * The reluctant 1–8 char group splits at the first 的 that falls within the first nine
     * characters.
     */
    public static final Pattern P_ARTIST = Pattern.compile(
        "^(.{1,8}?)的(.+)$");

    /**
     * Returns null when no play form matches or when the target is empty or generic. For example,
     * "来首月亮吧" fails P_PLAY and matches the short form 来首, giving "月亮吧". Stripping 吧 leaves 月亮,
     * which no later pattern matches, so the result is a song named 月亮 with no source.
     */
    public static MusicIntent parse(String text, NameResolver resolver) {
        // text must not be null, and resolver is called only when the source form matches.
        if (text.isEmpty()) return null;

        // 明确点歌指令: "用/在/打开xx里播放/放/来/听/搜xx"
        String sourcePart = "";
        String songPart = null;
        Matcher m = P_PLAY.matcher(text);
        if (m.matches()) {
            String resolved = resolver.resolve(m.group(1));
            // When the resolver returns null, control falls to the short form. Text starting with
            // 用/在/打开 cannot match that form, so such requests return null.
            if (resolved != null) {
                sourcePart = resolved;
                songPart = m.group(2);
            }
        }
        if (songPart == null) {
            // 短口语形式: "播放一首xx" / "来首xx" / "听xx" / "放点xx"
            Matcher ms = P_PLAY_SHORT.matcher(text);
            if (ms.matches()) {
                songPart = ms.group(1);
            } else {
                return null;
            }
        }
        // 剥口语化触发的前缀(量词)和后缀(语助词), 让查询干净
        String trimmed = songPart.replaceFirst("^(?:一首|首|一下|一点|点儿|点|那首|这首)", "")
                                 .replaceFirst("(?:这首歌|这首|那首歌|吧)$", "");
        if (trimmed.isEmpty() || NON_SONG.matcher(trimmed).matches()
                || NON_SONG2.matcher(trimmed).matches()) {
            return null;
        }

        String song = trimmed;

        // 2. 我喜欢的歌: 纯精确词
        if (P_LIKED.matcher(song).matches()) return new MusicIntent("liked", "", "", sourcePart);

        // 3. 每日推荐
        if (P_DAILY.matcher(song).matches()) return new MusicIntent("daily", "", "", sourcePart);

        // 4. 最近播放
        if (P_RECENT.matcher(song).matches()) return new MusicIntent("recent", "", "", sourcePart);

        // 5. 通用歌单: "未来繁星的歌单"
        Matcher pl = P_PLAYLIST.matcher(song);
        if (pl.matches()) return new MusicIntent("playlist", "", pl.group(1), sourcePart);

        // 6. 歌手查询: <歌手>的(歌|音乐|专辑|新歌|热门歌曲)
        Matcher asg = P_ARTIST_SONG.matcher(song);
        if (asg.matches()) return new MusicIntent("song", asg.group(1), "", sourcePart);

        // 7. 歌手+歌曲分词: "陶喆的普通朋友"
        Matcher art = P_ARTIST.matcher(song);
        // 我 and 你 are excluded as artists, so 我的最爱 skips this step and becomes a song named 我的最爱.
        if (art.matches() && !art.group(1).equals("我") && !art.group(1).equals("你")) {
            return new MusicIntent("song", art.group(1), art.group(2), sourcePart);
        }

        // 8. 单曲名: 剥尾部"的歌"/"歌曲"
        String clean = song.replaceFirst("(?:的歌|歌曲)$", "");
        if (clean.isEmpty()) return null;
        return new MusicIntent("song", "", clean, sourcePart);
    }

    /** Compact string for comparison — treats same-intent as same key. */
    public final String toKey() {
        // The U+001F unit separator keeps fields apart, so artist A with name BC and artist AB
        // with name C give different keys.
        return type + "\u001f" + artist + "\u001f" + name + "\u001f" + source;
    }

    /** Human-readable label for TTS announcement. */
    public final String toSpokenName() {
        // The spoken form joins parts with spaces, while toTitle joins them with 的 or no
        // separator.
        if ("playlist".equals(type)) return name.isEmpty() ? "歌单" : name + " 歌单";
        if (artist.isEmpty()) return name;
        return name.isEmpty() ? artist : (artist + " " + name);
    }

    /**
     * Title for the request. Reads more naturally for artist-only / playlist
     * queries than just the keyword dump.
     */
    public final String toTitle() {
        switch (type) {
            case "liked": return "我喜欢的歌";
            case "daily": return "每日推荐";
            case "recent": return "最近播放";
            case "playlist": return name.isEmpty() ? "歌单" : (name + "歌单");
            default:
                if (artist.isEmpty()) return name;
                if (name.isEmpty()) return artist + "的歌";
                return artist + "的" + name;
        }
    }

    @Override
    public final String toString() {
        return type + "(" + artist + "|" + name + (source.isEmpty() ? "" : "@" + source) + ")";
    }
}
