package app.launcher;

import app.desktop.RecipeStore;
import launcher.ui.PanelListener;

/** The music app picker: the picked app becomes the recipe's music app, then {@code after} runs. */
public final class ResultCallback implements PanelListener {
    public final HomeMenus menus;
    public final Runnable after;

    public ResultCallback(HomeMenus menus, Runnable after) {
        this.menus = menus;
        this.after = after;
    }

    @Override
    public final void onPick(String pkg) {
        // A null after is allowed; the pick then only updates and applies the recipe.
        RecipeStore store = menus.activity.recipeStore;
        store.getRecipe().musicApp = pkg;
        AppUtils.applyState(store, store.recipe);
        if (after != null) after.run();
    }
}
