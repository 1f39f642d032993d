/*
 * Runnable for an island view: mode 0 clears the pending text and sticky flag before refreshing,
 * and any other mode only refreshes.
 */
package launcher.ui;

public final class ResetTask implements Runnable {
    public final int mode;
    public final IslandView owner;

    public ResetTask(IslandView islandView, int mode) {
        this.mode = mode;
        this.owner = islandView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                IslandView islandView = this.owner;
                islandView.pendingText = null;
                islandView.pendingSticky = false;
                islandView.refresh();
                break;
            default:
                this.owner.refresh();
                break;
        }
    }
}
