/*
 * Stores a chosen app or folder into one dock position of a layout recipe, then applies the
 * recipe. Kind 0 treats source as a HomeMenus and writes to its activity's recipe store. Kind 1
 * and any other kind treat source as a DockSettingsPage and write to its pending group.
 */
package app.launcher;

import app.desktop.RecipeStore;
import app.settings.DockSettingsPage;
import launcher.ui.PanelListener;

/** 设置 Dock 上的应用或文件夹 */
public final class SourceCallback implements PanelListener {
    public final Object source;
    public final int index;
    public final int kind;

    public SourceCallback(Object source, int index, int kind) {
        this.kind = kind;
        this.source = source;
        this.index = index;
    }

    /**
     * Returns true for every kind, so folders are always offered.
     */
    @Override
    public final boolean supportsFolders() {
        switch (kind) {
            case 0:
            case 1:
                return true;
            default:
                return true;
        }
    }

    /**
     * The package is placed at dock position index, then the store is applied so the change takes
     * effect.
     */
    @Override
    public final void onPick(String pkg) {
        switch (kind) {
            case 0:
                RecipeStore recipeStore = ((HomeMenus) source).activity.recipeStore;
                recipeStore.getRecipe().setDockApp(pkg, index);
                AppUtils.applyState(recipeStore, recipeStore.recipe);
                return;
            case 1:
            default:
                RecipeStore recipeStore2 = ((DockSettingsPage) source).pendingGroup;
                recipeStore2.getRecipe().setDockApp(pkg, index);
                AppUtils.applyState(recipeStore2, recipeStore2.recipe);
        }
    }

    @Override
    public final void onFolderSelected(String str) {
        switch (kind) {
            case 0:
                RecipeStore recipeStore = ((HomeMenus) source).activity.recipeStore;
                recipeStore.getRecipe().setDockApp(AppUtils.concat("@folder:", str), index);
                AppUtils.applyState(recipeStore, recipeStore.recipe);
                return;
            case 1:
            default:
                RecipeStore recipeStore2 = ((DockSettingsPage) source).pendingGroup;
                recipeStore2.getRecipe().setDockApp(AppUtils.concat("@folder:", str), index);
                AppUtils.applyState(recipeStore2, recipeStore2.recipe);
        }
    }
}
