/*
 * Reads the online lyric search settings from one JSON object, once, into final fields. These
 * cover the on/off switches for the whole search and for each provider, the request URL templates,
 * the duration tolerances and the title skip words. A missing key takes its default, so a null or
 * empty object turns every switch on, sets tolerances of 3000 and 10000 ms, gives no skip words,
 * and leaves each URL at optString's default.
 */
package app.action;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在线歌词的曲库设置：各曲库开没开、请求地址模板、时长容差。随歌词规则（lyric_rules.json 的 "search"）下发，
 * 字段名就是 JSON 里的键名。
 */
public final class LyricSearchConfig {
    /** 云端有没有停用在线歌词。 */
    public final boolean enabled;
    public final boolean qqEnabled, neteaseEnabled, kuwoEnabled, lunaEnabled;
    public final String searchUrl, search2Url, candidatesUrl, downloadUrl, kugouByIdUrl,
            hashSearchUrl, kgidSearchUrl, trackPageUrl,
            qqSearchUrl, qqSongUrl, qqLyricUrl,
            neteaseSearchUrl, neteaseDetailUrl, neteaseLyricUrl,
            kuwoLyricUrl, lunaTrackUrl;
    /** 时长容差（毫秒）：一般的和歌名歌手都对上时的；matchMode 是按 hash 直取时用的。 */
    public final long maxDiffMs, maxDiffExactMs, matchMode;
    /** 歌名里带这些词的（伴奏、DJ 版之类）搜歌时跳过。 */
    public final String[] skipWords;

    public LyricSearchConfig(JSONObject o) {
        if (o == null) o = new JSONObject();
        enabled = o.optBoolean("enabled", true);
        qqEnabled = o.optBoolean("qqEnabled", true);
        neteaseEnabled = o.optBoolean("neteaseEnabled", true);
        kuwoEnabled = o.optBoolean("kuwoEnabled", true);
        lunaEnabled = o.optBoolean("lunaEnabled", true);
        searchUrl = o.optString("searchUrl");
        search2Url = o.optString("search2Url");
        candidatesUrl = o.optString("candidatesUrl");
        downloadUrl = o.optString("downloadUrl");
        kugouByIdUrl = o.optString("kugouByIdUrl");
        hashSearchUrl = o.optString("hashSearchUrl");
        kgidSearchUrl = o.optString("kgidSearchUrl");
        trackPageUrl = o.optString("trackPageUrl");
        qqSearchUrl = o.optString("qqSearchUrl");
        qqSongUrl = o.optString("qqSongUrl");
        qqLyricUrl = o.optString("qqLyricUrl");
        neteaseSearchUrl = o.optString("neteaseSearchUrl");
        neteaseDetailUrl = o.optString("neteaseDetailUrl");
        neteaseLyricUrl = o.optString("neteaseLyricUrl");
        kuwoLyricUrl = o.optString("kuwoLyricUrl");
        lunaTrackUrl = o.optString("lunaTrackUrl");
        maxDiffMs = o.optLong("maxDiffMs", 3000L);
        maxDiffExactMs = o.optLong("maxDiffExactMs", 10000L);
        // matchMode defaults to the value maxDiffMs just received, so it is 3000 only when neither
        // key is set; with maxDiffMs at 5000 and no matchMode, it is 5000.
        matchMode = o.optLong("matchMode", maxDiffMs);
        JSONArray w = o.optJSONArray("skipWords");
        // An absent array gives zero skip words rather than null.
        skipWords = new String[w == null ? 0 : w.length()];
        for (int i = 0; i < skipWords.length; i++) skipWords[i] = w.optString(i);
    }
}
