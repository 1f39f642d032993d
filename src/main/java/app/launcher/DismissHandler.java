/*
 * When the dialog closes, this clears UpdateChecker's showing flag. If asked to, it also keeps the
 * choice state as the deferred update.
 */
package app.launcher;

import android.content.DialogInterface;

import app.action.ChoiceState;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final boolean applyOnDismiss;
    public final boolean[] flags;
    public final ChoiceState target;

    public DismissHandler(boolean applyOnDismiss, boolean[] flags, ChoiceState choiceState) {
        this.applyOnDismiss = applyOnDismiss;
        this.flags = flags;
        this.target = choiceState;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialog) {
        UpdateChecker.dialogShowing = false;
        // flags[0] is shared with the dialog's other listeners. The target is stored only when
        // applyOnDismiss is set and flags[0] is still false.
        if (this.applyOnDismiss && !this.flags[0]) {
            UpdateChecker.deferredUpdate = this.target;
        }
    }
}
