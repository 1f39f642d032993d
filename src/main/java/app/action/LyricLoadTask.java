package app.action;

import app.launcher.LyricCache;
import app.settings.PaymentChannelPanel;
import app.net.BackgroundTask;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@link BackgroundTask} that either loads lyrics for a song (kind 0) or fetches word-level
 * timings and maps them onto already loaded lines (kind 1).
 */
public final class LyricLoadTask implements BackgroundTask {
    /**
     * run() branches on this value; any value other than 0 or 1 makes it return null.
     */
    public final int kind; // 0 = read/fetch lyrics, 1 = fetch word-level lyrics
    /**
     * Its lyricFetcher is both the lock for every cache file access and, through its state field
     * cast to File, the cache directory.
     */
    public final LyricController owner;
    public final LyricSearchConfig settings;
    /**
     * Base name of the cache files: key.json and key.miss for lyrics, key.words and key.nowords
     * for word timings.
     */
    public final String key;
    public final String title;
    public final String artist;
    /**
     * Name of the service the song id belongs to; it selects the direct-lookup branch and is tried
     * first in the search order.
     */
    public final String source;
    /**
     * Playback length in ms; zero or negative means unknown, which skips duration checks and makes
     * gaps 0 or -1 depending on the branch.
     */
    public final long durationMs;
    public final Object payload; // String songId (kind 0) or LyricLines candidateParsed (kind 1)

    /**
     * Builds a lyric-loading task (kind 0); durationMs comes before source here, while the
     * word-timing constructor takes source first.
     */
    public LyricLoadTask(LyricController owner, LyricSearchConfig settings, String key,
                  String title, String artist, long durationMs, String source, String songId) {
        this.kind = 0;
        this.owner = owner;
        this.settings = settings;
        this.key = key;
        this.title = title;
        this.artist = artist;
        this.durationMs = durationMs;
        this.source = source;
        this.payload = songId;
    }

    /**
     * Builds a word-timing task (kind 1); candidateParsed supplies the line times and texts that
     * the returned LyricLines keep.
     */
    public LyricLoadTask(LyricController owner, LyricSearchConfig settings, String key,
                  String title, String artist, String source, long durationMs, LyricLines candidateParsed) {
        this.kind = 1;
        this.owner = owner;
        this.settings = settings;
        this.key = key;
        this.title = title;
        this.artist = artist;
        this.source = source;
        this.durationMs = durationMs;
        this.payload = candidateParsed;
    }

