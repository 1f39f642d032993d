package app.launcher;

import java.util.function.Consumer;

import app.desktop.RecipeStore;
import cn.elrerex.launcher.HomeActivity;

/**
 * A pick handed on later: kind 0 makes the picked character the floating pet of the activity,
 * kind 2 gives the slot's sink the widget or app spec that the pick names.
 */
public final class DelayedTask implements Consumer {
    public final Object target;
    public final int kind;

    public DelayedTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void accept(Object pick) {
        switch (kind) {
            case 0: {
                RecipeStore store = ((HomeActivity) target).recipeStore;
                // The edit goes to getRecipe()'s result and store.recipe is committed, so both
                // must be the same object.
                store.getRecipe().floatId = (String) pick;
                AppUtils.applyState(store, store.recipe);
                return;
            }
            default:
                ((Consumer) target).accept(HomeMenus.specFor((String) pick));
        }
    }
}
