/*
 * Performs one home-menu action on a position, chosen by kind, through the HomeMenus owner or its
 * activity. Several kinds share an action: 0, 5 and 8 place an item, 1, 6, 9 and 13 open the
 * add-widget menu, 2, 7 and 10 apply a new WidgetSpec, and 4 and 12 open the font menu. Kind 16
 * and the default edit the activity's recipe and commit it through AppUtils.applyState.
 */
package app.launcher;

import android.view.View;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import launcher.ui.WindowFrame;
import app.widget.ShortcutEditor;

public final class DeferredCall implements Runnable {
    public final int kind;
    public final HomeMenus owner;
    public final int position;

    /**
     * position means different things per kind. It is a slot for most kinds, an index into
     * windowFrames for kind 11, and an index into LayoutConfig.ISLAND_MODES for the default.
     */
    public DeferredCall(HomeMenus owner, int position, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                owner.placeItem(position, false);
                return;
            }
            case 1: {
                owner.showAddWidget(position);
                return;
            }
            case 2: {
                WidgetSpec widgetSpec = new WidgetSpec();
                // Each run applies a freshly constructed WidgetSpec at the position.
                owner.activity.applyWidgetSpec(position, widgetSpec);
                return;
            }
            case 3: {
                owner.showQuickToggles(position);
                return;
            }
            case 4: {
                owner.showFontMenu(position);
                return;
            }
            case 5: {
                owner.placeItem(position, false);
                return;
            }
            case 6: {
                owner.showAddWidget(position);
                return;
            }
            case 7: {
                WidgetSpec widgetSpec2 = new WidgetSpec();
                owner.activity.applyWidgetSpec(position, widgetSpec2);
                return;
            }
            case 8: {
                owner.placeItem(position, false);
                return;
            }
            case 9: {
                owner.showAddWidget(position);
                return;
            }
            case 10: {
                WidgetSpec widgetSpec = new WidgetSpec();
                owner.activity.applyWidgetSpec(position, widgetSpec);
                return;
            }
            case 11: {
                WindowFrame window = owner.activity.windowFrames[position];
                View contentView = window.contentView;
                // Only a frame whose content is a ShortcutEditor switches to window mode and
                // editing; any other content is left untouched.
                if (!(contentView instanceof ShortcutEditor)) return;
                window.inWindowMode = true;
                ((ShortcutEditor)contentView).setEditing(true);
                return;
            }
            case 12: {
                owner.showFontMenu(position);
                return;
            }
            case 13: {
                owner.showAddWidget(position);
                return;
            }
            case 14: {
                // Same as kind 0 but passes true as placeItem's flag.
                owner.placeItem(position, true);
                return;
            }
            case 15: {
                owner.showDockSlotMenu(position);
                return;
            }
            case 16: {
                RecipeStore recipeStore = owner.activity.recipeStore;
                LayoutConfig layoutConfig = recipeStore.getRecipe();
                // An empty package string clears the dock app at this position before the recipe
                // is applied.
                layoutConfig.setDockApp("", position);
                AppUtils.applyState(recipeStore, recipeStore.recipe);
                return;
            }
            default: {
                RecipeStore recipeStore = owner.activity.recipeStore;
                LayoutConfig layoutConfig = recipeStore.getRecipe();
                // position must lie within ISLAND_MODES, or the array access throws.
                layoutConfig.islandMode = LayoutConfig.ISLAND_MODES[position];
                AppUtils.applyState(recipeStore, recipeStore.recipe);
            }
        }
    }
}
