/*
 * Click handler for one preset board. When fill is false it only shows a toast. Otherwise it
 * closes the menu sheet and swaps the editor's canvas for the given layout, with all of that
 * layout's slots selected.
 */
package launcher.ui;

import android.view.View;

import layout.CanvasLayout;

/** Applies a preset grid to the editor, or explains why it does not fit this screen. */
public final class BoardApplyListener implements View.OnClickListener {
    public final GridLayoutConfig editor;
    public final boolean fill;
    public final int width;
    public final int height;
    public final int[] cells;
    public final CanvasLayout layout;

    public BoardApplyListener(GridLayoutConfig editor, boolean fill, int width, int height, int[] cells,
            CanvasLayout layout) {
        this.editor = editor;
        this.fill = fill;
        this.width = width;
        this.height = height;
        this.cells = cells;
        this.layout = layout;
    }

    @Override
    public final void onClick(View v) {
        GridLayoutConfig editor = this.editor;
        // The toast message embeds this board's width and height together with cells[0] and
        // cells[1].
        if (!fill) {
            editor.actions.showToast("\u8FD9\u5757\u5C4F\u4E0A " + width + " \u00D7 " + height
                    + " \u7684\u6BCF\u4E2A\u7A97\u53E3\u53EA\u6709 " + cells[0] + " \u00D7 " + cells[1] + " \u50CF\u7D20\uFF0C\u653E\u4E0D\u4E0B\u5E94\u7528");
            return;
        }
        editor.actions.activity.menuSheet.hide();
        // The old selection is cleared before the canvas swap, so only the new layout's slots end
        // up selected.
        editor.clearSelection();
        editor.canvas = layout;
        editor.selected.addAll(editor.canvas.slotList());
        // Widget specs are emptied and focus is reset to -1 for the new boxes; dirty plus refresh
        // then redraws the editor.
        editor.widgetSpecs.clear();
        editor.focusIndex = -1;
        editor.dirty = true;
        editor.refresh();
    }
}
