/*
 * Handles clicks from buttons on the dock settings page, with the constructor's mode picking the
 * action: mode 0 flags the app to exit and finishes the activity, 1 opens a checkbox dialog of
 * garden rows, 2 resets the lyric box sizes, and any other mode clears the tints. Each branch
 * other than 0 edits the recipe held by the page's pendingGroup store and then pushes it back
 * through that store.
 */
package app.settings;

import android.view.View;

import app.launcher.ActionRunnable3;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import cn.elrerex.launcher.YecaiApp;
import input.MiscUtils;

public final class ActionClickListener4 implements View.OnClickListener {
    public final int mode;
    public final DockSettingsPage host;

    public ActionClickListener4(DockSettingsPage host, int mode) { this.mode = mode; this.host = host; }

    @Override public final void onClick(View view) {
        switch (mode) {
            case 0: {
            // The flag is set before finish(), so it is already true while the activity is being
            // closed.
            YecaiApp.instance.exitRequested = true;
            host.activity.finish();
            break;
        }
        case 1: {
            LayoutConfig r = host.pendingGroup.getRecipe();
            String[] names = LayoutConfig.WIDGET_KINDS;
            // Both arrays are sized for the first ten widget kinds, so WIDGET_KINDS must hold at
            // least ten names or the loop throws.
            String[] labels = new String[10];
            boolean[] values = new boolean[10];
            for (int i = 0; i < 10; i++) {
                labels[i] = MiscUtils.translateTag(names[i]);
                values[i] = r.isWidgetOn(names[i]);
            }
            ImagePicker.showCheckboxDialog(host, "菜园里显示哪几行", labels, values, new ActionRunnable3(host, names, values));
            break;
        }
        case 2: {
            RecipeStore store = host.pendingGroup;
            LayoutConfig r = store.getRecipe();
            // Zero is written to both the landscape and the portrait sizes.
            r.lyricH = 0;
            r.lyricW = 0;
            r.lyricHPort = 0;
            r.lyricWPort = 0;
            AppUtils.applyState(store, store.recipe);
            break;
        }
        default: {
            RecipeStore store = host.pendingGroup;
            LayoutConfig r = store.getRecipe();
            r.tints.clear();
            // This branch applies, saves, notifies listeners and refreshes the page in sequence
            // instead of calling AppUtils.applyState.
            store.applyRecipe(store.recipe);
            store.save();
            store.notifyListeners();
            host.refreshActivity();
            break;
        }
        }
    }
}
