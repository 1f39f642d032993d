/*
 * Dialog button handler that removes the destination at itemIndex from the store's recipe and then
 * hands the recipe to AppUtils.applyState.
 */
package app.widget;

import android.content.DialogInterface;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

public final class RemoveItemListener implements DialogInterface.OnClickListener {
    public final RecipeStore hostDialog;
    public final int itemIndex;

    public RemoveItemListener(RecipeStore recipeStore, int itemIndex) {
        this.hostDialog = recipeStore;
        this.itemIndex = itemIndex;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        RecipeStore recipeStore = this.hostDialog;
        LayoutConfig recipe = recipeStore.getRecipe();
        // An index at or past the end of the list removes nothing, yet applyState still runs.
        if (this.itemIndex < recipe.dests.size()) {
            recipe.dests.remove(this.itemIndex);
        }
        AppUtils.applyState(recipeStore, recipeStore.recipe);
    }
}
