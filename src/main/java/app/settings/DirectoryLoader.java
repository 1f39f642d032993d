/*
 * Shows one folder of a file chooser: it writes the breadcrumb, enables or dims the up button,
 * records the folder, then lists the folder on the download thread. The arrays hold a single
 * element, so the caller can change the current and root folders and re-run the same instance. A
 * shared counter numbers each load, and both callbacks receive that number.
 */
package app.settings;

import android.widget.ListView;
import android.widget.TextView;

import app.launcher.ImageLoadTask;
import app.launcher.TaskCallback;
import app.net.AppExecutors;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class DirectoryLoader implements Runnable {
    public final String[] extras;
    public final String key;
    public final File[] targets;
    public final FileListAdapter fileAdapter;
    public final TextView pathView;
    public final ListView listView;
    public final PathLabelPair[] rootEntries;
    public final TextView statusView;
    /**
     * Shared one-element counter; each run stores its own number in it.
     */
    public final int[] counter;
    public final TextView upButton;
    public final ArrayList items;
    public final String tag;

    public DirectoryLoader(int[] counter, File[] targets, PathLabelPair[] roots, TextView currentPathView, TextView upButton, TextView listStatusView, String listViewTag, String[] extraInfo, ArrayList listItems, String emptyMessage, FileListAdapter fileListAdapter, ListView listViewref) {
        this.counter = counter;
        this.targets = targets;
        this.rootEntries = roots;
        this.pathView = currentPathView;
        this.upButton = upButton;
        this.statusView = listStatusView;
        this.key = listViewTag;
        this.extras = extraInfo;
        this.items = listItems;
        this.tag = emptyMessage;
        this.fileAdapter = fileListAdapter;
        this.listView = listViewref;
    }

    @Override
    public final void run() {
        int[] counter = this.counter;
        // The new number goes to both callbacks together with the shared array.
        int loadIndex = counter[0] + 1;
        counter[0] = loadIndex;
        File target = this.targets[0];
        // Cuts off the root's path prefix; Math.min keeps substring in range when the target path
        // is shorter than the root.
        String fullPath = target.getAbsolutePath().substring(Math.min(target.getAbsolutePath().length(), this.rootEntries[0].file.getAbsolutePath().length()));
        if (this.rootEntries[0].file.equals(target)) {
            fullPath = "";
        }
        PathLabelPair[] pathLabelPair = this.rootEntries;
        // With root /sdcard labelled "Phone" and target /sdcard/Music/Pop, the remainder
        // /Music/Pop becomes "Phone › Music › Pop".
        String pathText = pathLabelPair[0].label + fullPath.replace("/", " › ");
        this.pathView.setText(pathText);
        PathLabelPair[] root = this.rootEntries;
        boolean isAtRoot = root[0].file.equals(target);
        // At the root the up button is disabled and drawn at 0.4 alpha.
        this.upButton.setEnabled(!isAtRoot);
        float alpha = isAtRoot ? 0.4f : 1.0f;
        this.upButton.setAlpha(alpha);
        TextView textView = this.statusView;
        String string = "正在读…";
        textView.setText(string);
        HashMap<String, File[]> hashMap = FileChooser.lastSelections;
        string = this.key;
        File[] fileArrayRef = new File[]{root[0].file, target};
        // Stores the root and current folder under this chooser's key so it can reopen where it
        // was left.
        hashMap.put(string, fileArrayRef);
        TaskCallback taskCallback = new TaskCallback(13, target, this.extras);
        FolderListCallback folderCallback = new FolderListCallback(loadIndex, this.counter, this.items, this.statusView, this.tag, this.fileAdapter, this.listView);
        ImageLoadTask imageCallback = new ImageLoadTask(loadIndex, this.counter, this.statusView);
        AppExecutors.runOnDownloadThread(taskCallback, folderCallback, imageCallback);
    }
}
