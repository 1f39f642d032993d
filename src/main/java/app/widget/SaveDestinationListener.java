/*
 * Dialog button handler that writes a destination entry from a title field and an address field
 * into the store's recipe, then calls AppUtils.applyState. The entry is the trimmed title and
 * address joined by a tab. An empty title falls back to the address, or to a fixed default label
 * when both are empty.
 */
package app.widget;

import android.content.DialogInterface;
import android.widget.EditText;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

public final class SaveDestinationListener implements DialogInterface.OnClickListener {
    public final EditText addressField;
    public final RecipeStore dialogHost;
    public final int itemIndex;
    public final EditText titleField;

    public SaveDestinationListener(EditText titleField, EditText addressField, RecipeStore recipeStore, int itemIndex) {
        this.titleField = titleField;
        this.addressField = addressField;
        this.dialogHost = recipeStore;
        this.itemIndex = itemIndex;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        String title = this.titleField.getText().toString().trim();
        String address = this.addressField.getText().toString().trim();
        if (title.isEmpty()) {
            title = address.isEmpty() ? "目的地" : address;
        }
        String entry = title + "\t" + address;
        RecipeStore recipeStore = this.dialogHost;
        LayoutConfig recipe = recipeStore.getRecipe();
        int index = this.itemIndex;
        // A valid index replaces that entry. Any other index, such as -1, appends, but only while
        // fewer than 8 entries exist, so a full list drops the new entry. applyState runs in every
        // case.
        if (index >= 0 && index < recipe.dests.size()) {
            recipe.dests.set(index, entry);
        } else if (recipe.dests.size() < 8) {
            recipe.dests.add(entry);
        }
        AppUtils.applyState(recipeStore, recipeStore.recipe);
    }
}
