/*
 * Describes what fills one layout slot: nothing, an app package, a single widget with its font
 * size, or a bar of up to four widgets with per-widget weights and font sizes. fromJson validates
 * stored JSON into one of these forms and returns an empty spec for anything it cannot use. Bar
 * edits never change this spec. They rebuild through ofBar, which reapplies the key, count and
 * weight limits, and then carry sizes over with copyFontsFrom.
 */
package app.desktop;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.widget.WidgetUtils;

public final class WidgetSpec {
    static final String TYPE_EMPTY = "empty";
    static final String TYPE_APP = "app";
    static final String TYPE_WIDGET = "widget";
    static final String TYPE_BAR = "bar";

    /**
     * Each predicate below also requires the type's own data. For example, type app with a null
     * pkg counts as empty.
     */
    public String type = TYPE_EMPTY;
    public String pkg;
    public String widget;
    /**
     * Font size for a single widget. It is relative when loaded from fontRel and absolute when
     * absoluteFont is set.
     */
    public int fontSize;
    /**
     * Bar keys in display order. weights holds the weight for the key at the same index.
     */
    public final java.util.ArrayList<String> widgets = new java.util.ArrayList<>();
    public final java.util.ArrayList<Float> weights = new java.util.ArrayList<>();
    /**
     * Per-widget font sizes for a bar, keyed by the normalized widget key.
     */
    public final TreeMap<String, Integer> fonts = new TreeMap<>();
    /**
     * Set when sizes came from the older absolute fields. Being transient, it is excluded from
     * Java serialization.
     */
    public transient boolean absoluteFont;

    public static WidgetSpec forPackage(String packageName) {
        WidgetSpec s = new WidgetSpec();
        s.type = TYPE_APP;
        s.pkg = packageName;
        return s;
    }

    /**
     * Keys are normalized and then filtered: unknown keys without a pip id, duplicates and
     * anything past four are skipped, and at most maxFontWidgets keys with a pip id are kept. A
     * weight is read from w at the key's input index, defaulting to 1, and clamped to 0.35..3. For
     * example, keys [a, b] with weights [5, 0.1] give [3, 0.35]. A skipped key's weight is dropped
     * with it.
     */
    public static WidgetSpec ofBar(List<String> keys, java.util.ArrayList<Float> w) {
        WidgetSpec s = new WidgetSpec();
        s.type = TYPE_BAR;
        int pips = 0;
        for (int i = 0; i < keys.size(); i++) {
            String k = WidgetUtils.normalizeKey(keys.get(i));
            if (!WidgetUtils.isKnownKey(k) && WidgetUtils.pipIdOf(k) == null) continue;
            if (s.widgets.contains(k) || s.widgets.size() >= 4) continue;
            if (WidgetUtils.pipIdOf(k) != null) {
                if (pips >= maxFontWidgets) continue;
                pips++;
            }
            s.widgets.add(k);
            float v = (w != null && i < w.size() && w.get(i) != null) ? w.get(i) : 1f;
            s.weights.add(Math.max(0.35f, Math.min(3f, v)));
        }
        return s;
    }

    /**
     * Caps how many keys with a pip id ofBar keeps in one bar. It is static and mutable, so a
     * change affects every bar built afterwards.
     */
    public static int maxFontWidgets = 2;

    public static WidgetSpec fromJson(JSONObject o) {
        if (o == null) return new WidgetSpec();
        String type = o.optString("type", TYPE_EMPTY);
        // An app spec needs a pkg field; without one the result is an empty spec.
        if (TYPE_APP.equals(type) && o.has("pkg")) return forPackage(o.optString("pkg"));
        // The raw widget string is checked before ofWidget normalizes it.
        if (TYPE_WIDGET.equals(type) && WidgetUtils.isKnownKey(o.optString("widget"))) {
            WidgetSpec s = ofWidget(o.optString("widget"));
            // fontRel takes priority and is clamped. Otherwise a positive font value is kept as an
            // absolute size.
            if (o.has("fontRel")) s.fontSize = DesktopLayouts.clampPercent(o.optInt("fontRel", 0));
            else if (o.optInt("font", 0) > 0) { s.fontSize = o.optInt("font", 0); s.absoluteFont = true; }
            return s;
        }
        if (TYPE_BAR.equals(type)) {
            JSONArray ws = o.optJSONArray("widgets");
            java.util.ArrayList<String> keys = new java.util.ArrayList<>();
            if (ws != null) for (int i = 0; i < ws.length(); i++) keys.add(ws.optString(i));
            JSONArray wt = o.optJSONArray("weights");
            java.util.ArrayList<Float> weights = null;
            if (wt != null) {
                weights = new java.util.ArrayList<>();
                // Non-numeric weight entries read as 1.
                for (int i = 0; i < wt.length(); i++) weights.add((float) wt.optDouble(i, 1));
            }
            WidgetSpec s = ofBar(keys, weights);
            // "fontsRel" holds clamped relative sizes; the older "fonts" map is stored as-is
            JSONObject fr = o.optJSONObject("fontsRel");
            boolean rel = fr != null; if (!rel) fr = o.optJSONObject("fonts");
            if (fr != null) for (Iterator<String> it = fr.keys(); it.hasNext(); ) {
                String k = it.next(); String nk = WidgetUtils.normalizeKey(k); int v = fr.optInt(k, 0);
                // Font keys are normalized and kept only when the bar holds that widget and the
                // size is positive. Relative sizes go through setFont, which clamps them and drops
                // any that clamp to 0.
                if (s.widgets.contains(nk) && v > 0) { if (!rel) s.fonts.put(nk, v); else s.setFont(nk, v); }
            }
            // absoluteFont is set only when the older map supplied at least one kept entry.
            s.absoluteFont = !rel && !s.fonts.isEmpty();
            // A bar whose widgets were all filtered out becomes an empty spec.
            return s.isBar() ? s : new WidgetSpec();
        }
        return new WidgetSpec();
    }

