/*
 * Font-size callback for one recipe slot, chosen by index. Each value it accepts is written into
 * that slot, then applied, saved, broadcast to listeners and redrawn in the given container.
 */
package app.launcher;

import android.widget.LinearLayout;

import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;

import java.util.function.IntConsumer;

public final class IndexListener implements IntConsumer {
    public final HomeMenus owner;
    public final int index;
    public final String key;
    public final LinearLayout container;

    public IndexListener(HomeMenus owner, int index, String key, LinearLayout container) {
        this.owner = owner;
        this.index = index;
        this.key = key;
        this.container = container;
    }

    @Override
    public final void accept(int val) {
        HomeMenus menus = owner;
        RecipeStore store = menus.activity.recipeStore;
        WidgetSpec s = store.getRecipe().slots[index];
        String barKey = key;
        // A null key means the slot-wide fontSize. A non-null key names one font of a bar slot. If
        // the slot's type doesn't match (for example, a null key on a bar slot), nothing changes,
        // but the apply, save, notify and refresh steps below still run.
        if (barKey == null) {
            if (s.isWidget()) s.fontSize = val;
        } else if (s.isBar()) {
            s.setFont(barKey, val);
        }
        // Apply, save and notify run before the refresh, so the redrawn container reads the
        // updated recipe.
        store.applyRecipe(store.recipe);
        store.save();
        store.notifyListeners();
        menus.refreshLayout(container, index);
    }
}
