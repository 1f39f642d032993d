/*
 * Builds and shows a folder-browsing dialog for picking a file of the given types. It collects
 * storage roots (primary storage, its downloads folder, other volumes under /storage), restores
 * the root and folder last used for the same type list, and lays out a path row, a navigation row,
 * a status line and a list. Loaders and listeners share one-element arrays as mutable cells for
 * the selected root and current folder. The chosen result reaches the consumer through the list's
 * item listener, which is attached once the dialog exists.
 */
package app.settings;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.launcher.AppUtils;
import app.launcher.SwitchClickListener;
import app.ui.UiStyle;
import cn.elrerex.launcher.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

public abstract class FileChooser {
    // Last chosen volume root and folder, keyed by the joined file type names
    public static final HashMap lastSelections = new HashMap();

    public static void showFileChooser(SettingsRowBuilder base, String label, String[] names, Consumer consumer) {
        SettingsActivity activity = base.activity;
        ArrayList list = new ArrayList();
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        list.add(new PathLabelPair(externalStorageDirectory, "本机"));
        String downloadsName = Environment.DIRECTORY_DOWNLOADS;
        File file = new File(externalStorageDirectory, downloadsName);
        // Downloads is offered only if it exists as a directory; the primary root is always entry
        // 0, which the defaults below rely on.
        if (file.isDirectory()) list.add(new PathLabelPair(file, "下载"));

        // listFiles returns null when /storage can't be read, leaving only the primary entries.
        File[] files = new File("/storage").listFiles();
        if (files != null) {
            StorageManager storageManager = activity.getSystemService(StorageManager.class);
            int volumeCount = 0;
            for (File volume : files) {
                String name = volume.getName();
                // Skips the emulated and self entries and anything that is not a directory.
                if ("emulated".equals(name) || "self".equals(name) || !volume.isDirectory()) continue;
                String description;
                // The description lookup may throw or return nothing; a RuntimeException, null or
                // blank text all fall back to the generic volume label.
                try {
                    StorageVolume storageVolume = storageManager != null ? storageManager.getStorageVolume(volume) : null;
                    description = storageVolume != null ? storageVolume.getDescription(activity) : null;
                } catch (RuntimeException e) {
                    description = null;
                }
                if (description == null || description.trim().isEmpty()) description = "U 盘";
                // Number unnamed volumes after the first so they can be told apart
                if (++volumeCount > 1 && "U 盘".equals(description)) description = AppUtils.concatInt("U 盘 ", volumeCount);
                list.add(new PathLabelPair(volume, description));
            }
        }

        StringBuilder builder = new StringBuilder();
        for (String part : names) {
            if (builder.length() > 0) builder.append(" / ");
            builder.append(part);
        }
        // The key joins the type names with " / ", e.g. {"mp4", "mkv"} gives "mp4 / mkv"; it
        // builds the title and keys lastSelections.
        String key = builder.toString();
        // With more than three names the caller's label is the title; otherwise the title is built
        // from the key.
        String title = names.length > 3 ? label : AppUtils.concat(" ", key, " 文件");

        // A remembered value holds the root at index 0 and the folder at index 1; it is used only
        // while that folder is still a directory.
        File[] remembered = (File[]) lastSelections.get(key);
        // One-element arrays let the loaders and listeners replace the selected root and current
        // folder later.
        PathLabelPair[] selected = {(PathLabelPair) list.get(0)};
        File[] current = {((PathLabelPair) list.get(0)).file};
        if (remembered != null && remembered[1].isDirectory()) {
            for (PathLabelPair entry : (ArrayList<PathLabelPair>) list) {
                if (entry.file.equals(remembered[0])) selected[0] = entry;
            }
            // The folder is restored only when its root is still in the list; otherwise browsing
            // starts at the first root.
            if (selected[0].file.equals(remembered[0])) current[0] = remembered[1];
        }

        LinearLayout root = AppUtils.createLayout(1, activity);
        int padding = UiStyle.dpToPx(activity, 16.0F);
        root.setPadding(padding, UiStyle.dpToPx(activity, 4.0F), padding, 0);

        LinearLayout pathRow = new LinearLayout(activity);
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(pathRow);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout navRow = new LinearLayout(activity);
        // Gravity 16 is CENTER_VERTICAL, lining the button up with the path text.
        navRow.setGravity(16);
        TextView upButton = UiStyle.createTabButton(activity, "上一层", false, null);
        navRow.addView(upButton);
        TextView pathView = UiStyle.createTextView(activity, "", 13.0F, UiStyle.disabledColor);
        pathView.setSingleLine(true);
        pathView.setEllipsize(TextUtils.TruncateAt.END);
        pathView.setEllipsize(TextUtils.TruncateAt.START);
        // Zero width with weight 1 lets the path text take the space left of the up button.
        LinearLayout.LayoutParams pathParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        pathParams.leftMargin = UiStyle.dpToPx(activity, 10.0F);
        navRow.addView(pathView, pathParams);
        LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(-1, -2);
        navParams.topMargin = UiStyle.dpToPx(activity, 8.0F);
        root.addView(navRow, navParams);

        TextView statusView = UiStyle.createTextView(activity, "", 12.0F, UiStyle.hintColor);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = UiStyle.dpToPx(activity, 6.0F);
        root.addView(statusView, statusParams);

        ArrayList items = new ArrayList();
        FileListAdapter adapter = new FileListAdapter(activity, items);
        ListView listView = new ListView(activity);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        // The list is half the screen height, e.g. a 1920 px tall display gives 960 px.
        int round = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.5F);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, round);
        listParams.topMargin = UiStyle.dpToPx(activity, 6.0F);
        root.addView(listView, listParams);

        int[] counter = {0};

        Runnable[] loader = new Runnable[1];
        Runnable[] deferred = {
                new DirectoryLoader(counter, current, selected, pathView, upButton, statusView, key, names, items, title, adapter, listView)
        };
        // loader and deferred are array cells, so both tasks can be created and the root-row task
        // can be handed both cells.
        loader[0] = new DeferredUiTask(pathRow, list, activity, selected, current, loader, deferred, 0);

        // The up button works on the same current and selected cells and the directory loader's
        // cell.
        upButton.setOnClickListener(new SwitchClickListener(current, selected, deferred, 3));
        // Both tasks run once before the dialog is shown, filling the root row and the first
        // listing.
        loader[0].run();
        deferred[0].run();

        AlertDialog dialog = base.viewBuilder.createDialog()
                .setTitle("\u9009".concat(label))
                .setView(root)
                .setNegativeButton("取消", null)
                .show();
        // The item listener needs the shown dialog, so it is attached after show().
        listView.setOnItemClickListener(new FileChooserItemListener(items, current, deferred, dialog, consumer));
    }
}
