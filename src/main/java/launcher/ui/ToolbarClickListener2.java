/*
 * Each instance handles one grid-editor toolbar button, chosen by action 0 to 4, and any other
 * value acts as done. Branches either rewrite the shared GridLayoutConfig state (canvas,
 * widgetSpecs, selection), then reset focusIndex to -1, set dirty and call refresh, or open a
 * panel or action list in the activity's menuSheet whose items call back into the editor. Undo
 * pops EditorSnapshot entries from editor.undoStack.
 */
package launcher.ui;

import app.launcher.ActionRunnable3;
import app.launcher.HomeActions;
import app.launcher.UiUpdateTask;
import app.desktop.LayoutConfig;
import app.settings.MultiClickListener;
import app.ui.UiStyle;
import layout.Box;
import layout.CanvasLayout;
import layout.SplitNode;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrerex.launcher.qcom.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/** Editor toolbar buttons, picked by {@code action}: undo, split presets, adopt the current layout, clear, cancel and done. */
public final class ToolbarClickListener2 implements View.OnClickListener {
    public final GridLayoutConfig editor;
    public final int action;

    public ToolbarClickListener2(GridLayoutConfig editor, int action) {
        this.editor = editor;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                {
                    GridLayoutConfig editor = this.editor;
                    // An empty stack only shows a toast; otherwise the newest snapshot restores
                    // both the layout and the widget specs.
                    ArrayDeque undoStack = editor.undoStack;
                    if (undoStack.isEmpty()) {
                        editor.actions.showToast("\u6ca1\u6709\u53ef\u4ee5\u64a4\u9500\u7684\u4e86");
                    } else {
                        EditorSnapshot snapshot = (EditorSnapshot) undoStack.pop();
                        editor.canvas = snapshot.layout;
                        // The map is cleared and refilled in place rather than replaced, so every
                        // holder of editor.widgetSpecs sees the restored entries.
                        HashMap colorMap = editor.widgetSpecs;
                        colorMap.clear();
                        colorMap.putAll(snapshot.positions);
                        editor.focusIndex = -1;
                        editor.dirty = true;
                        editor.refresh();
                    }
                    return;
                }
            case 1:
                {
                    GridLayoutConfig editor = this.editor;
                    Context context = editor.getContext();
                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    // The pairs are transposed between orientations: portrait {1, 2} becomes
                    // landscape {2, 1}, and so on across the seven presets, while square ones such
                    // as {2, 2} and {3, 3} appear in both.
                    int[][] presets = editor.portrait
                            ? new int[][]{{1, 2}, {1, 3}, {2, 2}, {2, 3}, {2, 4}, {3, 3}, {3, 4}}
                            : new int[][]{{2, 1}, {3, 1}, {2, 2}, {3, 2}, {4, 2}, {3, 3}, {4, 3}};
                    LinearLayout barRow = new LinearLayout(context);
                    barRow.setOrientation(LinearLayout.HORIZONTAL);
                    barRow.addView(UiStyle.createTextView(context, "\u7559\u4e00\u6761\u7ec4\u4ef6\u6761\uff1a", 14.0f, UiStyle.disabledColor),
                            new LinearLayout.LayoutParams(-2, -2));
                    String[] barLabels = {"\u4e0d\u7559", "\u5e95\u90e8", "\u9876\u90e8"};
                    // Filled in below so the chips can rebuild the preset list.
                    Runnable[] rebuildHolder = new Runnable[1];
                    // Three chips, one per bar mode 0 to 2. The chip equal to editor.widgetBarMode
                    // starts selected, and each listener receives rebuildHolder, whose slot is
                    // still empty at this point.
                    for (int i = 0; i < 3; i++) {
                        TextView chip = UiStyle.createTabButton(context, barLabels[i], editor.widgetBarMode == i,
                                new MultiClickListener(editor, i, rebuildHolder, 3));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                        params.leftMargin = UiStyle.dpToPx(context, 8.0f);
                        barRow.addView(chip, params);
                    }
                    LinearLayout presetList = new LinearLayout(context);
                    presetList.setOrientation(LinearLayout.VERTICAL);
                    UiUpdateTask rebuild = new UiUpdateTask(editor, barRow, context, presetList, presets, 7);
                    // The task is stored in the holder before its first run, so the chip listeners
                    // created above can reach it; running it now fills presetList.
                    rebuildHolder[0] = rebuild;
                    rebuild.run();
                    // The preset list is placed above the bar-mode row in the panel.
                    layout.addView(presetList, new LinearLayout.LayoutParams(-1, -2));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                    params.topMargin = UiStyle.dpToPx(context, 14.0f);
                    layout.addView(barRow, params);
                    editor.actions.activity.menuSheet.addPanel("\u628a\u753b\u5e03\u5747\u5206\u6210\u51e0\u4e2a\u4e00\u6837\u5927\u7684\u6846",
                            "\u5217 \u00d7 \u884c\u3002\u5212\u6389\u7684\u662f\u8fd9\u5757\u5c4f\u4e0a\u7a97\u53e3\u4f1a\u5c0f\u4e8e\u4e0b\u9650\u7684\uff1b\u94fa\u597d\u4e4b\u540e\u8fd8\u80fd\u5408\u5e76\u3001\u5220\u9664\u3001\u6539\u5927\u5c0f",
                            layout);
                    return;
                }
            case 2:
                {
                    GridLayoutConfig editor = this.editor;
                    HomeActions actions = editor.actions;
                    // Copies the stored recipe's tree for the editor's orientation into a fresh
                    // canvas sized for that orientation.
                    LayoutConfig appLayout = actions.activity.recipeStore.getRecipe();
                    editor.clearSelection();
                    boolean portrait = editor.portrait;
                    SplitNode tree = appLayout.currentTree(portrait);
                    CanvasLayout copy = CanvasLayout.forOrientation(portrait);
                    if (tree != null) {
                        // The tree is laid out over the whole canvas, from 0,0 across cols × rows;
                        // a null tree leaves the canvas with no boxes.
                        CanvasLayout.addBoxesFromTree(copy, tree, 0, 0, copy.cols, copy.rows);
                        // No copied box keeps a zero or negative size; for example, a width of 0
                        // becomes 1.
                        for (Box box : (ArrayList<Box>) copy.boxes) {
                            box.width = Math.max(1, box.width);
                            box.height = Math.max(1, box.height);
                        }
                    }
                    editor.canvas = copy;
                    // Every box of the adopted layout starts selected, as after a preset is
                    // applied.
                    editor.selected.addAll(copy.slotList());
                    editor.focusIndex = -1;
                    editor.dirty = true;
                    editor.refresh();
                    actions.showToast("\u5df2\u7ecf\u6309\u73b0\u5728\u7684\u5e03\u5c40\u6446\u597d\u6846\uff0c\u6539\u4e00\u6539\u5c31\u662f\u81ea\u5df1\u7684");
                    return;
                }
            case 3:
                {
                    GridLayoutConfig editor = this.editor;
                    // Clearing asks for confirmation through a one-item action list; on an empty
                    // canvas this button does nothing.
                    if (!editor.canvas.boxes.isEmpty()) {
                        ArrayList<ActionItem> items = new ArrayList<>();
                        // ActionItem.of sets dismiss, so the sheet draws this entry in the danger
                        // colour; choosing it runs EditorTask with code 1.
                        items.add(ActionItem.of(R.drawable.ic_trash,
                                "\u6e05\u7a7a\uff0c\u4ece\u4e00\u7247\u7a7a\u767d\u5f00\u59cb", new EditorTask(editor, 1)));
                        editor.actions.activity.menuSheet.addActions("\u628a\u753b\u5e03\u4e0a\u7684\u6846\u5168\u90e8\u5220\u6389\uff1f",
                                "\u6846\u91cc\u653e\u7684\u4e1c\u897f\u4e5f\u4e00\u8d77\u6e05\u6389\uff1b\u70b9\u9519\u4e86\u53ef\u4ee5\u64a4\u9500",
                                items);
                    }
                    return;
                }
            case 4:
                // Calls close directly, unlike the default branch, which first checks for empty
                // boxes and then calls finishEdit.
                this.editor.close();
                return;
            default:
                {
                    GridLayoutConfig editor = this.editor;
                    // Any other action value means done: an empty canvas only gets a toast, and
                    // the editor stays open.
                    boolean empty = editor.canvas.boxes.isEmpty();
                    HomeActions actions = editor.actions;
                    if (empty) {
                        actions.showToast("\u8fd8\u4e00\u4e2a\u6846\u90fd\u6ca1\u753b\u3002\u753b\u51e0\u4e2a\uff0c\u6216\u8005\u70b9\u300c\u53d6\u6d88\u300d\u9000\u51fa");
                    } else {
                        // Collects the ids of boxes whose spec is empty. For example, boxes 1, 2
                        // and 3 with only box 2 empty give [2] and a sheet whose title carries the
                        // count 1.
                        ArrayList<Integer> emptyIds = new ArrayList<>();
                        for (Box box : (ArrayList<Box>) editor.canvas.boxes) {
                            if (editor.specAt(box.id).isEmptySpec()) {
                                emptyIds.add(box.id);
                            }
                        }
                        // With no empty boxes the edit finishes at once; otherwise the user picks
                        // between the two options below.
                        if (emptyIds.isEmpty()) {
                            editor.finishEdit();
                        } else {
                            ArrayList<ActionItem> items = new ArrayList<>();
                            // Both options pass dismiss as false, so neither is drawn in the
                            // danger colour; ActionRunnable3 with code 18 receives the list of
                            // empty ids.
                            items.add(new ActionItem(R.drawable.ic_trash, new ActionRunnable3(18, editor, emptyIds),
                                    "\u5220\u6389\u7a7a\u6846\uff08\u63a8\u8350\uff09", false));
                            items.add(new ActionItem(R.drawable.ic_layout, new EditorTask(editor, 0),
                                    "\u7559\u7740\uff0c\u663e\u793a\u6210\u7a7a\u6846", false));
                            actions.activity.menuSheet.addActions("\u8fd8\u6709 " + emptyIds.size() + " \u4e2a\u7a7a\u6846",
                                    "\u7a7a\u6846\u5728\u684c\u9762\u4e0a\u662f\u4e00\u4e2a\u300c\u653e\u5165\u5e94\u7528\u6216\u7ec4\u4ef6\u300d\u7684\u683c\u5b50",
                                    items);
                        }
                    }
                    return;
                }
        }
    }
}
