/*
 * Runnable that turns editing off on its ShortcutEditor for mode 0, and turns editing on for any
 * other mode.
 */
package launcher.ui;

import app.widget.ShortcutEditor;

public final class SplitHandle implements Runnable {
    public final ShortcutEditor target;
    public final int mode;
    public SplitHandle(ShortcutEditor target, int mode) { this.mode = mode; this.target = target; }

    @Override public final void run() { switch (mode) { case 0: target.setEditing(false); break; default: target.setEditing(true); break; } }
}
