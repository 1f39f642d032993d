package app.settings;

import app.desktop.RecipeStore;
import app.launcher.AppUtils;

import java.util.function.IntConsumer;

/**
 * The voice page's wake-word switch: waking needs the 野菜语音 app, so turning it on without the
 * app only says so; otherwise the choice is stored and the page redrawn (its note follows it).
 */
public final class BackupToggleListener implements IntConsumer {
    public final VoiceSettingsPage page;
    public final boolean voiceInstalled;
    public final int kind;

    public BackupToggleListener(VoiceSettingsPage page, boolean voiceInstalled, int kind) {
        this.page = page;
        this.voiceInstalled = voiceInstalled;
        this.kind = kind;
    }

    @Override
    public void accept(int index) {
        // Index 1 is on. Turning it on without the app only shows the note, and the redraw puts
        // the switch back to the stored value. Turning it off is always allowed.
        if (index == 1 && !voiceInstalled) {
            page.showMessage("语音唤醒要先装「野菜语音」");
            page.refreshActivity();
            return;
        }
        RecipeStore group = page.pendingGroup;
        // The recipe is fetched through getRecipe before applyState writes group.recipe.
        group.getRecipe().wakeWord = index == 1;
        AppUtils.applyState(group, group.recipe);
        page.refreshActivity();
    }
}
