/*
 * Runs the action behind one tapped menu entry: kind selects a branch, and arg is handed to that
 * branch unchanged as a slot, window or item index. Recipe branches change the recipe reached
 * through owner.activity.recipeStore and then pass store.recipe to AppUtils.applyState, so a
 * change only takes effect after that second call. The other branches delegate to HomeMenus or the
 * activity, or act on a WindowFrame directly. Fields are final and set once, so running the same
 * instance again repeats its action, which for the lock toggles flips the flag back.
 */
package app.launcher;

import android.view.View;

import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import app.widget.ShortcutEditor;
import launcher.ui.WindowFrame;
import layout.CanvasLayout;

/** 菜单项点下后的动作，按 kind 分派到对应处理。 */
public final class ActionRunnable2 implements Runnable {
    /**
     * Branch selector read by run(). Values 0 to 28 have their own cases, and any other value,
     * negative included, falls to the default, which places the item with the true flag.
     */
    public final int kind;
    public final HomeMenus owner;
    /**
     * Index passed to whichever branch runs. The lock and window branches use it directly as an
     * array index, so it must be in range for those arrays.
     */
    public final int arg;

    public ActionRunnable2(HomeMenus owner, int arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HomeMenus owner = this.owner;
                RecipeStore store = owner.activity.recipeStore;
                // Picks the canvas for the current orientation by passing the inverse of
                // activity.landscape, then rewrites its main slot to arg.
                CanvasLayout layout = store.getRecipe().canvasOf(!owner.activity.landscape);
                // A null canvas skips the assignment, but applyState below still runs with the
                // unchanged recipe.
                if (layout != null) {
                    layout.mainSlot = arg;
                }
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 1:
                owner.showDockSlotMenu(arg);
                return;
            case 2: {
                RecipeStore store = owner.activity.recipeStore;
                // Writes the empty string into dock slot arg; kinds 7 to 13 make the same call
                // with their own @-prefixed tokens.
                store.getRecipe().setDockApp("", arg);
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 3:
                owner.activity.sidebar.switchToWindow(arg);
                return;
            case 4: {
                RecipeStore store = owner.activity.recipeStore;
                // XOR with true inverts the stored flag, so each run toggles it: false becomes
                // true and a second run restores false. Kind 14 does exactly the same.
                store.getRecipe().locked[arg] ^= true;
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 5:
                // placeItem receives false for kinds 5 and 24, and true for kinds 19, 22 and the
                // default.
                owner.placeItem(arg, false);
                return;
            case 6: {
                HomeMenus owner = this.owner;
                owner.getClass();
                WidgetSpec spec = new WidgetSpec();
                // A fresh default WidgetSpec is passed on every run; kinds 15, 20 and 26 run
                // identical code.
                owner.activity.applyWidgetSpec(arg, spec);
                return;
            }
            case 7: {
                RecipeStore store = owner.activity.recipeStore;
                store.getRecipe().setDockApp("@settings", arg);
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 8: {
                RecipeStore store = owner.activity.recipeStore;
                store.getRecipe().setDockApp("@apps", arg);
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 9: {
                RecipeStore store = owner.activity.recipeStore;
                store.getRecipe().setDockApp("@swap", arg);
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 10: {
                RecipeStore store = owner.activity.recipeStore;
                store.getRecipe().setDockApp("@single", arg);
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 11: {
                RecipeStore store = owner.activity.recipeStore;
                store.getRecipe().setDockApp("@syshome", arg);
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 12: {
                RecipeStore store = owner.activity.recipeStore;
                store.getRecipe().setDockApp("@recipes", arg);
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 13: {
                RecipeStore store = owner.activity.recipeStore;
                store.getRecipe().setDockApp("@voice", arg);
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 14: {
                RecipeStore store = owner.activity.recipeStore;
                store.getRecipe().locked[arg] ^= true;
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 15: {
                HomeMenus owner = this.owner;
                owner.getClass();
                WidgetSpec spec = new WidgetSpec();
                owner.activity.applyWidgetSpec(arg, spec);
                return;
            }
            case 16:
                owner.showQuickToggles(arg);
                return;
            case 17:
                owner.showFontMenu(arg);
                return;
            case 18:
                owner.showAddWidget(arg);
                return;
            case 19:
                owner.placeItem(arg, true);
                return;
            case 20: {
                HomeMenus owner = this.owner;
                owner.getClass();
                WidgetSpec spec = new WidgetSpec();
                owner.activity.applyWidgetSpec(arg, spec);
                return;
            }
            case 21:
                owner.showAddWidget(arg);
                return;
            case 22:
                owner.placeItem(arg, true);
                return;
            case 23:
                owner.showAddWidget(arg);
                return;
            case 24:
                owner.placeItem(arg, false);
                return;
            case 25:
                owner.showAddWidget(arg);
                return;
            case 26: {
                HomeMenus owner = this.owner;
                owner.getClass();
                WidgetSpec spec = new WidgetSpec();
                owner.activity.applyWidgetSpec(arg, spec);
                return;
            }
            case 27: {
                WindowFrame frame = owner.activity.windowFrames[arg];
                View content = frame.contentView;
                // Only a frame whose content is a ShortcutEditor is changed, with window mode set
                // before editing is switched on; any other content makes this branch a no-op.
                if (content instanceof ShortcutEditor) {
                    frame.inWindowMode = true;
                    ((ShortcutEditor) content).setEditing(true);
                }
                return;
            }
            case 28:
                owner.showFontMenu(arg);
                return;
            default:
                owner.placeItem(arg, true);
                return;
        }
    }
}
