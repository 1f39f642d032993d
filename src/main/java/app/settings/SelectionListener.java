/*
 * IntConsumer fed with a chosen position. Mode 0 writes the matching entry to the dock's left slot
 * and any other mode writes it to the right slot, then the state is applied.
 */
package app.settings;

import app.desktop.RecipeStore;

/** 左 / 右两侧的选择：记下所选的值，再交给 AppUtils 应用。 */
public final class SelectionListener implements java.util.function.IntConsumer {
    public final int mode;
    public final DockSettingsPage owner;
    public final String[] values;

    public SelectionListener(DockSettingsPage owner, String[] packages, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.values = packages;
    }

    @Override
    public final void accept(int which) {
        switch (mode) {
            case 0:
                RecipeStore sc = owner.pendingGroup;
                // which must be a valid index into values, or the array access throws before
                // anything is changed.
                sc.getRecipe().dockLeft = values[which];
                app.launcher.AppUtils.applyState(sc, sc.recipe);
                return;
            default:
                RecipeStore sc2 = owner.pendingGroup;
                sc2.getRecipe().dockRight = values[which];
                app.launcher.AppUtils.applyState(sc2, sc2.recipe);
                return;
        }
    }
}
