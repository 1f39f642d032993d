package app.settings;

import android.view.View;

/** "更多设置 / 收起" of an expandable row: flips the row's key in the open set and rebuilds. */
public final class ExpandToggleListener implements View.OnClickListener {
    /**
     * open is the state when the row was drawn, so a tap on an open row closes it and a tap on a
     * closed row opens it.
     */
    public final SettingsRowBuilder owner;
    public final boolean open;
    public final String key;
    public final int mode;

    public ExpandToggleListener(SettingsRowBuilder owner, boolean open, String key, int mode) {
        this.owner = owner;
        this.open = open;
        this.key = key;
        this.mode = mode;
    }

    @Override public void onClick(View view) {
        if (open) owner.expandedKeys.remove(key);
        else owner.expandedKeys.add(key);
        // The rows are rebuilt from expandedKeys, so the click only shows up after this refresh.
        owner.refreshActivity();
    }
}
