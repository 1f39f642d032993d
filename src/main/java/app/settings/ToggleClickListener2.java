/*
 * Click handler for wallpaper items. Mode 0 toggles the item's source path in the night or day
 * carousel list of the pending recipe; mode 1 opens the item menu. The constructor used fixes the
 * mode.
 */
package app.settings;

import android.view.View;

import java.util.List;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.ui.MediaItem;

public final class ToggleClickListener2 implements View.OnClickListener {
    public final int mode;
    public final WallpaperPanel host;
    public final MediaItem option;
    public final boolean flag;

    public ToggleClickListener2(WallpaperPanel host, MediaItem item, boolean flag) {
        this.mode = 1;
        this.host = host;
        this.option = item;
        this.flag = flag;
    }

    public ToggleClickListener2(WallpaperPanel host, boolean flag, MediaItem option) {
        this.mode = 0;
        this.host = host;
        this.flag = flag;
        this.option = option;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                RecipeStore store = host.pendingGroup;
                LayoutConfig config = store.getRecipe();
                List ids;
                if (flag) ids = config.carouselNightIds;
                else ids = config.carouselDayIds;
                MediaItem item = option;
                // remove returns false when the path was absent, so one click adds it and the next
                // removes it; e.g. a path already in the day list is removed.
                if (!ids.remove(item.sourcePath)) ids.add(item.sourcePath);
                AppUtils.applyState(store, store.recipe);
                break;
            }
            default:
                host.showItemMenu(option, flag);
                break;
        }
    }
}
