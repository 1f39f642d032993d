/*
 * Records a lost window focus in a shared boolean array so other code holding that array can check
 * it later.
 */
package app.launcher;

import android.view.ViewTreeObserver;

/** 窗口一失去焦点就在 flags[0] 记下。 */
public final class WindowFocusWatcher implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final int kind;

    /**
     * Only element 0 is written, and only ever set to true; nothing here clears it, and both kind
     * branches behave the same.
     */
    public final boolean[] flags;

    public WindowFocusWatcher(boolean[] flags, int kind) {
        this.kind = kind;
        this.flags = flags;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        switch (kind) {
            case 0:
                if (!hasFocus) {
                    flags[0] = true;
                }
                return;
            default:
                if (!hasFocus) {
                    flags[0] = true;
                }
                return;
        }
    }
}
