/*
 * Dialog-button listener that runs the wrapped action on click. Every mode takes the same action,
 * so mode does not change behaviour.
 */
package app.settings;

import android.content.DialogInterface;

import app.launcher.ActionRunnable3;

/** AlertDialog 按钮：点了就执行 ActionRunnable3 */
public final class DialogActionDelegate implements DialogInterface.OnClickListener {
    public final int mode;
    public final ActionRunnable3 action;
    public DialogActionDelegate(ActionRunnable3 action, int mode) { this.mode = mode; this.action = action; }
    @Override public void onClick(DialogInterface d, int w) {
        switch (mode) { case 0: action.run(); break; default: action.run(); break; }
    }
}
