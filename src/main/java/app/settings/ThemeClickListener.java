/*
 * Click listener for the dock settings page: kind 0 opens the wall settings link, kind 1 the font
 * link, and any other kind shows the city picker.
 */
package app.settings;

import android.view.View;

public final class ThemeClickListener implements View.OnClickListener {
    public final int kind;
    public final DockSettingsPage owner;
    public ThemeClickListener(DockSettingsPage owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: owner.openSettingsLink("wall");
                return;
            case 1: owner.openSettingsLink("font");
                return;
            default: owner.showCityPicker();
                return;
        }
    }
}
