/*
 * Performs one of two board edits on a GridLayoutConfig: placing the default widget bar in a slot,
 * or merging a slot with a neighbouring box. A merge grows the slot's box to the bounding
 * rectangle of both boxes and removes the neighbour box and its spec. If the neighbour was
 * mainSlot, that role passes to the merged slot.
 */
package launcher.ui;

import app.desktop.WidgetSpec;
import layout.Box;
import layout.CanvasLayout;

import java.util.Arrays;

/** 放组件条与合并邻格两类动作，闭包携格号与目标框。 */
public final class SwapRunnable implements Runnable {
    public final GridLayoutConfig host;
    public final int mode; // 0=放组件条 1=合并
    public final int index;
    /**
     * In mode 0 this is the slot's own box, passed to resolveKey; in mode 1 it is the neighbour to
     * absorb.
     */
    public final Box origin;

    // 放组件条
    public SwapRunnable(GridLayoutConfig host, Box origin, int slot) {
        this.host = host;
        this.mode = 0;
        this.origin = origin;
        this.index = slot;
    }
    // 合并
    public SwapRunnable(GridLayoutConfig host, int slot, Box target) {
        this.host = host;
        this.mode = 1;
        this.origin = target;
        this.index = slot;
    }

    @Override
    public void run() {
        switch (mode) {
        case 0: {
            // 组件条默认顺序：天气·媒体·时钟
            WidgetSpec bar = WidgetSpec.ofBar(Arrays.asList("weather", "media", "clock"), null);
            // resolveKey 返回非空表示不能放，只弹出提示
            String block = host.resolveKey("bar", origin);
            // A blocked placement does not touch the layout and skips reset.
            if (block != null) host.actions.showToast(block);
            else {
                host.reset(); host.widgetSpecs.put(index, bar); host.dirty = true; host.refresh();
            }
            return;
        }
        default: {
            host.reset();
            CanvasLayout canvas = host.canvas;
            // Neighbourhood is checked again when the action runs, not only when the menu listed
            // it. If the boxes no longer touch, one undoStack entry is popped and only refresh
            // follows.
            if (!canvas.areNeighbors(index, origin.id)) { host.undoStack.pop(); break; }
            Box ta = canvas.findBySlot(index), tb = canvas.findBySlot(origin.id);
            int nx = Math.min(ta.x, tb.x), ny = Math.min(ta.y, tb.y);
            int nr = Math.max(ta.right(), tb.right()), nb = Math.max(ta.bottom(), tb.bottom());
            canvas.boxes.remove(tb); ta.x = nx; ta.y = ny; ta.width = nr - nx; ta.height = nb - ny;
            if (canvas.mainSlot == origin.id) canvas.mainSlot = index;
            // cachedTree is cleared because the set of boxes changed, and focus moves to the
            // merged slot.
            canvas.cachedTree = null; host.widgetSpecs.remove(Integer.valueOf(origin.id)); host.dirty = true; host.focusIndex = index;
            break;
        }
        }
        // Only the merge path reaches this line; mode 0 returns earlier.
        host.refresh();
    }
}
