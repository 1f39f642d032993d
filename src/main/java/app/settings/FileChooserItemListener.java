/*
 * Handles taps in a simple file browser list. A directory becomes the current one and the shared
 * navigate runnable is run to relist it; a file closes the dialog and reaches the callback as a
 * file Uri. The one-slot arrays are holders shared with the code that builds the list, so it sees
 * the new directory when navigate runs.
 */
package app.settings;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

public final class FileChooserItemListener implements AdapterView.OnItemClickListener {
    public final ArrayList<File> files;
    public final File[] currentDir;
    public final Runnable[] navigate;
    public final AlertDialog dialog;
    public final Consumer<Uri> callback;

    public FileChooserItemListener(ArrayList<File> files, File[] currentDir, Runnable[] navigate, AlertDialog alertDialog, Consumer<Uri> callback) {
        this.files = files;
        this.currentDir = currentDir;
        this.navigate = navigate;
        this.dialog = alertDialog;
        this.callback = callback;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<File> all = this.files;
        File[] currentDir = this.currentDir;
        Runnable[] navigate = this.navigate;
        AlertDialog dialog = this.dialog;
        Consumer<Uri> cb = this.callback;

        // position indexes this same list, so the list must stay in step with the rows the adapter
        // shows.
        File f = all.get(position);
        if (f.isDirectory()) {
            currentDir[0] = f;
            navigate[0].run();
        } else {
            dialog.dismiss();
            cb.accept(Uri.fromFile(f));
        }
    }
}
