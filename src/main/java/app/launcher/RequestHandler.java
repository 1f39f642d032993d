package app.launcher;

import org.json.JSONObject;

import app.desktop.LayoutConfig;
import app.desktop.RecipeCallback;
import app.net.ApiClient;
import app.net.BackgroundTask;
import app.pet.PetImages;

/**
 * One value and a kind: kinds 1, 2 and 4 are account requests run off the main thread with value as
 * the token; the others are layout edits handed to a recipe store.
 */
public final class RequestHandler implements BackgroundTask, RecipeCallback {
    public final String value;
    public final int kind;

    public RequestHandler(String value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final Object run() throws Exception {
        // Every kind other than 1 and 2 fetches the pet state for value.
        switch (kind) {
            case 1:
                // Server side logout of the token that the settings page just dropped.
                return ApiClient.request("POST", "/auth/logout", new JSONObject(), value);
            case 2:
                // Saved recipes first, devices second, as AccountDataCallback reads them.
                return new JSONObject[]{ApiClient.getJson("/recipes", value), ApiClient.getJson("/devices", value)};
            default:
                return PetImages.fetchPetState(value);
        }
    }

    @Override
    public final void deliver(LayoutConfig layout) {
        // Only kinds 3 and 5 are matched; every other kind adds value to immerseHidden.
        switch (kind) {
            case 3: {
                // A deleted font file: whatever used it goes back to the default font.
                String key = "file:" + value;
                // Each setting is reset only when it names this exact file.
                if (key.equals(layout.uiFace)) layout.uiFace = "";
                if (key.equals(layout.digitFont)) layout.digitFont = "round";
                return;
            }
            case 5:
                layout.floatMapPkg = value;
                return;
            default:
                // Hides the immersive view's element with this key.
                layout.immerseHidden.add(value);
        }
    }
}
