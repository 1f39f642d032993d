/*
 * Holds one player's rule: its package, display label, hint and ordered source modes, built from
 * JSON by fromJson.
 */
package app.action;

import org.json.JSONArray;
import org.json.JSONObject;

/** 内置歌词规则里的一个播放器：依次试的歌词来源和给人看的提示。 */
public final class SourceRule {
    public final String packageName, label, hint;
    public final String[] modes;

    public SourceRule(String packageName, String label, String[] modes, String hint) {
        this.packageName = packageName;
        this.label = label;
        this.modes = modes;
        this.hint = hint;
    }

    public static SourceRule fromJson(JSONObject o) {
        JSONArray m = o.optJSONArray("modes");
        // An absent modes array gives an empty array, and a missing label falls back to the
        // package name.
        String[] modes = new String[m == null ? 0 : m.length()];
        for (int i = 0; i < modes.length; i++) modes[i] = m.optString(i);
        String pkg = o.optString("package");
        return new SourceRule(pkg, o.optString("label", pkg), modes, o.optString("hint"));
    }
}
