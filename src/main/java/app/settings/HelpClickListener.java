/*
 * Opens the help page for a mode item. Whatever the mode, a click stores the item's path as the
 * page's selectedId and then opens the "help" page. The mode value therefore does not change what
 * a click does.
 */
package app.settings;

import android.view.View;

import app.sysinfo.ModeItem;

public final class HelpClickListener implements View.OnClickListener {
    public final int mode;
    public final HelpPage owner;
    public final ModeItem source;

    public HelpClickListener(HelpPage owner, ModeItem source, int mode) { this.mode = mode; this.owner = owner; this.source = source; }

    @Override public final void onClick(View view) {
        switch (mode) {
            case 0: {
            HelpPage host = owner;
            host.selectedId = source.path();
            host.openPage("help");
            break;
        }
        case 1: {
            HelpPage host = owner;
            host.selectedId = source.path();
            host.openPage("help");
            break;
        }
        default: {
            HelpPage host = owner;
            host.selectedId = source.path();
            host.openPage("help");
            break;
        }
        }
    }
}
