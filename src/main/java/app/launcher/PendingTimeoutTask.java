/*
 * Performs the second half of a sidebar reorder. It permutes the activity's window frames and
 * last-used times across the listed slots, raises the right window, then hands the same
 * permutation to the recipe store and focuses the first slot. SidebarController builds the task
 * and either runs it at once or passes it to a thumbnail reveal, and the task clears the
 * controller's busy flag when it runs.
 */
package app.launcher;

import android.os.SystemClock;

import cn.elrerex.launcher.HomeActivity;
import layout.SplitLayout;
import launcher.ui.WindowFrame;

public final class PendingTimeoutTask implements Runnable {
    public final int[] slotIndices;
    public final int[] targetIndices;
    public final String packageName;
    public final SidebarController controller;
    public final WindowFrame window;
    public final WindowFrame newWindow;
    public final boolean animated;

    public PendingTimeoutTask(SidebarController controller, int[] skip, int[] localIdx, String fromSlot, WindowFrame picked, boolean animated, WindowFrame newWindow) {
        this.controller = controller;
        this.slotIndices = skip;
        this.targetIndices = localIdx;
        this.packageName = fromSlot;
        this.window = picked;
        this.animated = animated;
        this.newWindow = newWindow;
    }

    @Override
    public void run() {
        // Busy is cleared before the maximize check, so the controller accepts new requests even
        // when the split has left maximize mode since the task was scheduled.
        controller.busy = false;
        HomeActivity host = controller.activity;
        SplitLayout sp = host.splitLayout;
        if (sp.maximizeState == null) {
            return;
        }
        sp.snapshotRects();
        int[] saved = this.slotIndices;
        // Frames and times are copied out first, because the writes below overwrite entries that
        // later targets still read. For example, slots {3,5} with targets {1,0} swap the two
        // frames.
        WindowFrame[] tmpF = new WindowFrame[saved.length];
        long[] tmpT = new long[saved.length];
        int k = 0;
        while (k < saved.length) {
            tmpF[k] = host.windowFrames[saved[k]];
            tmpT[k] = host.lastUsed[saved[k]];
            ++k;
        }
        k = 0;
        while (k < this.slotIndices.length) {
            host.windowFrames[this.slotIndices[k]] = tmpF[this.targetIndices[k]];
            // Each moved frame is told its new slot index.
            host.windowFrames[this.slotIndices[k]].setSlotIndex(this.slotIndices[k]);
            host.lastUsed[this.slotIndices[k]] = tmpT[this.targetIndices[k]];
            ++k;
        }
        String pkg = this.packageName;
        WindowFrame picked = this.window;
        boolean animated = this.animated;
        // A non-null package means a new app is going into the main slot: the picked frame is
        // dropped from the start rectangles and the main slot is stamped as just used.
        if (pkg != null) {
            sp.startRects.remove(picked);
            host.lastUsed[this.slotIndices[0]] = SystemClock.uptimeMillis();
            if (!animated) {
                this.newWindow.setWindowOnTop(true);
            }
        } else if (!animated) {
            picked.setWindowOnTop(true);
        }
        // The recipe store receives the same slot and target arrays and the package, using mode 2
        // of MultiTask.
        host.recipeStore.load(new MultiTask(this.slotIndices, this.targetIndices, pkg, 2));
        host.focusSlot(this.slotIndices[0]);
    }
}
