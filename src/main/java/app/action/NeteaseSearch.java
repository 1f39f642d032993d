/*
 * Looks up songs and lyrics through JSON endpoints whose URL templates come from
 * LyricSearchConfig, sending a fixed Referer header. searchMatches runs up to three keyword
 * queries through searchSongs and keeps candidates that LyricsFetcher.matchesCandidate accepts. It
 * removes duplicate ids and returns at most ten, sorted. fetchLyric takes a candidate's "netease:"
 * id and returns lyric text only when it parses to at least two lines. Network failures surface as
 * LyricException.
 */
package app.action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import app.launcher.SortComparator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NeteaseSearch {
    public static final Map REFERER_HEADER = Collections.singletonMap("Referer", "https://music.163.com/");

    public static JSONObject fetchJson(String url) throws LyricException {
        try {
            return LauncherUtils.fetchJson(url, REFERER_HEADER);
        } catch (IOException error) {
            // Converting the IOException gives callers a single checked type to handle.
            throw new LyricException(error.toString());
        }
    }

    public static String fetchLyric(LyricSearchConfig config, SongInfo song) throws LyricException {
        // Strips the 8-character prefix that parseSong adds, so "netease:123" becomes "123" for
        // the {id} placeholder.
        String id = song.id.startsWith("netease:")
                ? song.id.substring(8)
                : song.id;
        JSONObject payload = fetchJson(config.neteaseLyricUrl.replace("{id}", id));
        // Either flag means the song has no lyric; that is returned as null, like the empty case
        // below.
        if (payload.optBoolean("nolyric") || payload.optBoolean("uncollected")) return null;
        JSONObject lyricObject = payload.optJSONObject("lrc");
        String lyric = lyricObject == null ? "" : lyricObject.optString("lyric", "");
        if (lyric.isEmpty()) return null;
        // Drops a leading byte order mark before parsing and returning.
        if (lyric.startsWith("\ufeff")) lyric = lyric.substring(1);
        // Text that parses to fewer than two lines is treated as having no lyric.
        return LyricLines.parse(lyric).texts.length >= 2 ? lyric : null;
    }

    public static ArrayList searchSongs(LyricSearchConfig config, String keyword) throws LyricException {
        JSONObject payload = fetchJson(config.neteaseSearchUrl.replace("{kw}", LauncherUtils.urlEncode(keyword)));
        JSONObject result = payload.optJSONObject("result");
        JSONArray songs = result == null ? null : result.optJSONArray("songs");
        ArrayList out = new ArrayList();
        // A response without result.songs yields an empty list, not an error.
        if (songs == null) return out;
        for (int i = 0; i < songs.length(); i++) {
            SongInfo song = parseSong(songs.optJSONObject(i));
            if (song != null) out.add(song);
        }
        return out;
    }

    public static SongInfo parseSong(JSONObject value) {
        if (value == null) return null;
        long id = value.optLong("id");
        // Entries without a positive id are skipped, since the id becomes the key that
        // searchMatches uses to remove duplicates.
        if (id <= 0L) return null;
        JSONArray artists = value.optJSONArray("artists");
        StringBuilder artistText = new StringBuilder();
        if (artists != null) {
            for (int i = 0; i < artists.length(); i++) {
                JSONObject artist = artists.optJSONObject(i);
                String name = artist == null ? "" : artist.optString("name").trim();
                if (!name.isEmpty()) {
                    // Artist names are joined with the Chinese enumeration comma, and blank names
                    // are skipped.
                    if (artistText.length() > 0) artistText.append("、");
                    artistText.append(name);
                }
            }
        }
        return new SongInfo(
                value.optLong("duration"),
                value.optString("name").trim(),
                artistText.toString(),
                "netease:" + id);
    }

    public static ArrayList searchMatches(LyricSearchConfig config, String title, String artist, long targetDuration) throws LyricException {
        String cleanTitle = LyricsFetcher.stripVersionTags(title);
        ArrayList artists = LyricsFetcher.splitArtists(artist);
        String firstArtist = artists.isEmpty() ? "" : (String) artists.get(0);
        // LinkedHashSet keeps the query order and drops repeats. For a title with no version tags
        // and no artist, all three keywords collapse to one query.
        Set<String> keywords = new LinkedHashSet<>();
        keywords.add((title + " " + firstArtist).trim());
        keywords.add((cleanTitle + " " + firstArtist).trim());
        keywords.add(cleanTitle);
        LinkedHashMap unique = new LinkedHashMap();
        for (String keyword : keywords) {
            if (keyword.isEmpty()) continue;
            for (SongInfo song : (ArrayList<SongInfo>) searchSongs(config, keyword)) {
                // The first query that returns an id wins. A later duplicate is ignored even if it
                // would also match.
                if (unique.containsKey(song.id)) continue;
                if (LyricsFetcher.matchesCandidate(config, title, cleanTitle, artists, song, false)) {
                    // The error is the absolute duration gap in ms: 215000 against 213500 gives
                    // 1500. It is -1 when the target duration is unknown.
                    song.distanceError = targetDuration > 0L ? Math.abs(song.duration - targetDuration) : -1L;
                    unique.put(song.id, song);
                }
            }
        }
        ArrayList out = new ArrayList(unique.values());
        out.sort(new SortComparator(15));
        // Truncation happens after sorting, so the ten kept are the best by that order.
        if (out.size() > 10) out = new ArrayList(out.subList(0, 10));
        return out;
    }
}
