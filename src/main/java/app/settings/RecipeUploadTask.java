/*
 * Uploads the page's current recipe under a name and passes the server's reply to the page's
 * restore confirmation. run builds a body from the name and the recipe JSON and POSTs it to
 * "/recipes" with the stored token. accept expects a JSON object and forwards its "data" member.
 */
package app.settings;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.ApiClient;
import app.net.BackgroundTask;
import app.net.ResultCallback;

public final class RecipeUploadTask implements ResultCallback, BackgroundTask {
    public final BackupPage page;
    public final String name;

    public RecipeUploadTask(BackupPage backupPage, String str) {
        this.page = backupPage;
        this.name = str;
    }

    @Override // app.net.ResultCallback
    public final void accept(Object obj) {
        // optJSONObject gives null when "data" is missing or is not an object, and that null is
        // passed on unchanged.
        JSONObject jSONObject = ((JSONObject) obj).optJSONObject("data");
        BackupPage backupPage = this.page;
        backupPage.showRestoreConfirm(this.name, null, jSONObject);
    }

    @Override // app.net.BackgroundTask
    public final Object run() throws JSONException {
        BackupPage backupPage = this.page;
        JSONObject jSONObject = new JSONObject();
        String str = this.name;
        // An empty name is replaced by a fixed default title; a null name would throw here.
        jSONObject.put("name", !str.isEmpty() ? str : "我的桌面");
        jSONObject.put("data", backupPage.pendingGroup.getRecipe().toJson());
        return ApiClient.request("POST", "/recipes", jSONObject, backupPage.eventBus.readSecret("token"));
    }
}
