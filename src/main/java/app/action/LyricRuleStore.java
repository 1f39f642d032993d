/*
 * Holds the lyric source rules for each player package and the online search settings. They are
 * loaded from files/lyric_rules.json at construction and replaced wholesale by load. load builds
 * new objects before swapping the volatile references, so readers of getRules, getRule,
 * getOnlineConfig or current see either the old list or the new one, never a partly filled list.
 */
package app.action;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


/** 歌词规则：各播放器的歌词来源和在线曲库设置，存在 files/lyric_rules.json，云端有新版时整份替换。 */
public final class LyricRuleStore {
    public final Context context;
    public int version;
    public volatile List<SourceRule> rules = new ArrayList<>();
    public volatile LyricSearchConfig config = new LyricSearchConfig(null);

    public LyricRuleStore(Context context) {
        this.context = context;
        File f = new File(context.getFilesDir(), "lyric_rules.json");
        // Without the file, or when reading or parsing fails, the store keeps its empty rule list
        // and an all-default config.
        if (f.exists()) {
            try {
                load(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                RateLimitedLog.logError("LyricRuleStore", e);
            }
        }
    }

    public synchronized void load(JSONObject j) {
        ArrayList<SourceRule> list = new ArrayList<>();
        JSONArray arr = j.optJSONArray("rules");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Entries that are not objects or that lack a package name are skipped.
            if (o != null && !o.optString("package").isEmpty()) list.add(SourceRule.fromJson(o));
        }
        rules = list;
        config = new LyricSearchConfig(j.optJSONObject("search"));
        version = j.optInt("version");
    }

    public List<SourceRule> getRules() {
        return rules;
    }

    public SourceRule getRule(String pkg) {
        for (SourceRule r : rules) if (r.packageName.equals(pkg)) return r;
        return null;
    }

    public LyricSearchConfig getOnlineConfig() {
        return config;
    }

    public LyricSearchConfig current() {
        return config;
    }
}
