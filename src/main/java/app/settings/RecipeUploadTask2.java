/*
 * Background task that sends a PUT to "/recipes/" plus recipeId, with a JSON body holding the name
 * and the pending recipe's JSON and the stored token for authorization, and returns whatever
 * ApiClient.request returns.
 */
package app.settings;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.ApiClient;
import app.net.BackgroundTask;

public final class RecipeUploadTask2 implements BackgroundTask {
    public final BackupPage owner;
    public final String name; // 食谱名
    public final long recipeId; // 云端食谱 id

    public RecipeUploadTask2(long recipeId, String name, BackupPage owner) {
        this.owner = owner;
        this.name = name;
        this.recipeId = recipeId;
    }

    @Override
    public final Object run() throws JSONException {
        SettingsRowBuilder self = owner;
        JSONObject body = new JSONObject();
        body.put("name", name);
        // The recipe is serialized when run executes, not when the task is built, so edits made in
        // between are included.
        body.put("data", self.pendingGroup.getRecipe().toJson());
        return ApiClient.request("PUT", "/recipes/" + recipeId, body, self.eventBus.readSecret("token"));
    }

}
