/*
 * Models an automation rule: a system trigger with its parameter, an action with its own
 * parameter, a delay and up to six extra conditions. Static tables list trigger and action ids
 * from ActionCatalog with parallel label arrays, and validOrDefault pins loaded ids to those
 * tables. fromJson clamps and filters stored data, toJson writes it back, and copy makes a
 * duplicate whose condition list is independent.
 */
package app.desktop;

import java.util.ArrayList;
import java.util.List;

import app.action.ActionCatalog;
import app.action.ActionInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Rule {
    /**
     * Static initializers run in source order, so this is set before the static block below.
     * fromJson uses entry 0 as the fallback trigger.
     */
    public static final String[] triggerNames = ActionCatalog.toKeyArray(ActionCatalog.systemActions);
    public static final String[] triggerLabels;
    public static final String[] actionNames;
    public static final String[] actionLabels;

    public static Rule fromJson(JSONObject o) {
        Rule r = new Rule();
        // Missing or unknown ids fall back to the first table entry, so a loaded rule always names
        // a listed trigger and action.
        r.trigger = validOrDefault(o.optString("trigger", triggerNames[0]), triggerNames);
        r.action = validOrDefault(o.optString("action", actionNames[0]), actionNames);
        r.pkg = o.optString("pkg", "");
        r.param = o.optString("param", "");
        r.paramName = o.optString("paramName", "");
        r.actParam = o.optString("actParam", "");
        r.actParamName = o.optString("actParamName", "");
        // The delay is clamped to 0..120 seconds: 300 loads as 120, and -5 loads as 0.
        r.delaySec = Math.max(0, Math.min(120, o.optInt("delaySec", 0)));
        r.enabled = o.optBoolean("enabled", true);
        JSONArray conds = o.optJSONArray("conds");
        // Collects at most six conditions. Entries that are not objects, or whose id is not a
        // known condition, are skipped and do not count toward the six.
        if (conds != null) for (int i = 0; i < conds.length() && r.conds.size() < 6; i++) {
            NamedValue c = null;
            JSONObject co = conds.optJSONObject(i);
            if (co != null) {
                String cid = co.optString("id", "");
                if (ActionCatalog.findIn(cid, ActionCatalog.conditions) != null) {
                    c = new NamedValue(cid);
                    // The condition's JSON param goes into label and its paramName into value.
                    // toJson maps them back the same way.
                    c.label = co.optString("param", "");
                    c.value = co.optString("paramName", "");
                }
            }
            if (c != null) r.conds.add(c);
        }
        return r;
    }

    static {
        // Labels are built index-aligned with the id arrays, so translate can map between them.
        List<?> triggers = ActionCatalog.systemActions;
        String[] labels = new String[triggers.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = ((ActionInfo) triggers.get(i)).label;
        triggerLabels = labels;
        List<ActionInfo> actions = ActionCatalog.extraActions;
        actionNames = ActionCatalog.toKeyArray(actions);
        String[] actLabels = new String[actions.size()];
        for (int i = 0; i < actLabels.length; i++) actLabels[i] = ((ActionInfo) actions.get(i)).label;
        actionLabels = actLabels;
    }

    /**
     * Instance defaults read the static tables, which are filled during class initialization
     * before any Rule is built.
     */
    public String trigger = triggerNames[0];
    public String action = actionNames[0];
    public String pkg = "";
    public String param = "";
    public String paramName = "";
    public String actParam = "";
    public String actParamName = "";
    public int delaySec = 0;
    public boolean enabled = true;

    /**
     * Each entry holds a condition id in key, with its param in label and its paramName in value.
     */
    public final ArrayList<NamedValue> conds = new ArrayList<>();

    public final boolean isPageAction() { return ActionCatalog.getArgKind(action) == 3; }

    public final boolean isMediaAction() { return ActionCatalog.getArgKind(action) == 5; }

    /**
     * Conditions are copied entry by entry into new NamedValue objects. Editing the copy's
     * conditions therefore leaves this rule's untouched.
     */
    public final Rule copy() {
        Rule r = new Rule();
        r.trigger = trigger; r.action = action; r.pkg = pkg; r.param = param;
        r.paramName = paramName; r.actParam = actParam; r.actParamName = actParamName;
        r.delaySec = delaySec; r.enabled = enabled;
        for (NamedValue c : conds) {
            NamedValue copy = new NamedValue(c.key);
            copy.label = c.label;
            copy.value = c.value;
            r.conds.add(copy);
        }
        return r;
    }

    public final boolean isLaunchAction() {
        ActionInfo a = ActionCatalog.findAction(action);
        return a != null && a.kind == 1;
    }

    public final boolean hasLaunchTrigger() {
        // Both trigger predicates search systemActions: this one matches kind 3 and
        // isLaunchTrigger matches kind 1. An unknown trigger matches neither.
        ActionInfo t = ActionCatalog.findIn(trigger, ActionCatalog.systemActions);
        return t != null && t.kind == 3;
    }

    /** An app-launching action with a package names an app that the layout uses. */
    public final boolean hasApp() {
        return isLaunchAction() && !pkg.isEmpty();
    }

    public final boolean isAppOrShortcutAction() {
        ActionInfo a = ActionCatalog.findAction(action);
        return a != null && (a.kind == 1 || a.kind == 2);
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("trigger", trigger);
        o.put("action", action);
        // pkg is written even when empty. The other strings are left out while empty, and conds is
        // left out when it has no entries.
        o.put("pkg", pkg);
        if (!param.isEmpty()) o.put("param", param);
        if (!paramName.isEmpty()) o.put("paramName", paramName);
        if (!actParam.isEmpty()) o.put("actParam", actParam);
        if (!actParamName.isEmpty()) o.put("actParamName", actParamName);
        o.put("delaySec", delaySec);
        o.put("enabled", enabled);
        if (!conds.isEmpty()) {
            JSONArray ca = new JSONArray();
            for (NamedValue c : conds) {
                JSONObject co = new JSONObject();
                co.put("id", c.key);
                if (!c.label.isEmpty()) co.put("param", c.label);
                if (!c.value.isEmpty()) co.put("paramName", c.value);
                ca.put(co);
            }
            o.put("conds", ca);
        }
        return o;
    }

    public final boolean isLaunchTrigger() {
        ActionInfo t = ActionCatalog.findIn(trigger, ActionCatalog.systemActions);
        return t != null && t.kind == 1;
    }

    /**
     * Maps a value between parallel arrays, for example an id in triggerNames to the label at the
     * same index in triggerLabels. A value not found is returned unchanged. The to array must
     * reach the matching index.
     */
    public static String translate(String current, String[] from, String[] to) {
        for (int i = 0; i < from.length; i++) {
            if (from[i].equals(current)) return to[i];
        }
        return current;
    }

    /**
     * Returns id itself when the table contains it, otherwise the first entry. A null id matches
     * nothing, and an empty table makes table[0] throw.
     */
    public static String validOrDefault(String id, String[] table) {
        for (String k : table) if (k.equals(id)) return id;
        return table[0];
    }
}
