/*
 * Clears the static KeyMapService.remoteHandler when the dialog is dismissed, so a handler set
 * while the dialog was open does not outlive it.
 */
package app.settings;

import android.content.DialogInterface;

import cn.elrerex.launcher.system.KeyMapService;

public final class KeyMapDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        KeyMapService.remoteHandler = null;
    }
}
