/*
 * Searches a lyrics service for songs matching a title and artist, then downloads lyrics for a
 * chosen hit. searchSong and searchCandidateList build up to three queries from the raw and
 * version-stripped title and send each through searchCandidates. They keep hits that pass
 * matchesCandidate, and searchSong also requires a duration within the getMatchTolerance limit.
 * fetchLyrics looks up lyric candidates for a chosen SongInfo by kgid or hash and lets
 * pickBestCandidate choose one, then fetchLrcContent or fetchKrcContent downloads and validates
 * the Base64 content. Every request goes through requestJson using URL templates from
 * LyricSearchConfig, and the class keeps no mutable state.
 */
package app.action;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.json.JSONArray;
import org.json.JSONObject;

import app.launcher.SortComparator;
import app.settings.PaymentChannelPanel;

/**
 * KuGou 歌词：按关键词搜索候选歌曲，再按 hash 或 kgid 取歌词候选并下载 LRC / 逐字 KRC。
 */
public abstract class LyricsFetcher {

    // ─────────────────────── 歌词获取 ───────────────────────

    /**
     * 取歌词：kgid: 开头的按 id 查候选，否则按 hash 查候选；再下载 LRC。
     */
    public static String fetchLyrics(LyricSearchConfig config, SongInfo best) throws LyricException {
        // kgid 开头的直接用按 id 查询的 API
        if (best.id.startsWith("kgid:")) {
            // Strips the five-character "kgid:" prefix, so an id "kgid:123" leaves "123".
            String kgid = best.id.substring(5);
            String search = config.kugouByIdUrl;
            // The {ms} placeholder is emptied, so this lookup sends no duration. The song name
            // fills {kw}, URL-encoded.
            JSONObject json = requestJson(search.replace("{kw}", LauncherUtils.urlEncode(best.name)).replace("{ms}", "").replace("{id}", kgid));
            // exact is false, so no candidate is dropped for its duration. The highest score wins,
            // and ties go to the duration closest to the song's.
            JSONObject candidate = pickBestCandidate(json.optJSONArray("candidates"), best.duration, best.duration, false, config.maxDiffMs);
            return candidate == null ? null : fetchLrcContent(config, candidate);
        }

        // The hash lookup always asks for plain LRC and passes the song's own duration as both
        // reference values.
        return searchByHash(config, best, best.duration, false, config.maxDiffMs, false);
    }

