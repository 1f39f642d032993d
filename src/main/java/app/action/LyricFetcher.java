/*
 * Looks up songs through configured search, detail and lyric JSON endpoints, all requested with
 * the same Referer header. matchSong builds up to three search keywords from the title and first
 * artist, collects filtered candidates from the first keyword that yields any, fetches details for
 * at most four of them, and keeps the one whose duration is closest to the media duration before
 * downloading its lyric. searchSongs gathers up to eight candidates the same way and returns all
 * their details sorted instead of choosing one. fetchLyric decodes HTML entities and drops a
 * leading byte-order mark, then accepts the text only if it parses into lyric lines.
 */
package app.action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.launcher.AppUtils;
import app.launcher.SortComparator;

/** 在线歌词抓取：从 QQ 音乐接口搜歌并拉歌词。 */
public abstract class LyricFetcher {

    public static final Map REFERER_HEADERS = Collections.singletonMap("Referer", "https://y.qq.com/portal/player.html");
    /**
     * Group 2 captures a decimal numeric reference of up to six digits; group 1 holds the entity
     * body, whether named or numeric.
     */
    public static final Pattern ENTITY_PATTERN = Pattern.compile("&(#(\\d{1,6})|amp|lt|gt|quot|apos|nbsp);");

    /**
     * Substitutes a bare id for {id} in the detail URL. Returns null when the data array is
     * missing or empty, or when the song has no name or title. The interval field is in seconds,
     * so an interval of 215 gives a duration of 215000 ms.
     */
    public static SongInfo fetchSongInfo(LyricSearchConfig config, String songId) throws IOException {
        JSONObject json = LauncherUtils.fetchJson(config.qqSongUrl.replace("{id}", songId), REFERER_HEADERS);
        JSONArray data = json.optJSONArray("data");
        JSONObject song = data != null && data.length() != 0 ? data.optJSONObject(0) : null;
        if (song == null) {
            return null;
        }

        // name is preferred, and title is used only when name is absent.
        String title = song.optString("name", song.optString("title")).trim();
        if (title.isEmpty()) {
            return null;
        }

        JSONArray singers = song.optJSONArray("singer");
        StringBuilder artistBuilder = new StringBuilder();
        if (singers != null) {
            for (int i = 0; i < singers.length(); i++) {
                JSONObject singerInfo = singers.optJSONObject(i);
                // Blank singer names are skipped, and the rest are joined with an ideographic
                // comma.
                String name = singerInfo == null ? "" : singerInfo.optString("name").trim();
                if (!name.isEmpty()) {
                    if (artistBuilder.length() > 0) {
                        artistBuilder.append("、");
                    }
                    artistBuilder.append(name);
                }
            }
        }

        String artist = artistBuilder.toString();
        // The id is given back the qq: prefix so it has the same form as search candidate ids.
        String sourceId = AppUtils.concat("qq:", songId);
        long duration = song.optLong("interval") * 1000L;
        return new SongInfo(duration, title, artist, sourceId);
    }

