/*
 * Background task that asks the API to share one recipe for a chosen number of days, posting a
 * JSON body with the days value to that recipe's share path.
 */
package app.settings;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.ApiClient;
import app.net.BackgroundTask;

public final class ShareRecipeTask implements BackgroundTask {
    public final int[] dayOptions;
    public final int dayIndex;
    public final long recipeId;
    public final String shareTarget;

    public ShareRecipeTask(int[] dayOptions, int dayIndex, long recipeId, String shareTarget) {
        this.dayOptions = dayOptions;
        this.dayIndex = dayIndex;
        this.recipeId = recipeId;
        this.shareTarget = shareTarget;
    }

    @Override
    public final Object run() throws JSONException {
        // dayIndex must be a valid index into dayOptions; otherwise the array access throws before
        // any request is sent.
        return ApiClient.request("POST", "/recipes/" + recipeId + "/share",
                new JSONObject().put("days", dayOptions[dayIndex]), shareTarget);
    }
}
