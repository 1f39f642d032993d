/*
 * Deferred home-menu actions chosen by kind: open the shortcut icon picker, clear a quick-app
 * entry, or move focus to a slot.
 */
package app.launcher;

import app.desktop.RecipeStore;

public final class HomeTask implements Runnable {
    public final boolean flag;
    public final int kind;
    public final HomeMenus owner;
    public final int value;

    public HomeTask(HomeMenus homeMenus, boolean flag, int value, int kind) {
        this.kind = kind;
        this.owner = homeMenus;
        this.flag = flag;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.showShortcutIconPicker(this.value, this.flag);
                return;
            case 1:
                RecipeStore recipeStore = this.owner.activity.recipeStore;
                // Sets the quick app at this flag and index to the empty string, then applies the
                // recipe back through its store.
                recipeStore.getRecipe().setQuickApp(this.flag, this.value, "");
                AppUtils.applyState(recipeStore, recipeStore.recipe);
                return;
            default:
                HomeMenus homeMenus = this.owner;
                homeMenus.getClass();
                // A set flag passes -1 in place of value. For example, flag false with value 3
                // focuses slot 3.
                homeMenus.activity.focusSlot(this.flag ? -1 : this.value);
                return;
        }
    }
}
