/*
 * Called by RecipeStore.notifyListeners with the store's current LayoutConfig.
 */
package app.desktop;

public interface RecipeListener {
    void onRecipeChanged(LayoutConfig recipe);
}
