/*
 * Runs one slot action on a GridLayoutConfig, chosen by mode.
 */
package launcher.ui;

/** 框面板用的"按格号操作"闭包：0 选内容，1 设为主窗，其余删除这一格。 */
public final class BoardActionRunnable implements Runnable {
    public final GridLayoutConfig host;
    public final int slot;
    public final int mode;

    public BoardActionRunnable(GridLayoutConfig host, int slot, int mode) {
        this.host = host;
        this.slot = slot;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: host.selectSlot(slot); break;
            // reset runs before the change; then the config is flagged dirty and redrawn so the
            // new main slot shows.
            case 1: host.reset(); host.canvas.mainSlot = slot; host.dirty = true; host.refresh(); break;
            default: host.removeSlot(slot);
        }
    }
}
