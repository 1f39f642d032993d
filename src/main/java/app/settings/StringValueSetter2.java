/*
 * Stores a received number as a decimal string in a key binding's parameter, so 42 becomes "42".
 * Both kinds store it the same way.
 */
package app.settings;

import app.desktop.KeyBinding;

import java.util.function.IntConsumer;

public final class StringValueSetter2 implements IntConsumer {
    public final KeyBinding binding;
    public final int kind;

    public StringValueSetter2(KeyBinding keyBinding, int i) {
        this.kind = i;
        this.binding = keyBinding;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        switch (this.kind) {
            case 0:
                this.binding.param = String.valueOf(i);
                return;
            default:
                this.binding.param = String.valueOf(i);
        }
    }
}
