/*
 * Stand-in for the lyric rules (GET /api/v1/lyric-rules) and for one online lyric source on lyric.example, in the
 * search-then-lyric reply format the code reads for that source. A real working replacement over a small catalogue
 * written for the project (stubs/data/lyrics.json: title, artist, duration, LRC): a search matches title and
 * artist, the lyric call answers the song's LRC.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public final class LyricService implements StubServer.Service {
    static final String HOST = "https://lyric.example";
    private final StubServer server;

    LyricService(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Response serve(StubServer.Request r) throws Exception {
        if ("/lyric-rules".equals(r.api()) && r.method.equals("GET")) {
            JSONObject search = new JSONObject().put("enabled", true)
                    .put("neteaseSearchUrl", HOST + "/search?kw={kw}").put("neteaseLyricUrl", HOST + "/lyric?id={id}")
                    .put("qqEnabled", false).put("kuwoEnabled", false).put("lunaEnabled", false);
            JSONArray rules = new JSONArray().put(new JSONObject().put("package", "com.netease.cloudmusic")
                    .put("label", "网易云音乐").put("modes", new JSONArray().put("player").put("local").put("online")));
            return StubServer.Response.ok(new JSONObject().put("version", 1).put("rules", rules).put("search", search));
        }
        if (!r.host.equals("lyric.example")) return null;
        JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(StubServer.data("lyrics.json").toPath()), StandardCharsets.UTF_8));
        if (r.path.equals("/search")) {
            String kw = plain(r.query.getOrDefault("kw", ""));
            JSONArray songs = new JSONArray();
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject s = catalogue.getJSONObject(i);
                String title = plain(s.getString("title"));
                // The query holds the title, and whatever else it holds is the artist's name.
                if (title.isEmpty() || !kw.contains(title) || !plain(s.getString("artist")).contains(kw.replace(title, ""))) continue;
                songs.put(new JSONObject().put("id", s.getLong("id")).put("name", s.getString("title"))
                        .put("duration", s.getLong("duration"))
                        .put("artists", new JSONArray().put(new JSONObject().put("name", s.getString("artist")))));
            }
            return StubServer.Response.ok(new JSONObject().put("result", new JSONObject().put("songs", songs)));
        }
        if (r.path.equals("/lyric")) {
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject s = catalogue.getJSONObject(i);
                if (String.valueOf(s.getLong("id")).equals(r.query.get("id")))
                    return StubServer.Response.ok(new JSONObject().put("lrc", new JSONObject().put("lyric", s.getString("lrc"))));
            }
            return StubServer.Response.ok(new JSONObject().put("nolyric", true));
        }
        return null;
    }

    /** Lower case without blanks and punctuation, for matching. */
    private static String plain(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[\\s\\p{P}\\p{S}]+", "");
    }
}
