/*
 * Runs one of several deferred actions, chosen by kind, against an owner and a payload whose types
 * depend on that kind. Kind 0 removes an app from the home layout, kind 1 reports a pet lookup
 * result to a listener, kind 2 deletes a pet's files and cached data, and any other kind finishes
 * a voice utterance. Layout edits go to the recipe taken from the store, which is then passed back
 * through AppUtils.applyState.
 */
package app.launcher;

import android.os.Handler;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.pet.AppFiles;
import app.pet.PetProfile;
import app.pet.PetRegistry;
import app.pet.ResultListener;
import app.pet.PetSprites;
import app.pet.WeatherState;
import app.settings.PetSettingsPanel;
import app.voice.VoiceController;
import cn.elrerex.launcher.SettingsActivity;

public final class DeferredTask implements Runnable {
    /**
     * Its meaning depends on kind: the full-list choice for kind 0, the first message case for
     * kind 1, the leaf swap for kind 2, and the weather timer restart for any other kind.
     */
    public final boolean flag;
    public final int kind;
    public final Object owner;
    public final Object payload;

    public DeferredTask(int kind, Object owner, Object payload, boolean flag) {
        this.kind = kind;
        this.owner = owner;
        this.flag = flag;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                RecipeStore store = ((HomeMenus) this.owner).activity.recipeStore;
                LayoutConfig recipe = store.getRecipe();
                boolean fromFullList = this.flag;
                String appKey = (String) this.payload;
                // True removes the key from the full app list. False keeps the list and passes -1
                // as the key's home slot.
                if (fromFullList) {
                    recipe.fullApps.remove(appKey);
                } else {
                    recipe.setHomeSlot(appKey, -1);
                }
                // Every layout edit in these tasks ends with this call on the store and its
                // recipe.
                AppUtils.applyState(store, store.recipe);
                return;
            case 1:
                // The flag takes priority. Otherwise a payload that PetRegistry still accepts as a
                // pet id gets the second message, and any other value gets the third.
                String message = this.flag ? "要先合体" : PetRegistry.isPetId((String) this.payload) ? "这一位已经删掉了，长按换一位" : "没有这一位萌伴";
                ((ResultListener) this.owner).onResult(message);
                return;
            case 2:
                // When flag is set, the leaf component in the pending recipe is replaced and
                // applied before the pet is removed.
                if (this.flag) {
                    RecipeStore store2 = ((PetSettingsPanel) this.owner).pendingGroup;
                    PetSettingsPanel.replaceComponent(store2.getRecipe(), "leaf");
                    AppUtils.applyState(store2, store2.recipe);
                }
                SettingsActivity activity = ((PetSettingsPanel) this.owner).activity;
                String petId = ((PetProfile) this.payload).id;
                // Files, sprites and the registry cache are cleared only for ids PetRegistry
                // recognises. Any other id leaves everything as it is.
                if (PetRegistry.isPetId(petId)) {
                    AppFiles.deleteDir(AppFiles.petDir(activity, petId));
                    PetSprites.evict(petId);
                    PetRegistry.petCache.remove(petId);
                    return;
                }
                return;
            default:
                VoiceController voiceController = (VoiceController) this.owner;
                // The speaker's pending text is cleared on every call, before anything else.
                voiceController.speaker.pendingText = null;
                // Both weather tasks are removed before they are posted again. Repeated calls
                // therefore leave one pending copy of each, and each fires 3000 ms after the
                // latest call.
                if (this.flag) {
                    WeatherState.redraw();
                    Handler handler = WeatherState.handler;
                    DispatchTask refreshTask = WeatherState.refreshTask;
                    handler.removeCallbacks(refreshTask);
                    DispatchTask expireTask = WeatherState.expireTask;
                    handler.removeCallbacks(expireTask);
                    handler.postDelayed(refreshTask, 3000L);
                    handler.postDelayed(expireTask, 3000L);
                }
                // Only the first element of the String[] payload is used. When homeActions is
                // null, no hide timer is reset.
                if (voiceController.homeActions != null) {
                    voiceController.homeActions.resetHideTimer(((String[]) this.payload)[0], 1500L);
                }
                // onSpeechDone runs for every call of this kind, whatever the flag.
                voiceController.onSpeechDone();
                return;
        }
    }
}
