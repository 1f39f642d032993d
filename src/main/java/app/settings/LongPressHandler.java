/*
 * Long-press listener that opens the owning WallpaperPanel's item menu for one MediaItem, passing
 * along the showDialog flag fixed at construction.
 */
package app.settings;

import android.view.View;

import app.ui.MediaItem;

public final class LongPressHandler implements View.OnLongClickListener {

    public final WallpaperPanel owner;
    public final MediaItem item;
    public final boolean showDialog;

    public LongPressHandler(WallpaperPanel owner, MediaItem item,
                             boolean showDialog) {
        this.owner = owner;
        this.item = item;
        this.showDialog = showDialog;
    }

    @Override
    public final boolean onLongClick(View v) {
        owner.showItemMenu(item, showDialog);
        // Returning true consumes the long press.
        return true;
    }
}
