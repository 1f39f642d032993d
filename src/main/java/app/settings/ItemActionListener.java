/*
 * Click listener for one row of the KeymapTaskPage task list, addressed by its position in the
 * recipe's tasks. Kind 0 flips the task's enabled flag, kind 1 opens the task editor, and any
 * other kind removes the task. Each edit changes the recipe in place and then calls
 * AppUtils.applyState with the store and its recipe.
 */
package app.settings;

import android.view.View;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

public final class ItemActionListener implements View.OnClickListener {
    public final int kind;
    public final KeymapTaskPage owner;
    public final int position;
    public ItemActionListener(KeymapTaskPage owner, int position, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.position = position;
    }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0:
                RecipeStore ms = owner.pendingGroup;
                LayoutConfig rc = ms.getRecipe();
                rc.tasks.get(position).enabled = !rc.tasks.get(position).enabled;
                AppUtils.applyState(ms, ms.recipe);
                return;
            case 1: owner.openTaskEditor(position);
                return;
            default:
                RecipeStore store = owner.pendingGroup;
                store.getRecipe().tasks.remove(position);
                AppUtils.applyState(store, store.recipe);
                return;
        }
    }
}
