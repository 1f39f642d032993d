/*
 * Routes a click on one media card button to the panel by kind. Kind 0 calls saveCrop with the
 * item's scale mode and fixed 0.5, 0.5, 1.0, true. Kind 1 opens wall_adjust for the item's source
 * path. Kind 2 renames, and any other kind asks to delete.
 */
package app.settings;

import android.view.View;

import app.ui.MediaItem;

/** 媒体卡片上几个按钮的点击，按 kind 分派到页面。 */
public final class ActionClickListener3 implements View.OnClickListener {
    public final int kind;
    public final WallpaperPanel page;
    public final MediaItem it;

    public ActionClickListener3(WallpaperPanel screen, MediaItem item, int kind) {
        this.kind = kind;
        this.page = screen;
        this.it = item;
    }

    @Override public void onClick(View v) {
        switch (kind) {
            case 0: page.saveCrop(it, it.scaleMode, 0.5f, 0.5f, 1.0f, true); break;
            case 1: page.selectedLib = it.sourcePath; page.currentKey = "wall"; page.openPage("wall_adjust"); break;
            case 2: page.renameDialog(it); break;
            default: page.confirmDelete(it); break;
        }
    }
}
