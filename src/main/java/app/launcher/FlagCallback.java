/*
 * Writes a picked value as a quick app through setQuickApp(idx, action, value) and then passes
 * that same store and its recipe to AppUtils.applyState.
 */
package app.launcher;

import app.settings.DockSettingsPage;
import launcher.ui.PanelListener;

// Stores the chosen value as a quick app in the owner's recipe.
// kind 0: owner is HomeMenus; otherwise owner is DockSettingsPage.
public final class FlagCallback implements PanelListener {
    public final int kind;
    public final Object owner;
    /**
     * Passed unchanged, together with action, as the first argument of setQuickApp; neither is
     * read anywhere else.
     */
    public final boolean idx;
    public final int action;

    public FlagCallback(Object owner, boolean idx, int action, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.idx = idx;
        this.action = action;
    }

    @Override
    public final void onPick(String value) {
        switch (kind) {
            case 0 -> {
                HomeMenus self = (HomeMenus) owner;
                var s = self.activity.recipeStore;
                s.getRecipe().setQuickApp(idx, action, value);
                AppUtils.applyState(s, s.recipe);
            }

            // Every kind other than 0 takes this branch, so owner must then be a DockSettingsPage.
            default -> {
                DockSettingsPage self = (DockSettingsPage) owner;
                var s = self.pendingGroup;
                s.getRecipe().setQuickApp(idx, action, value);
                AppUtils.applyState(s, s.recipe);
            }
        }
    }

}
