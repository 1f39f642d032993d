package launcher.ui;

import layout.CanvasLayout;

/**
 * Choices in the layout editor's confirmation sheets: kind 0 keeps the empty boxes and finishes
 * editing; kind 1 clears the canvas (reset first, so the clearing can be undone).
 */
public final class EditorTask implements Runnable {
    public final GridLayoutConfig editor;
    public final int kind;

    public EditorTask(GridLayoutConfig editor, int kind) {
        this.editor = editor;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                editor.finishEdit();
                break;
            // Any kind other than 0 clears the canvas.
            default:
                // This pushes the current canvas and contents onto the undo stack before they are
                // replaced.
                editor.reset();
                editor.canvas = CanvasLayout.forOrientation(editor.portrait);
                editor.widgetSpecs.clear();
                editor.clearSelection();
                // dirty makes refresh drop the cached tree and marks the layout as changed.
                editor.dirty = true;
                editor.refresh();
                break;
        }
    }
}
