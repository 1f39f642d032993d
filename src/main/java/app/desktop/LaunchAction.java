/*
 * Describes a launch target as an action key plus optional package, parameter and parameter name,
 * read from and written to JSON. fromJson starts from the fallback action and passes the stored
 * action through Rule.validOrDefault with the given catalog.
 */
package app.desktop;

import app.action.ActionCatalog;

import org.json.JSONException;
import org.json.JSONObject;

public final class LaunchAction {
    public static final String[] ACTION_KINDS = ActionCatalog.toKeyArray(ActionCatalog.actions);
    public static final String[] ACTION_TARGETS = ActionCatalog.toKeyArray(ActionCatalog.gardenChoices);
    public static final String[] ACTION_PARAMS = ActionCatalog.toKeyArray(ActionCatalog.homeChoices);

    public LaunchAction(String action) {
        this.action = action;
    }

    public static LaunchAction fromJson(JSONObject json, String fallback, String[] catalog) {
        LaunchAction r = new LaunchAction(fallback);
        // A null object yields the fallback action with every string field empty.
        if (json == null) return r;
        r.action = Rule.validOrDefault(json.optString("action", fallback), catalog);
        r.pkg = json.optString("pkg", "");
        r.param = json.optString("param", "");
        r.paramName = json.optString("paramName", "");

        return r;
    }

    /**
     * Empty strings are left out, and fromJson reads a missing key back as an empty string.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("action", action);
        if (!pkg.isEmpty()) o.put("pkg", pkg);
        if (!param.isEmpty()) o.put("param", param);
        if (!paramName.isEmpty()) o.put("paramName", paramName);
        return o;
    }

    public String action;
    public String pkg = "";
    public String param = "";
    public String paramName = "";

    /**
     * Both checks compare ActionCatalog.getArgKind for the current action against a fixed kind
     * number.
     */
    public boolean isPackageLaunch() {
        return ActionCatalog.getArgKind(action) == 3;
    }

    public boolean isIntentLaunch() {
        return ActionCatalog.getArgKind(action) == 5;
    }

}
