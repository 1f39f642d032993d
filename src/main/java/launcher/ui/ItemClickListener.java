/*
 * Forwards a click on a dock item to the owner's callbacks. Kind 0 passes the stored value to
 * handleSpecialAction, and any other kind passes it to launchApp.
 */
package launcher.ui;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public final String value;
    public final int kind;
    public final DockPanel owner;

    public ItemClickListener(DockPanel owner, String value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        if (kind == 0) {
            owner.callbacks.handleSpecialAction(value);
        } else {
            owner.callbacks.launchApp(value);
        }
    }
}
