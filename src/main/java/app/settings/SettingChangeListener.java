/*
 * Applies a value chosen on the dock settings page to one recipe field of page.pendingGroup,
 * picked by kind, then passes the store and its recipe to AppUtils.applyState. Every case calls
 * getRecipe() before reading store.recipe, and each case writes only one field.
 */
package app.settings;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

import java.util.function.IntConsumer;

public final class SettingChangeListener implements IntConsumer {

    /**
     * Chooses the field: 0 to 7 map to the cases below, and any other value, including 8, sets
     * dockTransparency.
     */
    public final int kind;
    public final DockSettingsPage page;

    public SettingChangeListener(DockSettingsPage page, int kind) {
        this.kind = kind;
        this.page = page;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int value) {
        switch (this.kind) {
            case 0:
                RecipeStore store0 = this.page.pendingGroup;
                store0.getRecipe().dockFrost = value == 1;
                AppUtils.applyState(store0, store0.recipe);
                return;
            case 1:
                RecipeStore store1 = this.page.pendingGroup;
                // This flag is inverted compared with the others: value 0 turns the clock on and
                // any other value turns it off.
                store1.getRecipe().dockClock = value == 0;
                AppUtils.applyState(store1, store1.recipe);
                return;
            case 2:
                RecipeStore store2 = this.page.pendingGroup;
                store2.getRecipe().dockNames = value == 1;
                AppUtils.applyState(store2, store2.recipe);
                return;
            case 3:
                RecipeStore store3 = this.page.pendingGroup;
                // Value 1 selects main, and any other value selects window.
                store3.getRecipe().dockMode = value == 1 ? "main" : "window";
                AppUtils.applyState(store3, store3.recipe);
                return;
            case 4:
                RecipeStore store4 = this.page.pendingGroup;
                store4.getRecipe().dockIcon = value;
                AppUtils.applyState(store4, store4.recipe);
                return;
            case 5:
                RecipeStore store5 = this.page.pendingGroup;
                // value is an index into LayoutConfig.SIZES_A, so it must lie within that array;
                // the same holds for SIZES_D in kind 7.
                store5.getRecipe().dockSize = LayoutConfig.SIZES_A[value];
                AppUtils.applyState(store5, store5.recipe);
                return;
            case 6:
                RecipeStore store6 = this.page.pendingGroup;
                store6.getRecipe().leafLock = value == 1;
                AppUtils.applyState(store6, store6.recipe);
                return;
            case 7:
                RecipeStore store7 = this.page.pendingGroup;
                store7.getRecipe().dockCount = LayoutConfig.SIZES_D[value];
                AppUtils.applyState(store7, store7.recipe);
                return;
            default:
                RecipeStore store = this.page.pendingGroup;
                // The raw value is stored as given, with no range check here.
                store.getRecipe().dockTransparency = value;
                AppUtils.applyState(store, store.recipe);
                return;
        }
    }
}
