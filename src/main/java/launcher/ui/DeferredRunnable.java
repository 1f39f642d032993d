/*
 * Runs a delayed step for a DraggableButton. Mode 0 fires the long-tap callback and sets
 * longPressed unless a drag has begun. Any other mode fades the button's view to half alpha over
 * 300 ms unless a tap is pending.
 */
package launcher.ui;

public final class DeferredRunnable implements Runnable {
    public final int mode;
    public final DraggableButton target;

    public DeferredRunnable(DraggableButton target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                if (!target.dragging) {
                    target.longPressed = true;
                    target.onLongTap.run();
                }
                break;
            default:
                if (!target.tapPending) {
                    target.view.animate().alpha(0.5f).setDuration(300).start();
                }
                break;
        }
    }
}
