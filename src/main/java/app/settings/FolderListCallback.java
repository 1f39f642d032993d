/*
 * Applies a folder listing to the file list dialog. A reply is dropped unless its request number
 * still equals the shared counter. Otherwise the backing item list is replaced, a status line
 * summarises files and folders, and the adapter is refreshed with the list scrolled to the top.
 * requestCounter is a one-element array shared with whoever sends requests, so raising it makes
 * every older callback stale.
 */
package app.settings;

import android.widget.ListView;
import android.widget.TextView;

import app.launcher.AppUtils;
import app.net.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件夹列表返回后刷新弹窗：过期的回调直接扔，然后重写列表和状态文字。
 */
public final class FolderListCallback implements ResultCallback {
    public final int expectedRequest;
    public final int[] requestCounter;
    public final ArrayList items;
    public final TextView statusView;
    public final String folderLabel;
    public final FileListAdapter adapter;
    public final ListView listView;

    public FolderListCallback(int expectedRequest, int[] requestCounter, ArrayList items, TextView statusView, String folderLabel, FileListAdapter adapter, ListView listView) {
        this.expectedRequest = expectedRequest;
        this.requestCounter = requestCounter;
        this.items = items;
        this.statusView = statusView;
        this.folderLabel = folderLabel;
        this.adapter = adapter;
        this.listView = listView;
    }

    @Override public void accept(Object raw) {
        List<File> full = (List<File>) raw;
        // The stale check runs before items.clear(), so an old reply never wipes a newer listing.
        if (expectedRequest != requestCounter[0]) return;
        items.clear();
        if (full == null) {
            statusView.setText("打不开这个文件夹（没有权限，或者 U 盘拔了）");
        } else {
            items.addAll(full);
            int fileCount = 0;
            // Anything that is not a directory counts as a file. For example, 5 entries with 2
            // folders gives fileCount 3 and folders 2, so the status reads 3 items plus a note
            // about 2 folders.
            for (int i = 0; i < full.size(); i++) { if (!full.get(i).isDirectory()) fileCount++; }
            int folders = full.size() - fileCount;
            if (fileCount == 0) {
                statusView.setText(folders == 0 ? "这里是空的" : AppUtils.concat("这一层没有", folderLabel, "，点文件夹进去找"));
            } else {
                statusView.setText(new StringBuilder().append(fileCount).append(" 个").append(folderLabel).append("（最近改的在前）")
                        .append(folders > 0 ? AppUtils.concatIntBetween(folders, "，", " 个文件夹") : "").toString());
            }
        }
        adapter.notifyDataSetChanged();
        // After a null listing the items stay cleared, so the dialog shows an empty list under the
        // error text.
        listView.setSelection(0);
    }
}
