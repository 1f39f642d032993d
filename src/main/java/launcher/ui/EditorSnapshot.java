/*
 * Undo entry pairing a canvas layout with its own copy of the position map, so later changes to
 * the live map leave the snapshot unchanged.
 */
package launcher.ui;

import java.util.HashMap;

import layout.CanvasLayout;

public final class EditorSnapshot {
    public final CanvasLayout layout;
    public final HashMap positions;

    public EditorSnapshot(CanvasLayout layout, HashMap positions) {
        this.layout = layout;
        this.positions = new HashMap<>(positions);
    }
}
