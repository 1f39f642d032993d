/*
 * Styles an alert dialog's buttons once it is shown, then gives the positive button a
 * DownloadClickListener. That listener receives the shared flags array, the choice state, the
 * other buttons and the status view.
 */
package app.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import app.action.ChoiceState;
import app.ui.UiStyle;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final Activity activity;
    public final TextView statusView;
    public final AlertDialog dialog;
    public final boolean[] flags;
    public final ChoiceState listener;

    public DialogShowListener2(AlertDialog alertDialog, boolean[] flags, Activity activity, ChoiceState choiceState, TextView textView) {
        this.dialog = alertDialog;
        this.flags = flags;
        this.activity = activity;
        this.listener = choiceState;
        this.statusView = textView;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // Dialog buttons only exist after the dialog is shown, which is why this work is done in
        // onShow. -1 is the positive button, and it must exist because its colour is set without a
        // null check.
        Button positive = this.dialog.getButton(-1);
        // Negative and neutral buttons; either may be absent.
        Button[] buttons = {this.dialog.getButton(-2), this.dialog.getButton(-3)};
        positive.setTextColor(UiStyle.highlightColor);
        for (int i = 0; i < 2; i++) {
            Button button = buttons[i];
            if (button != null) {
                button.setTextColor(UiStyle.highlightColor);
            }
        }
        // Setting the listener on the Button itself replaces the dialog's own handling, so a click
        // no longer dismisses the dialog automatically. DownloadClickListener then decides when
        // the dialog closes.
        positive.setOnClickListener(new DownloadClickListener(this.flags, this.activity, this.dialog, this.listener, positive, buttons, this.statusView));
    }
}
