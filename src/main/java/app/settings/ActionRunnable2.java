/*
 * Runs one action picked for a wallpaper library item. Mode 0 stores the item's source path as the
 * selected library, sets the current key to "wall" and opens the wall_adjust page. Mode 1 asks to
 * rename the item, and any other mode asks to confirm its deletion.
 */
package app.settings;

import app.ui.MediaItem;

public final class ActionRunnable2 implements Runnable {
    public final int mode;
    public final WallpaperPanel owner;
    public final MediaItem data;

    public ActionRunnable2(WallpaperPanel owner, MediaItem data, int mode) { this.mode = mode; this.owner = owner; this.data = data; }

    @Override public final void run() {
        switch (mode) {
            case 0: {
            WallpaperPanel host = owner;
            host.selectedLib = data.sourcePath;
            host.currentKey = "wall";
            host.openPage("wall_adjust");
            break;
        }
        case 1: owner.renameDialog(data); break;
        default: owner.confirmDelete(data); break;
        }
    }
}