    @Override
    public final Object run() {
        switch (kind) {
        case 0: {
        String raw = null;
        CachedLyric cached = null;
        // A read or JSON parse failure is swallowed and treated as a cache miss.
        synchronized (owner.lyricFetcher) {
            File file = new File((File) owner.lyricFetcher.state, key + ".json");
            if (file.exists()) {
                try {
                    JSONObject json = new JSONObject(LyricCache.readText(file));
                    // The modification time is refreshed on every readable hit, even if the entry
                    // then proves unusable.
                    file.setLastModified(System.currentTimeMillis());
                    String lyric = json.optString("lrc");
                    // An empty lrc field counts as no hit, so the task goes on to the miss check
                    // and the network lookups.
                    if (!lyric.isEmpty()) {
                        cached = new CachedLyric(lyric,
                                json.optString("song"),
                                json.optString("singer"),
                                json.optString("hash"),
                                json.optLong("durationMs"),
                                json.optBoolean("manual"));
                    }
                } catch (Exception ignored) {
                }
            }
        }
        if (cached != null) {
            SongInfo cachedInfo = null;
            // Without a song name no SongInfo is built and the label stays null. distanceError is
            // the absolute gap when both durations are known, else -1; e.g. cached 215000 against
            // requested 213500 gives 1500.
            if (!cached.song.isEmpty()) {
                cachedInfo = new SongInfo(cached.duration, cached.song, cached.singer, cached.hash);
                cachedInfo.distanceError = durationMs > 0 && cached.duration > 0
                        ? Math.abs(cached.duration - durationMs)
                        : -1;
            }
            // The label is the cached song's display title, with a suffix added when the entry was
            // chosen manually.
            String label = cachedInfo != null
                    ? cachedInfo.displayTitle() + (cached.manual ? " · 手动选的" : "")
                    : null;
            // raw is never assigned in this branch, so an entry with an empty hash passes null as
            // the last argument.
            return new LyricResult(0, cached.lyric, label, cached.manual, cached.hash.isEmpty() ? raw : cached.hash);
        }
        // Negative cache: recently not found, should not be retried
        int cachedMiss = -1;
        synchronized (owner.lyricFetcher) {
            File missFile = new File((File) owner.lyricFetcher.state, key + ".miss");
            // A .miss file counts only while younger than 24 hours (86,400,000 ms); an older one
            // is ignored and lookups run again.
            if (missFile.exists() && System.currentTimeMillis() - missFile.lastModified() < 24 * 3600_000L) {
                try {
                    // The file holds the failure code as text; unreadable or non-numeric content
                    // falls back to code 1.
                    cachedMiss = Integer.parseInt(LyricCache.readText(missFile).trim());
                } catch (Exception ignored) {
                    cachedMiss = 1;
                }
            }
        }
        // A stored negative number fails this test, so the task goes on to a fresh lookup.
        if (cachedMiss >= 0) {
            return new LyricResult(cachedMiss, null, null, false, null);
        }
        String rawSongId = (String) payload;
        String songId = null;
        // The id is trimmed, loses a kuwo MUSIC_ prefix, and is kept only if it is 1 to 20 ASCII
        // digits; e.g. " MUSIC_80123 " from kuwo becomes 80123, while abc12 becomes null and skips
        // the direct lookup.
        if (source != null && rawSongId != null) {
            songId = rawSongId.trim();
            if ("kuwo".equals(source) && songId.startsWith("MUSIC_")) {
                songId = songId.substring("MUSIC_".length());
            }
            if (songId.isEmpty() || songId.length() > 20 || !songId.matches("\\d+")) {
                songId = null;
            }
        }
        OrientationController bySongId = null;
        if (songId != null) {
        // bySongId stays null when the source is unknown or its settings turn it off; otherwise it
        // holds a code and, on success, the lyric and its SongInfo.
        switch (source) {
        case "qq": {
            if (!settings.qqEnabled) {
                break;
            }
            try {
                // The song's metadata must match the requested title and artists, and then its
                // duration must fall within tolerance, before the lyric is fetched.
                SongInfo qqInfo = LyricFetcher.fetchSongInfo(settings, songId);
                if (qqInfo == null) {
                    bySongId = new OrientationController(1, null, null);
                    break;
                }
                String keyword = LyricsFetcher.stripVersionTags(title);
                ArrayList<String> artistList = LyricsFetcher.splitArtists(artist);
                if (!LyricsFetcher.matchesCandidate(settings, title, keyword, artistList, qqInfo, true)) {
                    qqInfo.describe();
                    bySongId = new OrientationController(1, null, null);
                    break;
                }
                // With a known duration, the gap may not exceed the tolerance plus one second;
                // e.g. a 2000 ms tolerance lets a 2800 ms gap through but rejects 3500 ms with
                // code 2. With no duration, diff is 0 and the check is skipped.
                long diff = durationMs > 0 ? Math.abs(qqInfo.duration - durationMs) : 0;
                if (durationMs > 0 && diff > LyricsFetcher.getMatchTolerance(settings, keyword, artistList, qqInfo) + 1000L) {
                    qqInfo.describe();
                    bySongId = new OrientationController(2, null, null);
                    break;
                }
                qqInfo.distanceError = diff;
                // A missing lyric after a good metadata match gives code 1 but keeps qqInfo, so
                // the final result can still show the song's title.
                String lyric = LyricFetcher.fetchLyric(settings, songId);
                qqInfo.describe();
                bySongId = lyric != null
                        ? new OrientationController(0, lyric, qqInfo)
                        : new OrientationController(1, null, qqInfo);
            } catch (IOException e) {
                e.toString();
                bySongId = new OrientationController(3, null, null);
            }
            break;
        }
        case "kugou": {
            // kugou has no enable flag here; only an empty by-id URL template skips it.
            String searchUrl = settings.kugouByIdUrl;
            if (searchUrl.isEmpty()) {
                break;
            }
            try {
                String keyword = LyricsFetcher.stripVersionTags(title);
                ArrayList<String> artistList = LyricsFetcher.splitArtists(artist);
                // In the template, {kw} gets the URL-encoded full title (not the stripped
                // keyword), {ms} the duration or empty text when it is unknown, and {id} the song
                // id.
                searchUrl = searchUrl.replace("{kw}", LauncherUtils.urlEncode(title));
                searchUrl = searchUrl.replace("{ms}", durationMs > 0 ? String.valueOf(durationMs) : "");
                searchUrl = searchUrl.replace("{id}", songId);
                JSONObject response = LyricsFetcher.requestJson(searchUrl);
                JSONArray matchedList = new JSONArray();
                JSONArray candidates = response.optJSONArray("candidates");
                SongInfo bestInfo = null;
                // Each candidate is converted with candidateFromKgid and kept only if it matches
                // the title and artists; entries that are not objects are skipped.
                if (candidates != null && candidates.length() > 0) {
                    for (int i = 0; i < candidates.length(); i++) {
                        JSONObject candidate = candidates.optJSONObject(i);
                        if (candidate == null) {
                            continue;
                        }
                        SongInfo candidateInfo = LyricsFetcher.candidateFromKgid(candidate, songId);
                        if (LyricsFetcher.matchesCandidate(settings, title, keyword, artistList, candidateInfo, true)) {
                            matchedList.put(candidate);
                        }
                    }
                    if (matchedList.length() != 0) {
                        SongInfo firstInfo = LyricsFetcher.candidateFromKgid(matchedList.optJSONObject(0), songId);
                        // The tolerance comes from the first matched candidate and is used for the
                        // whole pick; when the duration is unknown, that candidate's own duration
                        // is passed as the requested one.
                        long tolerance = LyricsFetcher.getMatchTolerance(settings, keyword, artistList, firstInfo);
                        long requestedDuration = durationMs > 0 ? durationMs : firstInfo.duration;
                        JSONObject bestCandidate = LyricsFetcher.pickBestCandidate(matchedList, durationMs, requestedDuration, true, tolerance);
                        // When no candidate among the matched ones is picked, the result is code
                        // 2; an empty match list or an empty candidates array gives code 1.
                        if (bestCandidate != null) {
                            bestInfo = LyricsFetcher.candidateFromKgid(bestCandidate, songId);
                            bestInfo.distanceError = durationMs > 0 ? Math.abs(bestInfo.duration - durationMs) : -1;
                            String specificLyric = LyricsFetcher.fetchLrcContent(settings, bestCandidate);
                            bestInfo.describe();
                            bySongId = specificLyric != null
                                    ? new OrientationController(0, specificLyric, bestInfo)
                                    : new OrientationController(1, null, bestInfo);
                        } else {
                            matchedList.length();
                            bySongId = new OrientationController(2, null, null);
                        }
                    } else {
                        candidates.length();
                        bySongId = new OrientationController(1, null, null);
                    }
                } else {
                    bySongId = new OrientationController(1, null, null);
                }
            } catch (LyricException e) {
                e.getMessage();
                bySongId = new OrientationController(3, null, null);
            }
            break;
        }
        case "netease": {
            // netease needs both its switch and a detail URL template, and only the first entry of
            // the songs array is used.
            if (!settings.neteaseEnabled || settings.neteaseDetailUrl.isEmpty()) {
                break;
            }
            try {
                SongInfo detailInfo = null;
                String detailUrl = settings.neteaseDetailUrl.replace("{id}", songId);
                JSONObject detail = NeteaseSearch.fetchJson(detailUrl);
                JSONArray songs = detail.optJSONArray("songs");
                if (songs != null && songs.length() != 0) {
                    detailInfo = NeteaseSearch.parseSong(songs.optJSONObject(0));
                }
                if (detailInfo != null) {
                    String keyword = LyricsFetcher.stripVersionTags(title);
                    ArrayList<String> artistList = LyricsFetcher.splitArtists(artist);
                    if (LyricsFetcher.matchesCandidate(settings, title, keyword, artistList, detailInfo, true)) {
                        // This is the same duration rule as for qq: a gap over tolerance plus 1000
                        // ms gives code 2, and an unknown duration makes diff 0.
                        long diff = durationMs > 0 ? Math.abs(detailInfo.duration - durationMs) : 0;
                        if (durationMs > 0 && diff > LyricsFetcher.getMatchTolerance(settings, keyword, artistList, detailInfo) + 1000L) {
                            detailInfo.describe();
                            bySongId = new OrientationController(2, null, null);
                        } else {
                            detailInfo.distanceError = diff;
                            String lyric = NeteaseSearch.fetchLyric(settings, detailInfo);
                            detailInfo.describe();
                            bySongId = lyric != null
                                    ? new OrientationController(0, lyric, detailInfo)
                                    : new OrientationController(1, null, detailInfo);
                        }
                    } else {
                        detailInfo.describe();
                        bySongId = new OrientationController(1, null, null);
                    }
                } else {
                    bySongId = new OrientationController(1, null, null);
                }
            } catch (LyricException e) {
                e.getMessage();
                bySongId = new OrientationController(3, null, null);
            }
            break;
        }
        case "kuwo": {
            if (!settings.kuwoEnabled || settings.kuwoLyricUrl.isEmpty()) {
                break;
            }
            try {
                // The kuwo lyric is checked only by matching its parsed lines against title and
                // artist keywords; there is no duration comparison.
                String kuwoRawLyric = LauncherUtils.fetchLyrics(settings, songId);
                if (kuwoRawLyric == null) {
                    bySongId = new OrientationController(1, null, null);
                    break;
                }
                LyricLines lines = LyricLines.parse(kuwoRawLyric);
                if (!lines.isEmpty()) {
                    if (LauncherUtils.matchesKeywords(lines, title, artist)) {
                        String artistName = artist != null ? artist : "";
                        // The SongInfo is built from the requested title, artist (null becomes
                        // empty) and duration, with a kuwo:-prefixed id as hash and distanceError
                        // -1 because nothing was compared.
                        SongInfo kuwoInfo = new SongInfo(durationMs, title, artistName, "kuwo:" + songId);
                        kuwoInfo.distanceError = -1;
                        bySongId = new OrientationController(0, kuwoRawLyric, kuwoInfo);
                    } else {
                        bySongId = new OrientationController(1, null, null);
                    }
                } else {
                    bySongId = new OrientationController(1, null, null);
                }
            } catch (IOException e) {
                e.toString();
                bySongId = new OrientationController(3, null, null);
            }
            break;
        }
        case "luna": {
            // Look up the track by id, then check title/artist and duration before taking its lyrics
            if (!settings.lunaEnabled || settings.lunaTrackUrl.isEmpty()) {
                break;
            }
            try {
                SongInfo lunaInfo;
                TaskCondition trackInfo = DeviceHelper.fetchTrackInfo(settings,
                        songId);
                if (trackInfo == null) {
                    bySongId = new OrientationController(1, null, null);
                    break;
                }
                // The track's time, type and argument fields fill the duration, song and singer of
                // the SongInfo, and its label field holds the lyric text.
                lunaInfo = new SongInfo(trackInfo.time, trackInfo.type, trackInfo.argument, "luna:" + songId);
                String keyword = LyricsFetcher.stripVersionTags(title);
                ArrayList<String> artistList = LyricsFetcher.splitArtists(artist);
                if (!LyricsFetcher.matchesCandidate(settings, title, keyword, artistList, lunaInfo, true)) {
                    lunaInfo.describe();
                    bySongId = new OrientationController(1, null, null);
                    break;
                }
                // Duration must match within the tolerance plus 1 s
                long diff = durationMs > 0 && trackInfo.time > 0 ? Math.abs(trackInfo.time - durationMs) : 0;
                long tolerance = LyricsFetcher.getMatchTolerance(settings, keyword, artistList, lunaInfo);
                if (diff > tolerance + 1000L) {
                    lunaInfo.describe();
                    bySongId = new OrientationController(2, null, null);
                } else {
                    // When the comparison was skipped, distanceError is -1 rather than the 0 that
                    // the qq and netease branches store.
                    lunaInfo.distanceError = (durationMs > 0 && trackInfo.time > 0) ? diff : -1;
                    String rawLyric = trackInfo.label;
                    if (rawLyric == null) {
                        // Track found but it has no lyrics
                        lunaInfo.describe();
                        bySongId = new OrientationController(1, null, lunaInfo);
                        break;
                    }
                    lunaInfo.describe();
                    bySongId = new OrientationController(0, rawLyric, lunaInfo);
                }
            } catch (IOException e) {
                e.toString();
                bySongId = new OrientationController(3, null, null);
            }
            break;
        }
        default:
            break;
        }
        // Only a direct-lookup success returns early, tagged with a suffix; a failure code from it
        // becomes the starting best below.
        if (bySongId != null && bySongId.displayId == 0) {
            return owner.buildLyricEntry(key, bySongId, " · 按编号直取");
        }
        }
        // The song's own source goes first, then kugou, netease and qq, with duplicates removed;
        // null, kuwo and luna are dropped, and netease and qq also need their switches. E.g.
        // source netease with qq off gives [netease, kugou]. kugou is never filtered out, so the
        // list is never empty.
        ArrayList<String> order = new ArrayList<>(Arrays.asList(
                source, "kugou", "netease", "qq"));
        ArrayList<String> finalOrder = new ArrayList<>();
        for (String item : order) {
            if (item != null && !finalOrder.contains(item)
                    && !"kuwo".equals(item) && !"luna".equals(item)
                    && (!"netease".equals(item) || settings.neteaseEnabled)
                    && (!"qq".equals(item) || settings.qqEnabled)) {
                finalOrder.add(item);
            }
        }
        OrientationController best = bySongId;
        for (String src : finalOrder) {
            OrientationController outcome;
        // The default branch serves kugou and any other source name kept in the list.
        switch (src) {
        case "netease": {
            try {
                String keyword = LyricsFetcher.stripVersionTags(title);
                ArrayList<String> artistList = LyricsFetcher.splitArtists(artist);
                // This builds up to three queries in insertion order with duplicates merged: title
                // plus first artist, stripped keyword plus first artist, and the bare keyword only
                // when an artist exists. When the keyword equals the title, the first two
                // coincide.
                Set<String> searches = new LinkedHashSet<>();
                String firstArtist = artistList.isEmpty() ? "" : artistList.get(0);
                searches.add((title + " " + firstArtist).trim());
                searches.add((keyword + " " + firstArtist).trim());
                if (!firstArtist.isEmpty()) {
                    searches.add(keyword);
                }
                SongInfo bestMatch = null;
                boolean listed = false;
                for (String searchKey : searches) {
                    if (searchKey.isEmpty()) {
                        continue;
                    }
                    List<SongInfo> songs = NeteaseSearch.searchSongs(settings, searchKey);
                    for (SongInfo info : songs) {
                        if (!LyricsFetcher.matchesCandidate(settings, title, keyword, artistList, info, true)) {
                            continue;
                        }
                        // listed records that some result matched title and artist, even if every
                        // one then failed the duration check; below it chooses code 2 over 1.
                        listed = true;
                        long diff = durationMs > 0 ? Math.abs(info.duration - durationMs) : 0;
                        if (durationMs > 0 && diff > LyricsFetcher.getMatchTolerance(settings, keyword, artistList, info) + 1000L) {
                            continue;
                        }
                        info.distanceError = diff;
                        // The smallest gap wins and ties keep the earlier result; with an unknown
                        // duration every diff is 0, so the first match is taken.
                        if (bestMatch == null || diff < bestMatch.distanceError) {
                            bestMatch = info;
                        }
                    }
                    // Stop at the first query that produced a usable match
                    if (bestMatch != null) {
                        break;
                    }
                }
                if (bestMatch != null) {
                    bestMatch.describe();
                    String lyric = NeteaseSearch.fetchLyric(settings, bestMatch);
                    outcome = lyric != null
                            ? new OrientationController(0, lyric, bestMatch)
                            : new OrientationController(1, null, bestMatch);
                } else {
                    int errorCode = listed ? 2 : 1;
                    outcome = new OrientationController(errorCode, null, null);
                }
            } catch (LyricException e) {
                e.getMessage();
                outcome = new OrientationController(3, null, null);
            }
            break;
        }
        case "qq": {
            // The qq search returns a finished outcome, and its code is ranked like the others.
            outcome = LyricFetcher.matchSong(settings, title, artist, durationMs);
            break;
        }
        default: {
            try {
                // The result carries the candidate list in container, while activity and onSelect
                // supply the keyword and artist-list arguments for each tolerance; wechatDisabled
                // picks code 2 over 1 when the list is empty.
                PaymentChannelPanel info = LyricsFetcher.searchSong(settings, title, artist, durationMs);
                ArrayList<SongInfo> list = (ArrayList<SongInfo>) info.container;
                if (list.isEmpty()) {
                    int errorCode = info.wechatDisabled ? 2 : 1;
                    outcome = new OrientationController(errorCode, null, null);
                } else {
                    SongInfo firstInfo = list.get(0);
                    outcome = null;
                    // Only the first three candidates are tried by hash, and the first one that
                    // yields a lyric wins; if none does, code 1 keeps the first candidate's info
                    // for the label.
                    for (int i = 0; i < list.size() && i < 3; i++) {
                        SongInfo hashInfo = list.get(i);
                        hashInfo.describe();
                        long tolerance = LyricsFetcher.getMatchTolerance(settings, (String) info.activity,
                                (ArrayList<String>) info.onSelect, hashInfo);
                        String rawLyric = LyricsFetcher.searchByHash(settings, hashInfo, durationMs, true, tolerance, false);
                        if (rawLyric != null) {
                            outcome = new OrientationController(0, rawLyric, hashInfo);
                            break;
                        }
                    }
                    if (outcome == null) {
                        outcome = new OrientationController(1, null, firstInfo);
                    }
                }
            } catch (LyricException e) {
                e.getMessage();
                outcome = new OrientationController(3, null, null);
            }
            break;
        }
        }
            if (outcome.displayId == 0) {
                return owner.buildLyricEntry(key, outcome, "");
            }
            // Keep the most telling failure: code 2 over code 1 over any other code
            int rank = outcome.displayId == 2 ? 3 : outcome.displayId == 1 ? 2 : 1;
            int bestRank = best == null ? 0 : best.displayId == 2 ? 3 : best.displayId == 1 ? 2 : 1;
            if (best == null || rank > bestRank) {
                best = outcome;
            }
        }
        if (best == null) {
            best = new OrientationController(1, null, null);
        }
        if (best.displayId != 3) { // No negative cache for request/format errors
            owner.lyricFetcher.markMissing(key, best.displayId);
        }
        // A failed load returns no lyric, but the label still shows the best outcome's song when
        // one was identified.
        SongInfo bestOwned = (SongInfo) best.owned;
        return new LyricResult(best.displayId, null,
                bestOwned != null ? bestOwned.displayTitle() : null, false, null);
        }
        case 1: {
        // The fields are copied into final locals with the same names for the rest of this branch.
        final LyricController owner = this.owner;
        final LyricSearchConfig settings = this.settings;
        final String key = this.key;
        final String title = this.title;
        final String artist = this.artist;
        final String source = this.source;
        final long durationMs = this.durationMs;
        final LyricLines candidateParsed = (LyricLines) this.payload;
        // Word cache first
        String raw = null;
        synchronized (owner.lyricFetcher) {
            File file = new File((File) owner.lyricFetcher.state, key + ".words");
            // An empty .words file is not a hit, so raw stays null and the network path runs,
            // though the file was already touched.
            if (file.exists()) {
                try {
                    file.setLastModified(System.currentTimeMillis());
                    String content = LyricCache.readText(file);
                    if (!content.isEmpty()) {
                        raw = content;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        if (raw == null) {
            // Negative cache
            synchronized (owner.lyricFetcher) {
                File missFile = new File((File) owner.lyricFetcher.state, key + ".nowords");
                // A .nowords marker younger than 24 hours means the last fetch found nothing, so
                // no request is made.
                if (missFile.exists() && System.currentTimeMillis() - missFile.lastModified() < 24 * 3600_000L) {
                    return null;
                }
            }
            try {
                raw = DeviceHelper.fetchLyric(settings, title, artist, source, durationMs);
            } catch (LyricException e) {
                return null;
            }
            if (raw == null) {
                synchronized (owner.lyricFetcher) {
                    try {
                        // The cache directory is created if it is missing, and nothing is written
                        // if that fails. The empty .nowords file is the marker, and its age sets
                        // the 24-hour window.
                        if (!((File) owner.lyricFetcher.state).exists()
                                && !((File) owner.lyricFetcher.state).mkdirs()) {
                            return null;
                        }
                        LyricCache.writeText(new File((File) owner.lyricFetcher.state, key + ".nowords"), "");
                    } catch (Exception ignored) {
                    }
                }
                return null;
            }
            synchronized (owner.lyricFetcher) {
                try {
                    // On success, the words are stored, any stale .nowords marker is removed and
                    // old cache files are trimmed; a failure here is logged, but the fetched text
                    // is still used.
                    if (((File) owner.lyricFetcher.state).exists()
                            || ((File) owner.lyricFetcher.state).mkdirs()) {
                        LyricCache.writeText(new File((File) owner.lyricFetcher.state, key + ".words"), raw);
                        new File((File) owner.lyricFetcher.state, key + ".nowords").delete();
                        owner.lyricFetcher.trimOldFilesByTime();
                    }
                } catch (Exception e) {
                    RateLimitedLog.logError("LyricCache#3", e);
                }
            }
        }
        LyricLines word = LyricLines.parse(raw);
        // Alignment needs a non-empty candidate set and word lyrics that carry timing.
        if (candidateParsed == null || candidateParsed.isEmpty() || !word.hasTiming()) {
            return null;
        }
        // Match each candidate line to the closest timed word line (within 4 s) with the same normalized text
        final String[] cTexts = candidateParsed.texts;
        final String[] wTexts = word.texts;
        final int cn = cTexts.length;
        final int[] matchedWord = new int[cn];
        Arrays.fill(matchedWord, -1);
        int validCount = 0;
        for (int ci = 0; ci < cn; ci++) {
            String text = cTexts[ci];
            if (text == null) text = "";
            // Lines whose normalized text is shorter than two characters are neither matched nor
            // counted in validCount, so they do not raise the thresholds below.
            String normalized = LyricController.normalizeTitle(text);
            if (normalized.length() < 2) continue;
            validCount++;
            long bestDt = Long.MAX_VALUE;
            // This picks the word line closest in time, at most 4000 ms away, with the same
            // normalized text; equal distances keep the earlier index. E.g. a candidate at 12000
            // ms with equal text at 9000 and 13500 ms picks 13500 (1500 ms).
            for (int wi = 0; wi < wTexts.length; wi++) {
                if (!word.hasLine(wi)) continue;
                long dt = Math.abs(word.times[wi] - candidateParsed.times[ci]);
                if (dt <= 4000 && dt < bestDt && normalized.equals(LyricController.normalizeTitle(wTexts[wi]))) {
                    matchedWord[ci] = wi;
                    bestDt = dt;
                }
            }
        }
        // Global offset: median of the time differences between matched candidate and word lines
        ArrayList<Long> deltas = new ArrayList<>();
        for (int ci = 0; ci < cn; ci++) {
            int wi = matchedWord[ci];
            if (wi < 0) continue;
            deltas.add(candidateParsed.times[ci] - word.times[wi]);
        }
        // At least two matches are needed, and they must cover at least half of validCount; e.g. 4
        // matches out of 10 valid lines gives 8 < 10 and returns null.
        if (deltas.size() < 2 || deltas.size() * 2 < validCount) return null;
        Collections.sort(deltas);
        // Index size/2 takes the upper middle for an even count: deltas -300, 200, 250, 900 give
        // 250, which is within 400 ms and so becomes 0.
        long globalOffset = deltas.get(deltas.size() / 2);
        if (Math.abs(globalOffset) <= 400) {
            globalOffset = 0;
        }
        // Map the word timings of each matched line onto the candidate line's characters
        final long[][] mAbsWordTimes = new long[cn][];
        final long[][] mWordEnds = new long[cn][];
        final int[][] mCharIdx = new int[cn][];
        int merged = 0;
        for (int ci = 0; ci < cn; ci++) {
            int wi = matchedWord[ci];
            if (wi < 0) continue;
            String candidate = cTexts[ci];
            String wordsText = wTexts[wi];
            if (candidate == null || wordsText == null) continue;
            // For each character of wordsText, its index in candidate; -1 for whitespace and separators
            int[] wordToCandidate;
            {
                // Both strings are walked in step, skipping separators in each and comparing the
                // rest case-insensitively; a mismatch or running out of candidate text drops the
                // whole line. E.g. wordsText "Hi, you" against candidate "hi you" maps to 0, 1,
                // -1, -1, 3, 4, 5. Extra trailing candidate characters are allowed.
                int[] w2c = new int[wordsText.length()];
                int cpos = 0;
                for (int wpos = 0; wpos < wordsText.length(); wpos++) {
                    char ch = wordsText.charAt(wpos);
                    if (Character.isWhitespace(ch) || "-_·.,，。()（）[]【】'\"&".indexOf(ch) >= 0) {
                        w2c[wpos] = -1;
                    } else {
                        while (cpos < candidate.length()) {
                            char cc = candidate.charAt(cpos);
                            if (Character.isWhitespace(cc) || "-_·.,，。()（）[]【】'\"&".indexOf(cc) >= 0) {
                                cpos++;
                            } else {
                                break;
                            }
                        }
                        if (cpos < candidate.length()
                                && Character.toLowerCase(candidate.charAt(cpos)) == Character.toLowerCase(ch)) {
                            w2c[wpos] = cpos++;
                        } else {
                            w2c = null;
                            break;
                        }
                    }
                }
                wordToCandidate = w2c;
            }
            if (wordToCandidate == null) continue;
            java.util.ArrayList<long[]> list = new java.util.ArrayList<>();
            int[] wordCs = word.charIndices[wi];
            // Word k spans wordsText from charIndices[wi][k] to the next word's start, or to the
            // end of the text for the last word, and is anchored at the first non-separator
            // character in that span; charIndices must have at least as many entries as wordTimes
            // for the line.
            for (int k = 0; k < word.wordTimes[wi].length; k++) {
                int cs = wordCs[k];
                int ce = (k + 1 < wordCs.length) ? wordCs[k + 1] : wordToCandidate.length;
                int srcIdx = -1;
                for (int si = cs; si < ce; si++) {
                    if (wordToCandidate[si] >= 0) {
                        srcIdx = wordToCandidate[si];
                        break;
                    }
                }
                // A word made only of separators has no anchor and is dropped.
                if (srcIdx < 0) continue;
                // A word whose anchor is not past the previous kept one is dropped, so the stored
                // character indices strictly increase.
                if (!list.isEmpty() && list.get(list.size() - 1)[2] >= srcIdx) continue;
                list.add(new long[]{
                        word.wordTimes[wi][k] + globalOffset,
                        word.wordEnds[wi][k] < 0 ? -1 : word.wordEnds[wi][k] + globalOffset,
                        srcIdx});
            }
            if (!list.isEmpty()) {
                mAbsWordTimes[ci] = new long[list.size()];
                mWordEnds[ci] = new long[list.size()];
                mCharIdx[ci] = new int[list.size()];
                for (int k = 0; k < list.size(); k++) {
                    // Shifted times are clamped at zero. A negative end stays -1, which marks
                    // it as unknown.
                    mAbsWordTimes[ci][k] = Math.max(0, list.get(k)[0]);
                    // An end that the offset pushes below zero also becomes -1 rather than 0; e.g.
                    // an end of 200 with offset -500 gives -1, while a start of 100 becomes 0.
                    mWordEnds[ci][k] = list.get(k)[1] < 0 ? -1 : Math.max(0L, list.get(k)[1]);
                    mCharIdx[ci][k] = (int) list.get(k)[2];
                }
                // merged counts the lines that received at least one word timing.
                merged++;
            }
        }
        // These are the same thresholds as in the offset step, now applied to lines that actually
        // received word timings.
        if (merged < 2 || merged * 2 < validCount) return null;
        // Candidate line times and texts, with the word timings mapped onto them
        return new LyricLines(candidateParsed.times, candidateParsed.texts, mAbsWordTimes, mWordEnds, mCharIdx);
        }
        default:
            return null;
        }
    }
}
