/*
 * Immutable picker entry whose kind decides which fields AppAdapter reads: 0 uses source, 1 uses
 * info and items, and any other kind uses entry and subtitle.
 */
package launcher.ui;

import java.util.ArrayList;

import app.action.LabelledText;
import app.desktop.ItemGroup;

public final class TileItem {
    public final int kind;
    public final TileSpec source;
    public final ItemGroup info;
    public final ArrayList items;
    public final LabelledText entry;
    public final String subtitle;

    public TileItem(int kind, TileSpec source, ItemGroup info, ArrayList items, LabelledText entry, String subtitle) {
        this.kind = kind;
        this.source = source;
        this.info = info;
        this.items = items;
        this.entry = entry;
        this.subtitle = subtitle;
    }
}