    /**
     * {@link #fetchLrcContent} 的逐字版：download?fmt=krc → Base64 → 解码出 KRC 行，
     * 重建成逐字 LRC，再用 {@link LyricLines} 校验。
     */
    public static String fetchKrcContent(LyricSearchConfig config, JSONObject candidate) throws LyricException {
        // Reuses the configured download template with fmt=lrc switched to fmt=krc. A template
        // without that text is replaced by a fixed KRC template that uses the same {id} and {key}
        // placeholders.
        String krcUrl = config.downloadUrl.contains("fmt=lrc")
                ? config.downloadUrl.replace("fmt=lrc", "fmt=krc")
                : "http://lyrics.kugou.com/download?ver=1&client=pc&id={id}&accesskey={key}&fmt=krc&charset=utf8";
        String b64 = requestJson(krcUrl.replace("{id}", candidate.optString("id")).replace("{key}", candidate.optString("accesskey"))).optString("content");
        // A missing or empty content field means there is no KRC for this candidate, reported as
        // null rather than as an exception.
        if (b64.isEmpty()) {
            return null;
        }
        String krc;
        try {
            krc = LyricsCodec.decodeKrc(Base64.decode(b64, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is turned
            // into null.
            return null;
        }

        String lrc;
        if (krc == null) {
            lrc = null;
        } else {
            ArrayList<PendingQueue> lines = new ArrayList<>();
            for (String row : (ArrayList<String>) LyricsCodec.splitLines(krc)) {
                Matcher matcher = LyricsCodec.linePattern.matcher(row);
                if (!matcher.matches()) {
                    continue;
                }
                // Group 1 is the absolute line start in milliseconds, and the word offsets below
                // are added to it.
                long lineStart = Long.parseLong(matcher.group(1));
                PendingQueue line = new PendingQueue(lineStart);
                // 每个字：[相对行起始的偏移, 长度, 文本]
                Iterator<?> words = LyricsCodec.parseTags(matcher.group(3), LyricsCodec.wordPattern).iterator();
                while (words.hasNext()) {
                    String[] word = (String[]) words.next();
                    // Example: a line start of 12000 and a word tag with offset 300 and length 250
                    // give a TimeRange from 12300 to 12550.
                    long wordStart = lineStart + Long.parseLong(word[0]);
                    line.items.add(new TimeRange(wordStart, wordStart + Long.parseLong(word[1]), word[2]));
                }
                // Rows whose tags yield no words are dropped, so they never reach buildOutput.
                if (!line.items.isEmpty()) {
                    lines.add(line);
                }
            }
            lrc = LyricsCodec.buildOutput(lines);
        }

        // The rebuilt text is kept only if LyricLines finds per-word timing in it. Otherwise null
        // tells the caller that usable KRC is unavailable.
        boolean valid = lrc != null && LyricLines.parse(lrc).hasWordTiming();
        candidate.optString("id");
        return valid ? lrc : null;
    }

    public static String fetchLrcContent(LyricSearchConfig config, JSONObject candidate) throws LyricException {
        JSONObject json = requestJson(config.downloadUrl.replace("{id}", candidate.optString("id")).replace("{key}", candidate.optString("accesskey")));
        String b64 = json.optString("content");
        if(b64.isEmpty()) {
            return null;
        }

        String decoded;
        try {
            decoded = new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }

        // Without this step, a leading byte-order mark would sit before the first timestamp tag.
        if (decoded.startsWith("\uFEFF")) {//去掉 BOM
            decoded = decoded.substring(1);
        }

        boolean appraise = false;
        if(decoded == null) {
            Pattern pattern = LyricLines.fallbackPattern;
        } else {
            LyricLines ly = LyricLines.parse(decoded);
            // Lyrics are accepted only when parsing yields at least two text lines. A single-line
            // or empty result returns null.
            appraise = ly.texts.length >= 2;
        }

        String id = candidate.optString("id");
        long len = candidate.optLong("duration");
        int score = candidate.optInt("score");

        return appraise ? decoded : null;
    }

    public static JSONObject requestJson(String url) throws LyricException {
        try {
            // An IOException from the fetch is rethrown as a LyricException carrying the
            // exception's toString text.
            return LauncherUtils.fetchJson(url, null);
        } catch (IOException e){
            throw new LyricException(e.toString());
        }
    }

    public static String searchByHash(LyricSearchConfig config, SongInfo target, long qqMsForDirect, boolean qqExact, long tolerance, boolean word) throws LyricException {
        // A positive qqMsForDirect replaces the track's own duration as the reference. For
        // example, 0 with a 215000 ms track sends 215000 in {ms}.
        long directMs = qqMsForDirect > 0 ? qqMsForDirect : target.duration;
        String search = config.candidatesUrl;
        JSONObject json = requestJson(search.replace("{ms}", String.valueOf(directMs)).replace("{hash}", target.id));
        JSONArray candidates = json.optJSONArray("candidates");
        if (candidates == null) {
            return null;
        }

        JSONObject best = pickBestCandidate(candidates, qqMsForDirect, directMs, qqExact, tolerance);
        if (best == null) {
            candidates.length();
            return null;
        } else {
            // word selects the KRC path, which requires per-word timing, instead of plain LRC.
            return word ? fetchKrcContent(config, best) : fetchLrcContent(config, best);
        }
    }

    /**
     * 在候选列表里挑一条：exact 模式且 {@code qqMs > 0} 时丢弃与 {@code directMs} 时长差超过
     * {@code tolerance} 的候选；取 score 最高者，同分取时长差最小者。
     */
    public static JSONObject pickBestCandidate(JSONArray candidates, long qqMs,
                                               long directMs, boolean exact,
                                               long tolerance) {
        if (candidates == null) return null;
        JSONObject best = null;
        long bestErr = Long.MAX_VALUE;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject c = candidates.optJSONObject(i);
            // Entries without an id cannot be downloaded, so they are skipped before scoring.
            if (c == null || c.optString("id").isEmpty()) continue;
            long err = Math.abs(c.optLong("duration") - directMs);
            // Duration filtering applies only in exact mode with a positive qqMs. Otherwise
            // tolerance is ignored.
            if (exact && qqMs > 0 && err > tolerance) continue;

            int score = c.optInt("score");

            // Example: with directMs 201000, A (score 90, duration 200000, err 1000) and B (score
            // 90, duration 201500, err 500) tie on score, and B wins on the smaller error. With
            // exact, qqMs > 0 and tolerance 800, A would be skipped before scoring.
            boolean pick = best == null || score > bestScore || (score == bestScore && err < bestErr);
            if (pick) {
                best = c;
                bestErr = err;
                bestScore = score;
            }
        }
        return best;
    }

    // ─────────────────────── 搜索 ───────────────────────

    /**
     * 搜索歌曲：依次用 "原名 歌手"、"清理后曲名 歌手"、"清理后曲名" 查询，严格匹配并按时长过滤，
     * 第一个有结果的查询即停止。
     */
    public static PaymentChannelPanel searchSong(LyricSearchConfig config, String title, String artist, long duration) throws LyricException {
        String srchStrC = stripVersionTags(title);

        PaymentChannelPanel logic = new PaymentChannelPanel();
        {
            logic.activity = srchStrC;
            ArrayList<String> lst = splitArtists(artist);
            logic.onSelect = lst;
            // From here on, artist means only the first split name. The full list stays in
            // logic.onSelect for matching.
            artist = lst.isEmpty() ? "" : lst.get(0);
        }

        Set<String> queries = new LinkedHashSet();
        queries.add((title + " " + artist).trim());
        queries.add((srchStrC + " " + artist).trim());
        // The bare title query is added only when an artist is present. With no artist, the second
        // query already equals it after the trim.
        if(!artist.isEmpty()) {
            queries.add(srchStrC);
        }

        LinkedHashMap<String, SongInfo> seen = new LinkedHashMap<>();

        for (String query : queries) {
            if (query.isEmpty()) {
                continue;
            }

            for (SongInfo hit : searchCandidates(config, query)) {
                // Uses strict matching. Ids already accepted from an earlier hit are skipped.
                if (seen.containsKey(hit.id) || !matchesCandidate(config, title, (String) logic.activity, (ArrayList<String>) logic.onSelect, hit, true)) {
                    continue;
                }

                logic.wechatDisabled = true;
                long distanceError = 0L;
                // With no positive reference duration, the error stays 0 and the tolerance check
                // below is bypassed.
                if (duration - 0L > 0L) {
                    distanceError = Math.abs(hit.duration - duration);
                }

                // Allows 1000 ms beyond getMatchTolerance. Example: duration 200000, hit 203500
                // and tolerance 3000 give an error of 3500, which is within 4000, so the hit is
                // kept.
                if (duration > 0L && distanceError > getMatchTolerance(config, (String) logic.activity, (ArrayList<String>) logic.onSelect, hit) + 1000L) {
                    continue;
                }

                hit.distanceError = distanceError;
                seen.put(hit.id, hit);
            }

            // Stops at the first query that yields any accepted hit, so later queries run only
            // when the earlier ones found nothing.
            if (!seen.isEmpty()) {
                break;
            }
        }

        @SuppressWarnings("unchecked")
        ArrayList<SongInfo> res = (ArrayList<SongInfo>) logic.container;
        res.addAll(seen.values());
        res.sort(new SortComparator(10));
        return logic;
    }

    /**
     * Exact (strict) when called from {@link #searchSong}, loose when from {@link #searchCandidateList}.
     */
    public static boolean matchesCandidate(LyricSearchConfig config, String rawTitle, String cleanTitle, ArrayList<String> artists, SongInfo hit, boolean strict) {
        Locale root = Locale.ROOT;
        if (strict) {
            String input = rawTitle.toLowerCase(root);
            String candl = hit.name.toLowerCase(root);

            // Strict mode rejects a hit whose name contains a skip word that the raw title lacks.
            // If skipWords held "live", title "Song" would reject the hit "Song (Live)", but title
            // "Song (Live)" would accept it.
            for (String skip : config.skipWords) {
                String canKw = skip.toLowerCase(root);
                if (!canKw.isEmpty() && candl.contains(canKw) && !input.contains(canKw)) {
                    return false;
                }
            }
        }

        String tit = LyricController.normalizeTitle(stripVersionTags(hit.name));
        String titleForSearch = LyricController.normalizeTitle(cleanTitle);
        if (!tit.isEmpty() && !titleForSearch.isEmpty()) {
            // Titles match when they are equal after normalization, or when one contains the other
            // and the shorter has at least two characters. The length rule keeps a one-character
            // title from matching everything that contains it.
            if (tit.equals(titleForSearch) || Math.min(tit.length(), titleForSearch.length()) >= 2 && (tit.contains(titleForSearch) || titleForSearch.contains(tit))) {
                if (artists.isEmpty()) {
                    return true;
                }

                String normalizedHitArtist = LyricController.normalizeTitle(hit.artist);
                if (normalizedHitArtist.isEmpty()) {
                    // A hit with no artist passes only in loose mode.
                    return !strict;
                }

                for (String artist : artists) {
                    String normalizedArtist = LyricController.normalizeTitle(artist);
                    // Containment is tested in both directions, so a listed artist contained in
                    // the hit's artist, or the reverse, counts as a match.
                    if (!normalizedArtist.isEmpty() && (normalizedHitArtist.contains(normalizedArtist) || normalizedArtist.contains(normalizedHitArtist))) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            // An empty normalized title on either side never matches.
            return false;
        }
    }

    /**
     * Execute one keyword search; falls back to the second search URL if the first request fails.
     */
    public static ArrayList<SongInfo> searchCandidates(LyricSearchConfig config, String query) throws LyricException {
        JSONObject json;
        try {
            json = requestJson(config.searchUrl.replace("{kw}", LauncherUtils.urlEncode(query)));
        } catch (LyricException e) {
            // The fallback runs only when the primary request throws and search2Url is set. A
            // failure in the fallback propagates to the caller.
            if (config.search2Url.isEmpty()) {
                throw e;
            }
            e.getMessage();

            String kw2 = LauncherUtils.urlEncode(query);
            json = requestJson(config.search2Url.replace("{kw}", kw2));
        }

        JSONObject data = json.optJSONObject("data");
        JSONArray array;
        if (data != null) {
            array = data.optJSONArray("info");
        } else {
            array = null;
        }

        ArrayList<SongInfo> result = new ArrayList<>();
        // A response without data.info yields an empty list, not an error.
        if (array == null) {
            return result;
        }

        for(int i = 0; i < array.length(); ++i) {
            JSONObject track = array.optJSONObject(i);
            if (track != null) {
                String hash = track.optString("hash");
                // Tracks without a hash are dropped because the hash becomes the SongInfo id that
                // searchByHash sends.
                if (!hash.isEmpty()) {
                    String title = stripTags(track.optString("songname"));
                    String artist = stripTags(track.optString("singername"));
                    // The value is scaled by 1000, so 245 becomes 245000.
                    long duration = track.optLong("duration") * 1000L;
                    result.add(new SongInfo(duration, title, artist, hash));
                }
            }
        }

        return result;
    }

    /**
     * Build a {@link SongInfo} with a {@code kgid:} id from a song JSON object.
     */
    public static SongInfo candidateFromKgid(JSONObject j, String kgid) {
        String title = stripTags(j.optString("song"));
        String artist = stripTags(j.optString("singer"));
        String id = "kgid:".concat(kgid);
        // Unlike in searchCandidates, the duration is stored here without scaling.
        long duration = j.optLong("duration");
        return new SongInfo(duration, title, artist, id);
    }


    // ─────────────────────── 共用工具 ───────────────────────

    public static ArrayList<String> splitArtists(String artistRaw) {
        ArrayList<String> out = new ArrayList<>();
        if (artistRaw == null) return out;
        // Splits on slashes, enumeration commas, ampersands, commas, semicolons, plus signs, × and
        // feat/ft markers, together with any surrounding spaces. For example, "A feat. B / C"
        // gives [A, B, C].
        for (String s : artistRaw.split("\\s*(?:/|、|&|,|，|;|；|\\+|×|\\bfeat\\.?|\\bft\\.?)\\s*")) {
            s = s.trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    public static final Pattern htmlTagPattern = Pattern.compile("<[^>]+>");
    public static String stripTags(String s) {
        // Removes angle-bracket tags and trims the result. null becomes an empty string.
        return s != null ? htmlTagPattern.matcher(s).replaceAll("").trim() : "";
    }

    // ─────────────────────── 搜索核心（keyword→candidates） ───────────────────────

    public static final String[] cleanTitle = {"live", "现场", "remix", "mix", "dj", "伴奏", "纯音乐", "instrumental", "acoustic", "demo", "女版", "男版", "粤语", "国语", "闽南", "加速", "降速", "0.8x", "1.1x", "1.2x", "1.5x",};
    public static final Pattern bracketPattern = Pattern.compile("\\s*[(（\\[【]([^)）\\]】]*)[)）\\]】]");
    public static final Pattern featPattern = Pattern.compile("(?i)\\s+(feat\\.?|ft\\.?)\\s.*$");

    /**
     * 去掉括号内容（含版本关键字如 live / remix 的括号保留）和末尾的 feat. 部分；
     * 结果为空时返回原名。
     */
    public static String stripVersionTags(String s) {
        if (s == null) {
            return "";
        }
        Matcher matcher = bracketPattern.matcher(s);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String inner = matcher.group(1).toLowerCase(Locale.ROOT);
            String replacement = "";
            for (String keyword : cleanTitle) {
                // This is a substring test, so "mix" also matches "remix" inside a bracket.
                if (inner.contains(keyword)) {
                    // quoteReplacement stops any $ or backslash in the kept bracket text from
                    // being read as a group reference by appendReplacement.
                    replacement = Matcher.quoteReplacement(matcher.group());
                    break;
                }
            }
            matcher.appendReplacement(buffer, replacement);
        }
        matcher.appendTail(buffer);
        // Example: "Song (theme) (Live) feat. X" loses "(theme)", keeps " (Live)" with its leading
        // space, then drops " feat. X", giving "Song (Live)".
        String stripped = featPattern.matcher(buffer.toString()).replaceAll("").trim();
        // A title made only of removable brackets, such as "(Intro)", strips to empty, so the
        // trimmed original is returned instead.
        return stripped.isEmpty() ? s.trim() : stripped;
    }

    /**
     * 宽松匹配的候选列表：合并所有查询的结果，最多 15 条。
     *
     * @param title 原始曲名（可带括号）
     * @param artist 歌手（可含多个）
     * @param duration 基准时长，≤0 时不计算时长差
     */
    public static ArrayList<SongInfo> searchCandidateList(LyricSearchConfig config, String title, String artist, long duration) throws LyricException {
        String versionStripped = stripVersionTags(title);
        ArrayList<String> artists = splitArtists(artist);
        String topArtist = artists.isEmpty() ? "" : artists.get(0);

        // Build query list: raw+artist, stripped+artist, stripped alone (dedup).
        Set<String> queries = new LinkedHashSet<>();
        queries.add((title + " " + topArtist).trim());
        queries.add((versionStripped + " " + topArtist).trim());
        // Unlike in searchSong, the bare stripped title is always queried, and every query runs
        // with its results merged.
        queries.add(versionStripped);


        LinkedHashMap<String, SongInfo> seen = new LinkedHashMap<>();
        for (String q : queries) {
            if (q.isEmpty()) continue;
            for (SongInfo c : searchCandidates(config, q)) {
                if (seen.containsKey(c.id)) continue;
                if (!matchesCandidate(config, title, versionStripped, artists, c, false)) continue;
                // -1 marks an unknown difference when there is no positive reference duration.
                c.distanceError = duration > 0 ? Math.abs(c.duration - duration) : -1;
                seen.put(c.id, c);
            }
        }

        ArrayList<SongInfo> out = new ArrayList<>(seen.values());
        out.sort(new SortComparator(11));
        // Copies the first 15 entries so that the returned list does not share the larger list's
        // storage.
        if (out.size() > 15) return new ArrayList<>(out.subList(0, 15));
        return out;
    }

    /**
     * Tolerance in ms between local duration and candidate duration.
     */
    public static long getMatchTolerance(LyricSearchConfig config, String stripped, ArrayList<String> artists, SongInfo c) {
        // Each early return gives the normal maxDiffMs. The wider limit needs an artist, an
        // identical normalized stripped title and an identical normalized first artist.
        if (artists.isEmpty()) return config.maxDiffMs;
        if (!LyricController.normalizeTitle(stripVersionTags(c.name)).equals(LyricController.normalizeTitle(stripped)))
            return config.maxDiffMs;
        ArrayList<String> candArtists = splitArtists(c.artist);
        if (candArtists.isEmpty()) return config.maxDiffMs;
        if (!LyricController.normalizeTitle(candArtists.get(0)).equals(LyricController.normalizeTitle(artists.get(0))))
            return config.maxDiffMs;
        // Example: maxDiffMs 3000 and maxDiffExactMs 8000 give 8000. Taking the max keeps the
        // result from ever falling below maxDiffMs.
        return Math.max(config.maxDiffMs, config.maxDiffExactMs);
    }

}
