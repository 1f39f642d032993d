/*
 * Mutable record of a pet's level, experience, selection, unlocked items and JSON payload, with a
 * status string that marks ongoing work.
 */
package app.pet;

import java.util.HashSet;

import org.json.JSONObject;

public final class PetState {
    public String status = "", message = "", label = "";
    public int level, exp, selectedIndex = -1;
    public final HashSet unlockedItems = new HashSet();
    public boolean hidden, dirty;
    public String petType = "pet";
    public char petKind = 'g';
    public JSONObject payload = new JSONObject();

    /**
     * True only for the statuses checking, drawing and finishing.
     */
    public final boolean isProcessing() {
        return "checking".equals(status) || "drawing".equals(status) || "finishing".equals(status);
    }
}
