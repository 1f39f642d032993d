/*
 * Handles a tap in a media list: looks up the tapped item's Uri, closes the dialog, then passes
 * the Uri to the callback.
 */
package app.settings;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class FileItemClickListener implements AdapterView.OnItemClickListener {
    public final ArrayList items;
    public final AlertDialog dialog;
    public final Consumer callback;

    public FileItemClickListener(ArrayList items, AlertDialog dialog, Consumer callback) {
        this.items = items;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        Uri uri = ((MediaItem) this.items.get(position)).uri;
        // The dialog is closed first, so the callback runs with the list already gone.
        this.dialog.dismiss();
        this.callback.accept(uri);
    }
}
