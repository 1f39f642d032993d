/*
 * Writes one dock setting into the dock page's pending recipe, chosen by kind: bar transparency,
 * widget ink colour, cover spin flag, or media cover percentage.
 */
package app.settings;

import app.desktop.RecipeStore;
import app.launcher.AppUtils;

import java.util.function.IntConsumer;

public final class SettingConsumer implements IntConsumer {
    public final DockSettingsPage page;
    public final int kind;

    public SettingConsumer(DockSettingsPage dockSettingsPage, int i) {
        this.kind = i;
        this.page = dockSettingsPage;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        switch (this.kind) {
            case 0:
                RecipeStore recipeStore = this.page.pendingGroup;
                recipeStore.getRecipe().barTransparency = i;
                // Kinds 0, 2 and the default branch rely on the shared applyState helper. Kind 1
                // instead applies, saves, notifies listeners and refreshes the page itself.
                AppUtils.applyState(recipeStore, recipeStore.recipe);
                return;
            case 1:
                DockSettingsPage dockSettingsPage = this.page;
                RecipeStore recipeStore2 = dockSettingsPage.pendingGroup;
                // ORing with 0xFF000000 forces full opacity, so an RGB value of 0x336699 is stored
                // as 0xFF336699.
                recipeStore2.getRecipe().widgetInk = -16777216 | i;
                recipeStore2.applyRecipe(recipeStore2.recipe);
                recipeStore2.save();
                recipeStore2.notifyListeners();
                dockSettingsPage.refreshActivity();
                return;
            case 2:
                RecipeStore recipeStore3 = this.page.pendingGroup;
                // Only 1 turns spinning on; every other value turns it off.
                recipeStore3.getRecipe().coverSpin = i == 1;
                AppUtils.applyState(recipeStore3, recipeStore3.recipe);
                return;
            // Covers kind 3 and any other value outside 0 to 2.
            default:
                RecipeStore recipeStore4 = this.page.pendingGroup;
                recipeStore4.getRecipe().mediaCoverPct = i;
                AppUtils.applyState(recipeStore4, recipeStore4.recipe);
                return;
        }
    }
}