    // 用标题 + 歌手 + 目标时长尽量拿到最接近的歌词。
    public static OrientationController matchSong(LyricSearchConfig config, String mediaTitle, String artistName, long mediaDuration) {
        // Result codes as built here: 0 means a lyric was found, 1 means no candidate or no usable
        // lyric, 2 means no candidate was within the duration tolerance, and 3 means an
        // IOException.
        try {
            String cleanTitle = LyricsFetcher.stripVersionTags(mediaTitle);
            ArrayList artists = LyricsFetcher.splitArtists(artistName);
            String primaryArtist = artists.isEmpty() ? "" : (String) artists.get(0);

            LinkedHashSet<String> keywords = new LinkedHashSet<>();
            // Keyword order matters: the raw title with the artist first, then the cleaned title
            // with the artist, then the cleaned title alone. The last is added only when there is
            // an artist, because without one it would equal the second. The set drops duplicates,
            // for example when cleaning leaves the title unchanged.
            keywords.add((mediaTitle + " " + primaryArtist).trim());
            keywords.add((cleanTitle + " " + primaryArtist).trim());
            if (!primaryArtist.isEmpty()) {
                keywords.add(cleanTitle);
            }

            // Keyed by id, so search order is kept and an id seen under an earlier keyword is not
            // added twice.
            LinkedHashMap candidates = new LinkedHashMap<>();
            for (String keyword : keywords) {
                if (keyword.isEmpty()) {
                    continue;
                }
                for (SongInfo candidate : (ArrayList<SongInfo>) searchCandidates(config, keyword)) {
                    if (!candidates.containsKey(candidate.id) && LyricsFetcher.matchesCandidate(config, mediaTitle, cleanTitle, artists, candidate, true)) {
                        candidates.put(candidate.id, candidate);
                    }
                }
                // Stops at the first keyword that produced at least one accepted candidate; later
                // keywords are tried only when the earlier ones found nothing.
                if (!candidates.isEmpty()) {
                    break;
                }
            }

            if (candidates.isEmpty()) {
                return new OrientationController(1, null, null);
            }

            SongInfo bestSong = null;
            int detailsChecked = 0;
            Iterator candidateIterator = candidates.values().iterator();
            while (candidateIterator.hasNext()) {
                SongInfo candidate = (SongInfo) candidateIterator.next();
                // The counter is read before it is incremented, so only the first four candidates
                // get a detail request and the fifth pass breaks.
                int currentChecked = detailsChecked;
                detailsChecked++;
                if (currentChecked >= 4) {
                    break;
                }

                SongInfo songInfo = fetchSongInfo(config, getSourceId(candidate));
                if (songInfo == null) {
                    continue;
                }

                // When the media duration is unknown (0 or less), diff is 0, so the first
                // candidate with details wins and the loop ends at once, since 0 is within 1000.
                long diff = mediaDuration > 0L ? Math.abs(songInfo.duration - mediaDuration) : 0L;
                // Rejects a song that is off by more than the tolerance plus one second. For
                // example, media of 200000 ms and a song of 203500 ms give a diff of 3500, which
                // is rejected when the tolerance is below 2500.
                if (mediaDuration > 0L && diff > LyricsFetcher.getMatchTolerance(config, cleanTitle, artists, songInfo) + 1000L) {
                    continue;
                }

                songInfo.distanceError = diff;
                if (bestSong == null || diff < bestSong.distanceError) {
                    bestSong = songInfo;
                }
                // A match within one second ends the search early and saves further detail
                // requests.
                if (diff <= 1000L) {
                    break;
                }
            }

            if (bestSong == null) {
                return new OrientationController(2, null, null);
            }

            bestSong.describe();
            String lyric = fetchLyric(config, getSourceId(bestSong));
            // A chosen song without a usable lyric still comes back with code 1, but it carries
            // the song.
            return lyric != null ? new OrientationController(0, lyric, bestSong) : new OrientationController(1, null, bestSong);
        } catch (IOException e) {
            e.toString();
            // Any IOException from the network or parsing becomes code 3 with no song.
            return new OrientationController(3, null, null);
        }
    }

    public static String getSourceId(SongInfo song) {
        // Removes the qq: prefix so the id can be put into URLs; ids without the prefix pass
        // through unchanged.
        return song.id.startsWith("qq:") ? song.id.substring(3) : song.id;
    }

