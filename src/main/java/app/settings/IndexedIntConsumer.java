/*
 * Has two modes. Mode 0 forwards the received value, offset by a fixed index, to another int
 * consumer. Any other mode stores the value as the locked flag at that index in a dock settings
 * page's pending recipe and applies it.
 */
package app.settings;

import app.desktop.RecipeStore;
import app.launcher.AppUtils;

import java.util.function.IntConsumer;

public final class IndexedIntConsumer implements IntConsumer {
    public final Object target;
    public final int mode;
    public final int index;

    public IndexedIntConsumer(Object obj, int i, int i2) {
        this.mode = i2;
        this.target = obj;
        this.index = i;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        switch (this.mode) {
            case 0:
                ((IntConsumer) this.target).accept(this.index + i);
                return;
            default:
                RecipeStore recipeStore = ((DockSettingsPage) this.target).pendingGroup;
                // Only 1 counts as locked; any other value, including 0, unlocks. The index must
                // lie within the locked array.
                recipeStore.getRecipe().locked[this.index] = i == 1;
                AppUtils.applyState(recipeStore, recipeStore.recipe);
                return;
        }
    }
}
