package app.launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import app.ui.UiStyle;

/**
 * Tints the buttons once the dialog is shown (they exist only then). Kind 1, the key-capture
 * dialog, also keeps its positive button off until a key is caught.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final int kind;

    public DialogShowListener(AlertDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onShow(DialogInterface d) {
        // Tinting applies to every kind.
        UiStyle.tintDialogButtons(dialog);
        if (kind == 1) {
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // getButton gives null when the dialog has no positive button.
            if (positive != null) positive.setEnabled(false);
        }
    }
}
