/*
 * Writes one boolean setting into the activity's recipe and reapplies it, with the setting chosen
 * by mode. Mode 0 and the default store the inverse of enabled, in clockLunar and featureOff. Mode
 * 1 maps enabled to one of two petBg strings, card for true and soft for false. Only mode 0 also
 * shows a toast, whose text depends on the captured value.
 */
package app.launcher;

import cn.elrerex.launcher.HomeActivity;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;

public final class SettingToggleRunnable implements Runnable {
    public final HomeMenus host;
    public final boolean enabled;
    public final int mode;

    public SettingToggleRunnable(HomeMenus host, boolean enabled, int mode) {
        this.mode = mode;
        this.host = host;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                HomeActivity activity = host.activity;
                RecipeStore store = activity.recipeStore;
                LayoutConfig layout = store.getRecipe();
                boolean current = enabled;
                // enabled holds the state before the toggle, so running flips it: true turns the
                // lunar line off and picks the first toast.
                layout.clockLunar = !current;
                AppUtils.applyState(store, store.recipe);
                activity.showToast(current ? "农历那行收起了" : "加上了，格子太矮时这行自动收起");
                return;
            }
            case 1: {
                HomeActivity activity = host.activity;
                RecipeStore store = activity.recipeStore;
                store.getRecipe().petBg = enabled ? "card" : "soft";
                AppUtils.applyState(store, store.recipe);
                return;
            }
            default: {
                HomeActivity activity = host.activity;
                RecipeStore store = activity.recipeStore;
                // featureOff is the inverse of enabled, so a false enabled turns the feature off.
                store.getRecipe().featureOff = !enabled;
                AppUtils.applyState(store, store.recipe);
            }
        }
    }
}
