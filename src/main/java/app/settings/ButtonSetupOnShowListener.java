/*
 * When the dialog opens, disables its positive button and gives its neutral button a
 * ClickDispatcher2 bound to the KeymapTaskPage and that button. Setting a listener directly on the
 * button replaces the AlertDialog's own handler, so a neutral click no longer dismisses the dialog
 * by itself.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.launcher.ClickDispatcher2;

public final class ButtonSetupOnShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final KeymapTaskPage page;

    public ButtonSetupOnShowListener(AlertDialog alertDialog, KeymapTaskPage page) {
        this.dialog = alertDialog;
        this.page = page;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = this.dialog;
        // -1 and -3 are AlertDialog.BUTTON_POSITIVE and BUTTON_NEUTRAL; getButton returns null for
        // a button the builder never added, hence each null check.
        View positiveButton = alertDialog.getButton(-1);
        if (positiveButton != null) {
            positiveButton.setEnabled(false);
        }
        View neutralButton = alertDialog.getButton(-3);
        if (neutralButton != null) {
            neutralButton.setOnClickListener(new ClickDispatcher2(19, page, neutralButton));
        }
    }
}
