/*
 * Describes one input binding: a trigger (a key code, or a signature for the bc and log sources)
 * and the action it fires, with its package, target key and parameter. fromJson validates and
 * clamps a stored object. toJson writes it back and leaves out fields that hold their defaults.
 * The predicates classify the action by looking it up in ActionCatalog, so their results depend on
 * that catalog's kind and argument-kind codes.
 */
package app.desktop;

import app.action.ActionCatalog;
import app.action.ActionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyBinding {
    /**
     * Extra-action ids followed by key-action ids. fromJson falls back to entry 0 for an action id
     * that is not in this list.
     */
    public static final String[] actionNames;
    /**
     * Allowed values for src. fromJson replaces an unknown stored source with the first entry,
     * key.
     */
    public static final String[] sources = {"key", "media", "bc", "log"};

    static {
        String[] extra = ActionCatalog.toKeyArray(ActionCatalog.extraActions);
        String[] keys = ActionCatalog.toKeyArray(ActionCatalog.keyActions);
        String[] all = new String[extra.length + keys.length];
        System.arraycopy(extra, 0, all, 0, extra.length);
        System.arraycopy(keys, 0, all, extra.length, keys.length);
        actionNames = all;
    }

    public int keyCode;
    public String src = "key";
    public String sig = "";
    public String sigLabel = "";
    public String device = "";
    public String seen = "";
    public boolean longPress;
    public String action = "open_app";
    public String pkg = "";
    public int toKey;
    public String param = "";
    public String paramName = "";
    public boolean pass;
    public boolean enabled = true;

    public static KeyBinding fromJson(JSONObject o) {
        KeyBinding b = new KeyBinding();
        // Negative key codes clamp to 0, which hasTrigger treats as no trigger. toKey below is
        // clamped the same way.
        b.keyCode = Math.max(0, o.optInt("key", 0));
        b.src = Rule.validOrDefault(o.optString("src", "key"), sources);
        b.sig = o.optString("sig", "");
        b.sigLabel = o.optString("sigLabel", "");
        b.device = o.optString("device", "");
        b.seen = o.optString("seen", "");
        b.longPress = o.optBoolean("long", false);
        // A missing or unknown action becomes actionNames[0], so a loaded binding always holds a
        // listed action id.
        b.action = Rule.validOrDefault(o.optString("action", actionNames[0]), actionNames);
        b.pkg = o.optString("pkg", "");
        b.toKey = Math.max(0, o.optInt("toKey", 0));
        b.param = o.optString("param", "");
        b.paramName = o.optString("paramName", "");
        b.pass = o.optBoolean("pass", false);
        b.enabled = o.optBoolean("enabled", true);
        // The bc and log sources never keep long-press or pass-through. For example, src log with
        // long true loads with longPress false.
        if (b.isInternalSource()) { b.longPress = false; b.pass = false; }
        return b;
    }

    /**
     * Copies field by field. Every field is a primitive or a String, so the copy can be edited
     * without touching the original.
     */
    public final KeyBinding copy() {
        KeyBinding b = new KeyBinding();
        b.src = src; b.keyCode = keyCode; b.sig = sig; b.sigLabel = sigLabel; b.device = device; b.seen = seen; b.longPress = longPress;
        b.action = action; b.pkg = pkg; b.toKey = toKey; b.param = param;
        b.paramName = paramName; b.pass = pass; b.enabled = enabled;
        return b;
    }

    /** Internal sources are matched by signature, key sources by key code. */
    public final boolean hasTrigger() {
        // For example, src bc with an empty sig, or src key with keyCode 0, has no trigger.
        return isInternalSource() ? !sig.isEmpty() : keyCode > 0;
    }

    public final boolean isInternalSource() { return "bc".equals(src) || "log".equals(src); }

    public final boolean isLaunchAction() {
        // findAction yields null for an unknown action id, so each kind check here returns false
        // for it.
        ActionInfo a = ActionCatalog.findAction(action);
        return a != null && a.kind == 1;
    }

    /**
     * Unlike isLaunchAction, this tests the catalog's argument kind rather than the action kind.
     */
    public final boolean isPageAction() { return ActionCatalog.getArgKind(action) == 3; }

    public final boolean isSwitchAction() {
        ActionInfo a = ActionCatalog.findAction(action);
        return a != null && a.kind == 4;
    }

    public final boolean isMediaAction() { return ActionCatalog.getArgKind(action) == 5; }

    /** An app-launching action with a package names an app that the layout uses. */
    public final boolean hasApp() {
        return isLaunchAction() && !pkg.isEmpty();
    }

    public final boolean isAppOrShortcutAction() {
        ActionInfo a = ActionCatalog.findAction(action);
        return a != null && (a.kind == 1 || a.kind == 2);
    }

    /**
     * Always writes key, long, action and enabled. Each other field is left out while it holds its
     * default (src key, empty strings, toKey 0, pass false), and fromJson restores those defaults
     * when the field is absent.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("key", keyCode);
        if (!"key".equals(src)) o.put("src", src);
        if (!sig.isEmpty()) o.put("sig", sig);
        if (!sigLabel.isEmpty()) o.put("sigLabel", sigLabel);
        if (!device.isEmpty()) o.put("device", device);
        if (!seen.isEmpty()) o.put("seen", seen);
        o.put("long", longPress);
        o.put("action", action);
        if (!pkg.isEmpty()) o.put("pkg", pkg);
        if (toKey != 0) o.put("toKey", toKey);
        if (!param.isEmpty()) o.put("param", param);
        if (!paramName.isEmpty()) o.put("paramName", paramName);
        if (pass) o.put("pass", true);
        o.put("enabled", enabled);
        return o;
    }

}
