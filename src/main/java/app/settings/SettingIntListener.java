/*
 * IntConsumer that turns a selected option index on the lyrics settings page into a recipe field,
 * chosen by kind, then calls AppUtils.applyState with the store and its recipe.
 */
package app.settings;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

import java.util.function.IntConsumer;

public final class SettingIntListener implements IntConsumer {
    public final int kind;
    public final LyricsSettingsPage owner;
    public SettingIntListener(LyricsSettingsPage owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override public final void accept(int index) {
        switch (kind) {
            case 0:
                RecipeStore s1 = owner.pendingGroup;
                // The index selects an entry of LayoutConfig.SIZE_SPANS, so it must lie within
                // that array's bounds.
                s1.getRecipe().widgetLyricLines = LayoutConfig.SIZE_SPANS[index];
                AppUtils.applyState(s1, s1.recipe);
                return;
            case 1:
                RecipeStore ms = owner.pendingGroup;
                // Each step moves the offset 50 ms earlier: index 0 gives 0, and index 3 gives
                // -150 ms.
                ms.getRecipe().lyricOffsetMs = - index * 50;
                AppUtils.applyState(ms, ms.recipe);
                return;
            case 2:
                RecipeStore ms1 = owner.pendingGroup;
                // Index 0 turns online lyrics on and any other index turns them off; the
                // controller then refreshes everything to match.
                ms1.getRecipe().lyricOnline = index == 0;
                AppUtils.applyState(ms1, ms1.recipe);
                owner.lyricController.refreshAll();
                return;
            default:
                RecipeStore store = owner.pendingGroup;
                // Only index 1 centers the lyrics.
                store.getRecipe().lyricCenter = index == 1;
                AppUtils.applyState(store, store.recipe);
                return;
        }
    }
}
