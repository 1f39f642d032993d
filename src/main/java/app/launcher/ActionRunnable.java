/*
 * Defers one of four home-menu actions, chosen by mode, using a HomeMenus host, an int and a
 * String captured when built. Mode 0 and the default open a picker on the host. They pass a new
 * ActivityState that carries the same host, int and key, with its own mode set to 1 or 0. Mode 1
 * opens the key in a slot on the host's activity, and mode 2 writes a home-slot entry into the
 * recipe.
 */
package app.launcher;

import cn.elrerex.launcher.HomeActivity;

import app.desktop.RecipeStore;

public final class ActionRunnable implements Runnable {
    public final HomeMenus host;
    public final int value;
    public final String text;
    public final int mode;

    public ActionRunnable(HomeMenus host, int value, String text, int mode) {
        this.mode = mode;
        this.host = host;
        this.value = value;
        this.text = text;
    }

    /**
     * Holds the same state as the constructor above but takes the String before the int, so either
     * argument order builds an identical runnable.
     */
    public ActionRunnable(HomeMenus host, String text, int value, int mode) {
        this.mode = mode;
        this.host = host;
        this.text = text;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                HomeMenus page = host;
                int state = value;
                String key = text;
                page.showCharacterPicker(key, new ActivityState(page, state, key, 1));
                return;
            }
            case 1: {
                HomeActivity activity = host.activity;
                int width = value;
                String spot = text;
                activity.openInSlot(spot, width);
                return;
            }
            case 2: {
                HomeActivity activity = host.activity;
                RecipeStore store = activity.recipeStore;
                // The recipe is edited in place and then handed back to AppUtils.applyState
                // together with its store, the same edit-then-apply order the setting runnables
                // use.
                store.getRecipe().setHomeSlot(text, value);
                AppUtils.applyState(store, store.recipe);
                return;
            }
            default: {
                HomeMenus page = host;
                int state = value;
                String key = text;
                page.showQuickSwitches(key, new ActivityState(page, state, key, 0));
            }
        }
    }
}
