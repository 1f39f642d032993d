/*
 * Receives the index picked in a dock settings option list, writes the matching value into the
 * pending recipe, and then pushes the recipe through AppUtils.applyState. The mode picks the
 * field. Most modes map the index through a LayoutConfig table, so i must lie within that table's
 * range.
 */
package app.settings;

import java.util.function.IntConsumer;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

public final class OptionConsumer implements IntConsumer {
    public final int mode;
    public final DockSettingsPage owner;

    public OptionConsumer(DockSettingsPage owner, int mode) { this.mode = mode; this.owner = owner; }

    @Override public final void accept(int i) {
        switch (mode) {
            case 0: {
            RecipeStore store = owner.pendingGroup;
            store.getRecipe().orientation = LayoutConfig.ORIENTATIONS[i];
            AppUtils.applyState(store, store.recipe);
            break;
        }
        case 1: {
            RecipeStore store = owner.pendingGroup;
            LayoutConfig r = store.getRecipe();
            // Index 0 turns on both, 1 only fullscreen, 2 only hidden navigation, and any other
            // index neither.
            r.fullscreen = i == 0 || i == 1;
            r.hideNav = i == 0 || i == 2;
            AppUtils.applyState(store, store.recipe);
            break;
        }
        case 2: {
            RecipeStore store = owner.pendingGroup;
            // Only index 0 shows the status bar.
            store.getRecipe().statusBar = i == 0;
            AppUtils.applyState(store, store.recipe);
            break;
        }
        case 3: {
            RecipeStore store = owner.pendingGroup;
            store.getRecipe().statusBarHeight = LayoutConfig.SIZES_C[i];
            AppUtils.applyState(store, store.recipe);
            break;
        }
        case 4: {
            RecipeStore store = owner.pendingGroup;
            store.getRecipe().statusClock = LayoutConfig.AUTO_ON_OFF[i];
            AppUtils.applyState(store, store.recipe);
            break;
        }
        default: {
            RecipeStore store = owner.pendingGroup;
            // Any mode outside 0 to 4 sets the gap.
            store.getRecipe().gap = LayoutConfig.SIZES_B[i];
            AppUtils.applyState(store, store.recipe);
            break;
        }
        }
    }
}
