package app.launcher;

import android.graphics.drawable.Drawable;

import java.util.function.Supplier;

import app.settings.SettingsRowBuilder;
import app.widget.ShortcutPanel;

/**
 * Icon looked up when a picker row is drawn; kind 1 is the shortcut icon of the action key.
 */
public final class LookupSupplier implements Supplier<Drawable> {
    public final SettingsRowBuilder page;
    public final String key;
    public final int kind;

    public LookupSupplier(SettingsRowBuilder page, String key, int kind) {
        this.page = page;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public Drawable get() {
        // The icon is looked up again on every get and never cached; kind is not read.
        return ShortcutPanel.iconFor(page.activity, key);
    }
}
