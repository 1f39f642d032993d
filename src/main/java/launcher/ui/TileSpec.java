/*
 * Label, action and icon source for a kind-0 picker tile; the first constructor leaves the
 * supplier null so AppAdapter draws a gradient icon from kind, and the second sets kind to 0.
 */
package launcher.ui;

import java.util.function.Supplier;

public final class TileSpec {
    public final int kind;
    public final Supplier iconSupplier;
    public final String label;
    public final Runnable action;

    public TileSpec(int kind, String label, Runnable runnable) {
        this.kind = kind;
        this.iconSupplier = null;
        this.label = label;
        this.action = runnable;
    }

    public TileSpec(Supplier iconSupplier, String label, Runnable runnable) {
        this.kind = 0;
        this.iconSupplier = iconSupplier;
        this.label = label;
        this.action = runnable;
    }
}