    public static String fetchLyric(LyricSearchConfig config, String songId) throws IOException {
        // A missing lyric field yields an empty string, which the blank check below rejects.
        String lyric = LauncherUtils.fetchJson(config.qqLyricUrl.replace("{id}", songId), REFERER_HEADERS).optString("lyric", "");

        // Entity decoding runs only when the text contains an ampersand.
        if (lyric != null && lyric.indexOf('&') >= 0) {
            Matcher matcher = ENTITY_PATTERN.matcher(lyric);
            StringBuffer buffer = new StringBuffer();
            while (matcher.find()) {
                String replacement;
                String entity = matcher.group(2);
                if (entity != null) {
                    int codePoint = Integer.parseInt(entity);
                    // A numeric reference is kept only in the code point range 1 to 1114111; for
                    // example &#39; becomes an apostrophe and &#0; becomes empty.
                    replacement = codePoint > 0 && codePoint <= 1114111 ? new String(Character.toChars(codePoint)) : "";
                } else {
                    String named = matcher.group(1);
                    replacement = switch (named) {
                        case "lt":   yield "<";
                        case "gt":   yield ">";
                        case "amp":  yield "&";
                        case "quot": yield "\"";
                        case "apos": yield "'";
                        // Only nbsp can reach this branch, so it becomes a plain space.
                        default:     yield " ";
                    };
                }
                // quoteReplacement keeps a $ or backslash in the decoded text from being read as a
                // group reference.
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(buffer);
            lyric = buffer.toString();
        }

        if (lyric.trim().isEmpty()) {
            return null;
        }
        // A leading byte-order mark is removed so that it does not stay in front of the first
        // line.
        if (lyric.startsWith("\uFEFF")) {
            lyric = lyric.substring(1);
        }
        // Text that yields no parsed lyric lines counts as no lyric.
        return LyricLines.parse(lyric).isEmpty() ? null : lyric;
    }

    /**
     * Substitutes the URL-encoded keyword for {kw} and reads data.song.itemlist; if any level is
     * missing, the result is an empty list. Items with no id, or with id 0, are skipped.
     * Candidates carry duration 0 and a qq:-prefixed id until their details are fetched.
     */
    public static ArrayList searchCandidates(LyricSearchConfig config, String keyword) throws IOException {
        JSONObject data = LauncherUtils.fetchJson(config.qqSearchUrl.replace("{kw}", LauncherUtils.urlEncode(keyword)), REFERER_HEADERS).optJSONObject("data");
        JSONObject song = data != null ? data.optJSONObject("song") : null;
        JSONArray list = song != null ? song.optJSONArray("itemlist") : null;

        ArrayList candidates = new ArrayList<>();
        if (list == null) {
            return candidates;
        }

        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }

            String songId = item.optString("id").trim();
            if (songId.isEmpty() || "0".equals(songId)) {
                continue;
            }

            candidates.add(new SongInfo(0L, item.optString("name").trim(), item.optString("singer").trim(), "qq:" + songId));
        }
        return candidates;
    }

    public static ArrayList searchSongs(LyricSearchConfig config, String title, String artistName, long mediaDuration) throws LyricException {
        // Differs from matchSong in three ways: the cleaned title alone is always a keyword, the
        // matcher gets false as its last argument, and keywords keep adding candidates until at
        // least eight are collected.
        try {
            String cleanTitle = LyricsFetcher.stripVersionTags(title);
            ArrayList artists = LyricsFetcher.splitArtists(artistName);
            String primaryArtist = artists.isEmpty() ? "" : (String) artists.get(0);

            LinkedHashSet<String> keywords = new LinkedHashSet<>();
            keywords.add((title + " " + primaryArtist).trim());
            keywords.add((cleanTitle + " " + primaryArtist).trim());
            keywords.add(cleanTitle);

            LinkedHashMap candidates = new LinkedHashMap<>();
            for (String keyword : keywords) {
                if (keyword.isEmpty()) {
                    continue;
                }
                for (SongInfo candidate : (ArrayList<SongInfo>) searchCandidates(config, keyword)) {
                    if (!candidates.containsKey(candidate.id) && LyricsFetcher.matchesCandidate(config, title, cleanTitle, artists, candidate, false)) {
                        candidates.put(candidate.id, candidate);
                    }
                }
                if (candidates.size() >= 8) {
                    break;
                }
            }

            ArrayList results = new ArrayList<>();
            int index = 0;
            Iterator iterator = candidates.values().iterator();
            while (iterator.hasNext()) {
                SongInfo candidate = (SongInfo) iterator.next();
                int currentIndex = index;
                index++;
                // Details are fetched for at most eight candidates, even if the keyword loop
                // collected more.
                if (currentIndex >= 8) {
                    break;
                }
                SongInfo songInfo = fetchSongInfo(config, getSourceId(candidate));
                if (songInfo != null) {
                    // With no media duration, distanceError is -1 rather than 0.
                    songInfo.distanceError = mediaDuration > 0L ? Math.abs(songInfo.duration - mediaDuration) : -1L;
                    results.add(songInfo);
                }
            }

            results.sort(new SortComparator(16));
            return results;
        } catch (IOException e) {
            // IO failures are thrown as a LyricException holding the exception text, instead of
            // being returned as a result code as in matchSong.
            throw new LyricException(e.toString());
        }
    }
}
