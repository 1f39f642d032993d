/*
 * Click handler for the tools settings page that, whatever mode it was built with, asks the owner
 * to open the settings link keyed "acct".
 */
package app.settings;

import android.view.View;

public final class AccountClickListener implements View.OnClickListener {
    public final ToolsSettingsPage owner;
    public final int mode;

    public AccountClickListener(ToolsSettingsPage owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override public void onClick(View view) {
        // Modes 0, 1 and any other value all end in the same call.
        switch (mode) {
            case 0:
                owner.openSettingsLink("acct");
                break;
            case 1:
                owner.openSettingsLink("acct");
                break;
            default:
                owner.openSettingsLink("acct");
                break;
        }
    }
}
