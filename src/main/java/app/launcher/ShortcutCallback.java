/*
 * Backs a picker panel for one bar position. Packages already in names are rejected with a reason,
 * the cell size is the ids array, and removal clears the slot through chooseAppForSlot with null.
 * Picks go to handlePick, and the ShortcutAddConsumer built for them gets names as its
 * duplicate-check list and existing as its weight list.
 */
package app.launcher;

import java.util.ArrayList;

import app.desktop.WidgetSpec;
import launcher.ui.PanelListener;

// Panel listener for adding an app to a shortcut bar.
public final class ShortcutCallback implements PanelListener {

    public final HomeMenus host;
    public final ArrayList names;
    public final ArrayList existing;
    public final int position;
    public final WidgetSpec preset;
    public final int[] ids;
    public final boolean flag;

    public ShortcutCallback(HomeMenus host, ArrayList names, ArrayList existing, int position, WidgetSpec preset, int[] ids, boolean flag) {
        this.host = host;
        this.names = names;
        this.existing = existing;
        this.position = position;
        this.preset = preset;
        this.ids = ids;
        this.flag = flag;
    }

    @Override
    public final String rejectReason(String pkg) {
        // A null return accepts the package; any other value is the reason it is refused.
        if (names.contains(pkg)) {
            return "已经在条上了";
        } else {
            return null;
        }
    }


    @Override
    public final int[] getCellSize() {
        // Returns the stored array itself, so changes made through it are seen by later calls.
        return ids;
    }

    @Override
    public final boolean canRemove() {
        return true;
    }

    @Override
    public final boolean isFlagged() {
        return flag;
    }

    @Override
    public final void onRemove() {
        host.chooseAppForSlot(null, position);
    }

    @Override
    public final void onPick(String pkg) {
        host.handlePick(pkg,
                new ShortcutAddConsumer(this,
                        names,
                        existing,
                        position,
                        preset));
    }
}