    public static WidgetSpec ofWidget(String key) {
        WidgetSpec s = new WidgetSpec();
        s.type = TYPE_WIDGET;
        s.widget = WidgetUtils.normalizeKey(key);
        return s;
    }

    public final boolean isPackage() {
        return TYPE_APP.equals(type) && pkg != null;
    }

    public final boolean isBar() {
        return TYPE_BAR.equals(type) && !widgets.isEmpty();
    }

    public final boolean isEmptySpec() {
        return !isPackage() && !isWidget() && !isBar();
    }

    public final boolean isWidget() {
        return TYPE_WIDGET.equals(type) && widget != null;
    }

    /** No background of its own (empty or a bar), so the wallpaper shows through the slot. */
    public final boolean isHidden() {
        return isEmptySpec() || isBar();
    }

    public final void copyFontsFrom(WidgetSpec old) {
        // Copies sizes only for widgets this bar still holds. It does nothing when old is null or
        // this spec is not a bar.
        if (old == null || !isBar()) return;
        for (Map.Entry<String, Integer> e : old.fonts.entrySet()) {
            if (widgets.contains(e.getKey())) fonts.put(e.getKey(), e.getValue());
        }
    }

    public final WidgetSpec replaceWidget(String from, String to) {
        // Returns null, leaving this bar as it is, when this is not a bar, when from is absent, or
        // when the normalized target already sits in another slot.
        if (!isBar()) return null;
        String nk = WidgetUtils.normalizeKey(to);
        int idx = widgets.indexOf(from);
        if (idx < 0 || (!nk.equals(from) && widgets.contains(nk))) return null;
        java.util.ArrayList<String> ws = new java.util.ArrayList<>(widgets);
        ws.set(idx, nk);
        // Rebuilding through ofBar validates the keys again, so an unknown target key is dropped
        // together with its weight.
        WidgetSpec s = ofBar(ws, new java.util.ArrayList<>(weights));
        s.copyFontsFrom(this);
        // copyFontsFrom skips from because it is no longer in the bar. The size set on from is
        // therefore applied again to the replacement key.
        int fs = fonts.get(from) == null ? 0 : fonts.get(from);
        if (fs > 0 && !nk.equals(from)) s.setFont(nk, fs);
        return s;
    }

    public final void setFont(String key, int v) {
        // A size that clamps to 0 removes the entry instead of being stored.
        v = DesktopLayouts.clampPercent(v);
        if (v == 0) fonts.remove(key); else fonts.put(key, v);
    }

    /**
     * An app yields its package, a bar yields the pip ids of those widgets that have one, and any
     * other spec yields an empty list.
     */
    public final ArrayList<String> resolvedNames() {
        ArrayList<String> names = new ArrayList<>();
        if (isPackage()) names.add(pkg);
        else if (isBar()) for (String k : widgets) { String id = WidgetUtils.pipIdOf(k); if (id != null) names.add(id); }
        return names;
    }

    public final WidgetSpec removeWidget(String key) {
        if (!isBar()) return this;
        // The key is converted with toPipKey before the lookup. If this is not a bar or the key is
        // not found, this same object is returned.
        int index = widgets.indexOf(WidgetUtils.toPipKey(key));
        if (index < 0) return this;
        java.util.ArrayList<String> nw = new java.util.ArrayList<>(widgets);
        java.util.ArrayList<Float> nwt = new java.util.ArrayList<>(weights);
        nw.remove(index);
        // The index check keeps the removal from throwing when weights has fewer entries than
        // widgets.
        if (index < nwt.size()) nwt.remove(index);
        // Removing the last widget yields a new empty spec rather than an empty bar.
        if (nw.isEmpty()) return new WidgetSpec();
        WidgetSpec s = ofBar(nw, nwt);
        s.copyFontsFrom(this);
        return s;
    }
}
