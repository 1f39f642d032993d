/*
 * Opens a menu on a long click for either a DockPanel item or a ShortcutPanel cell, and returns
 * true so the long click is consumed. Kinds 0, 1 and 2 all show the dock item menu with the stored
 * value and position. The ShortcutPanel constructor sets kind 3, which takes the default branch.
 */
package launcher.ui;

import android.view.View;
import android.view.ViewGroup;

import app.launcher.HomeActions;
import app.voice.DispatchTask;
import app.widget.LauncherHost;
import app.widget.ShortcutPanel;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final int position;
    public final int kind;
    public final ViewGroup owner;
    public final String value;

    public ItemLongClickListener(DockPanel owner, String value, int position, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.position = position;
    }

    public ItemLongClickListener(ShortcutPanel owner, int position, String value) {
        kind = 3;
        this.owner = owner;
        this.position = position;
        this.value = value;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (kind) {
            case 0:
                ((DockPanel) owner).callbacks.activity.menus.showDockItemMenu(value, position);
                return true;

            case 1:
                ((DockPanel) owner).callbacks.activity.menus.showDockItemMenu(value, position);
                return true;

            case 2:
                ((DockPanel) owner).callbacks.activity.menus.showDockItemMenu(value, position);
                return true;

            default:
                ShortcutPanel panel = (ShortcutPanel) owner;
                View.OnLongClickListener delegate = panel.longClickListener;
                // The panel's own long-click listener, if it has one, is wrapped in a DispatchTask
                // and handed to the cell menu. With no listener, null is passed instead.
                DispatchTask chain = delegate == null ? null : new DispatchTask(1, panel, delegate);
                LauncherHost host = ShortcutPanel.host;
                // The host is a static field of ShortcutPanel. When it is null no menu appears,
                // but the long click is still reported as handled.
                if (host != null) {
                    boolean portrait = panel.isPortrait();
                    // A null value becomes an empty name.
                    String name = value == null ? "" : value;
                    ((HomeActions) host).showCellMenu(portrait, position, name, null, chain);
                }
                return true;
        }
    }
}
