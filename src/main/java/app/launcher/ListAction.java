package app.launcher;

import java.util.ArrayList;
import java.util.function.Consumer;

import app.desktop.LyricStyle;
import app.ui.FontOption;

/**
 * Applies the entry picked from a list to a LyricStyle; kind 3 sets the font from a list of
 * FontOption.
 */
public final class ListAction implements Consumer<LyricStyle> {
    public final ArrayList list;
    public final int index;
    public final int kind;

    public ListAction(ArrayList list, int index, int kind) {
        this.list = list;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void accept(LyricStyle style) {
        // kind is not read: every instance sets the font. The list must therefore hold FontOption
        // entries and index must be in range, or the cast or the get throws.
        style.font = ((FontOption) list.get(index)).key;
    }
}
