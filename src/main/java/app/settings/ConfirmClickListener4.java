/*
 * Dialog button listener that hands the stored uri, flag and callback to the wallpaper panel's
 * saveImport. It ignores both the dialog and the index of the button that was pressed.
 */
package app.settings;

import android.content.DialogInterface;
import android.net.Uri;

import app.ui.MediaMeta;

public final class ConfirmClickListener4 implements DialogInterface.OnClickListener {
    public final WallpaperPanel owner;
    public final Uri uri;
    public final boolean flag;
    public final MediaMeta callback;

    public ConfirmClickListener4(WallpaperPanel owner, Uri uri, boolean flag, MediaMeta callback) {
        this.owner = owner;
        this.uri = uri;
        this.flag = flag;
        this.callback = callback;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        owner.saveImport(uri, flag, callback);
    }
}
