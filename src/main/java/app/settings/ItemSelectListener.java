/*
 * Applies a choice from a JSON list to the DalroVo page and refreshes it. Kind 0 picks a profile
 * and any other kind picks an output.
 */
package app.settings;

import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ItemSelectListener implements IntConsumer {
    public final DalroVoPage host;
    public final JSONArray items;
    public final int kind;

    public ItemSelectListener(DalroVoPage host, JSONArray items, int kind) {
        this.kind = kind;
        this.host = host;
        this.items = items;
    }

    @Override
    public final void accept(int index) {
        JSONObject obj;
        switch (kind) {
            case 0:
                DalroVoPage session = host;
                // index must be within items. Otherwise optJSONObject gives null and the next line
                // throws.
                obj = items.optJSONObject(index);
                session.selectedProfileId = obj.optString("id");
                // Choosing a profile drops any earlier output choice and marks the profile as not
                // auto-selected.
                session.autoSelected = false;
                session.outputId = null;
                session.refreshActivity();
                break;
            default:
                DalroVoPage session2 = host;
                obj = items.optJSONObject(index);
                session2.outputId = obj.optString("id");
                session2.refreshActivity();
                break;
        }
    }
}
