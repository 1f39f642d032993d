/*
 * Runnable posted to rebuild a ShortcutPanel later. Action 0 forces relayout(true). Every other
 * action value runs relayout(false), which skips the rebuild when the panel's state and size are
 * unchanged.
 */
package app.widget;

public final class RefreshTask implements Runnable {
    public final int action;
    public final ShortcutPanel owner;
    public RefreshTask(ShortcutPanel owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override public final void run() {
        switch (this.action) {
            case 0:
                owner.relayout(true);
                return;
            case 1:
                owner.relayout(false);
                return;
            case 2:
                owner.relayout(false);
                return;
            case 3:
                owner.relayout(false);
                return;
            default:
                owner.relayout(false);
                return;
        }
    }
}
