/*
 * Places one WidgetSpec into a LayoutConfig column when delivered as a RecipeCallback. First it
 * passes each entry in names to layout.removeFromOtherSlots with the target index. If asked, it
 * then blanks package slots elsewhere, and last it writes value at index.
 */
package app.launcher;

import app.desktop.LayoutConfig;
import app.desktop.RecipeCallback;
import app.desktop.WidgetSpec;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 把 names 逐个交给 layout.clearDuplicateSlots，再把 value 写进 index 这格；
 * replaceEmpty 且 value 是包时，别的格子里的包换成空格子。
 */
public final class ColumnBinder implements RecipeCallback {
    public final ArrayList names;
    public final int index;
    public final boolean replaceEmpty;
    public final WidgetSpec value;
    public ColumnBinder(ArrayList names, int index, boolean replaceEmpty, WidgetSpec value) {
        this.names = names;
        this.index = index;
        this.replaceEmpty = replaceEmpty;
        this.value = value;
    }

    @Override
    public final void deliver(LayoutConfig layout) {
        ArrayList nameList;
        int slot;
        slot = 0;
        nameList = this.names;
        Iterator iterator = nameList.iterator();
        while (iterator.hasNext()) {
            layout.removeFromOtherSlots((String) iterator.next(), this.index);
        }
        WidgetSpec spec = this.value;
        if (this.replaceEmpty && spec.isPackage()) {
            int arrLen = layout.slots.length;
            // Example: four slots, index 1, with packages in slots 1 and 3. Slot 3 gets a fresh
            // empty WidgetSpec, slot 1 is skipped, and slot 1 then receives value.
            while (slot < arrLen) {
                // 别的格子里的包换成空格子
                if (slot != this.index) {
                    if (layout.slots[slot].isPackage()) {
                        WidgetSpec sl0t = new WidgetSpec();
                        layout.slots[slot] = sl0t;
                    }
                }
                slot++;
            }
        }
        layout.slots[this.index] = spec;
    }
}
