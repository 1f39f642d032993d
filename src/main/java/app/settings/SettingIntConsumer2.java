/*
 * Writes the index from a dock settings choice into one field of the pending recipe, with the mode
 * choosing the field. Modes 0 to 4 go through AppUtils.applyState. Mode 5, which sets the tint
 * from a table, and the default mode, which sets a custom color, instead apply, save, notify
 * listeners and refresh the page themselves. Modes backed by a table expect i to lie inside that
 * table.
 */
package app.settings;

import java.util.function.IntConsumer;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

public final class SettingIntConsumer2 implements IntConsumer {
    public final int mode;
    public final DockSettingsPage owner;

    public SettingIntConsumer2(DockSettingsPage owner, int mode) { this.mode = mode; this.owner = owner; }

    @Override public final void accept(int i) {
        switch (mode) {
            case 0: {
            RecipeStore store = owner.pendingGroup;
            store.getRecipe().backing = LayoutConfig.SHADOW_MODES[i];
            AppUtils.applyState(store, store.recipe);
            break;
        }
        case 1: {
            RecipeStore store = owner.pendingGroup;
            store.getRecipe().dim = i;
            AppUtils.applyState(store, store.recipe);
            break;
        }
        case 2: {
            RecipeStore store = owner.pendingGroup;
            // Only index 1 enables onStart.
            store.getRecipe().onStart = i == 1;
            AppUtils.applyState(store, store.recipe);
            break;
        }
        case 3: {
            DockSettingsPage host = owner;
            // Indices above 2 are ignored. Indices 0 to 2 pick a layout mode and clear the saved
            // anchors and both the landscape and portrait position maps.
            if (i > 2) break;
            RecipeStore store = host.pendingGroup;
            LayoutConfig r = store.getRecipe();
            r.layoutMode = LayoutConfig.LAYOUT_MODES[i];
            r.anchors.clear();
            r.positions.clear();
            r.positionsPortrait.clear();
            AppUtils.applyState(store, store.recipe);
            break;
        }
        case 4: {
            RecipeStore store = owner.pendingGroup;
            store.getRecipe().gardenLyricLines = LayoutConfig.SHADOW_PX[i];
            AppUtils.applyState(store, store.recipe);
            break;
        }
        case 5: {
            DockSettingsPage host = owner;
            RecipeStore store = host.pendingGroup;
            store.getRecipe().color = LayoutConfig.TINT_MODES[i];
            store.applyRecipe(store.recipe);
            store.save();
            store.notifyListeners();
            host.refreshActivity();
            break;
        }
        default: {
            DockSettingsPage host = owner;
            RecipeStore store = host.pendingGroup;
            // ORing with 0xFF000000 forces full alpha, so 0x336699 becomes 0xFF336699.
            store.getRecipe().customColor = i | 0xFF000000;
            store.applyRecipe(store.recipe);
            store.save();
            store.notifyListeners();
            host.refreshActivity();
            break;
        }
        }
    }
}
