/*
 * Callback through which RecipeStore.load hands over the current LayoutConfig.
 */
package app.desktop;

public interface RecipeCallback {
    void deliver(LayoutConfig recipe);
}
