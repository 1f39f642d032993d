/*
 * Rebuilds a strip of filter switches from scratch each time it runs. The strip holds an optional
 * media-type group, then a spacer, an all-folders switch and one switch per folder. The
 * one-element selectedTypes and selectedFolders arrays hold the current choice. They are handed to
 * the click tasks along with the same refresh callbacks and selection listener, so the switches
 * and this builder read and change one shared selection.
 */
package app.settings;

import static app.ui.UiStyle.dp;

import android.view.View;
import android.widget.LinearLayout;

import app.launcher.AppUtils;
import app.launcher.BackgroundTask2;
import app.launcher.TaskRunnable;
import app.launcher.UiTask;
import cn.elrerex.launcher.SettingsActivity;

import java.util.LinkedHashMap;
import java.util.List;

/** 重建筛选条：可选的类型（全部/图片/视频），再加「所有文件夹」和各个文件夹 */
public final class CategoryListBuilder implements Runnable {
    public final SettingsActivity activity;
    public final LinearLayout container;
    public final boolean showTypes;
    public final String[] selectedTypes;
    public final String[] selectedFolders;
    public final LinkedHashMap labels;
    public final List folderNames;
    public final Runnable[] callbacks;
    public final TaskRunnable listener;

    public CategoryListBuilder(LinearLayout container, boolean showTypes, SettingsActivity activity,
            String[] selectedTypes, Runnable[] callbacks, TaskRunnable listener, String[] selectedFolders,
            List folderNames, LinkedHashMap labels) {
        this.activity = activity;
        this.container = container;
        this.showTypes = showTypes;
        this.selectedTypes = selectedTypes;
        this.selectedFolders = selectedFolders;
        this.labels = labels;
        this.folderNames = folderNames;
        this.callbacks = callbacks;
        this.listener = listener;
    }

    @Override public void run() {
        // Clearing first keeps repeated runs from stacking a second copy of every switch.
        container.removeAllViews();
        Runnable[] refresh = callbacks;
        TaskRunnable onSelected = listener;
        if (showTypes) {
            // Each entry pairs the stored type key with its shown label. A type's switch starts on
            // when its key equals selectedTypes[0].
            String[][] types = {{"all", "全部"}, {"image", "图片"}, {"video", "视频"}};
            for (String[] info : types)
                ImagePicker.addSwitch(activity, container, info[1], info[0].equals(selectedTypes[0]), new UiTask(selectedTypes, info, refresh, onSelected, 4));
            View spacer = new View(activity);
            // A blank view 12dp wide and 1px tall separates the type group from the folder group.
            container.addView(spacer, new LinearLayout.LayoutParams(dp(activity, 12), 1));
        }
        // A null selectedFolders[0] means no single folder is chosen, so the all-folders switch
        // starts on.
        ImagePicker.addSwitch(activity, container, "所有文件夹", selectedFolders[0] == null, new BackgroundTask2(selectedFolders, refresh, onSelected));
        for (String folder : (List<String>) folderNames)
            ImagePicker.addSwitch(activity, container, AppUtils.newBuilderWith(folder, " ").append(labels.get(folder)).toString(), folder.equals(selectedFolders[0]), new UiTask(selectedFolders, folder, refresh, onSelected, 5));
    }
}
