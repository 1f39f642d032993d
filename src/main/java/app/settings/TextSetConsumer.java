/*
 * Sets the NamedValue's label from the given string and then runs the update callback. Both kinds
 * do exactly the same, so kind has no effect.
 */
package app.settings;

import app.desktop.NamedValue;

import java.util.function.Consumer;

public final class TextSetConsumer implements Consumer {
    public final int kind;
    public final NamedValue owner;
    public final Runnable callback;

    public TextSetConsumer(NamedValue newItem, Runnable onUpdate, int type) {
        this.kind = type;
        this.owner = newItem;
        this.callback = onUpdate;
    }

    @Override
    public final void accept(Object val) {
        switch (this.kind) {
        case 0:
            // A non-String value fails the cast with ClassCastException before the label or
            // callback is touched.
            this.owner.label = (String) val;
            this.callback.run();
            break;
        default:
            this.owner.label = (String) val;
            this.callback.run();
        }
    }
}
