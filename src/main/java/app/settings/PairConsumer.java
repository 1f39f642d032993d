package app.settings;

import app.desktop.NamedValue;

import java.util.function.BiConsumer;

/** A device picked for a task condition: its address becomes the value, its name the label, then onDone runs. */
public final class PairConsumer implements BiConsumer {
    public final int kind;
    public final NamedValue item;
    public final Runnable onDone;

    public PairConsumer(int kind, NamedValue item, Runnable onDone) {
        this.kind = kind;
        this.item = item;
        this.onDone = onDone;
    }

    @Override
    public void accept(Object value, Object name) {
        // Both arguments are cast to String. A non-String argument throws before onDone runs.
        item.value = (String) value;
        item.label = (String) name;
        onDone.run();
    }
}
