/*
 * Writes an option index chosen in a picker into a field of the current layout that mode selects,
 * then saves the layout through AppUtils.applyState.
 */
package app.launcher;

import app.desktop.RecipeStore;
import java.util.function.IntConsumer;

// 按 mode 把选中的档位写回当前布局并保存
public final class SettingConsumer implements IntConsumer {

    public final int mode;
    public final HomeMenus host;

    public SettingConsumer(HomeMenus host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void accept(int index) {
        // Mode 0 stores the index itself in destShow. Mode 1 sets destFill to true only when the
        // index is 1, and every other mode sets destCenter the same way, so any index other than 1
        // means false.
        switch (this.mode) {
            case 0: {
                RecipeStore store = this.host.activity.recipeStore;
                store.getRecipe().destShow = index;
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 1: {
                RecipeStore store = this.host.activity.recipeStore;
                store.getRecipe().destFill = index == 1;
                AppUtils.applyState(store, store.recipe);
                return;
            }
            default: {
                RecipeStore store = this.host.activity.recipeStore;
                store.getRecipe().destCenter = index == 1;
                AppUtils.applyState(store, store.recipe);
                return;
            }
        }
    }
}
