/*
 * Receives a key-binding picker's result, writes it into one KeyBinding, then refreshes the owning
 * keymap page. Kind 1 takes a value and its display name. Kind 0 and every other kind take an
 * Integer key code.
 */
package app.settings;

import app.desktop.KeyBinding;

import java.util.function.BiConsumer;

public final class PairConsumer2 implements BiConsumer {
    public final int kind;
    public final KeymapTaskPage owner;
    public final KeyBinding state;

    public PairConsumer2(KeymapTaskPage page, KeyBinding binding, int kindCode) {
        kind = kindCode;
        owner = page;
        state = binding;
    }

    @Override
    public final void accept(Object a, Object b) {
        switch (kind) {
            case 0: {
                Integer code;
                SettingsRowBuilder owner;
                code = (Integer) a;
                owner = this.owner;
                state.toKey = code;
                owner.refreshActivity();
                break;
            }
            case 1: {
                String nameValue;
                SettingsRowBuilder owner;
                String valueValue;
                // Argument order is value first, name second. Swapping them would store the
                // display name as the parameter.
                valueValue = (String) a;
                nameValue = (String) b;
                owner = this.owner;
                state.param = valueValue;
                state.paramName = nameValue;
                owner.refreshActivity();
                break;
            }
            default: {
                Integer code;
                SettingsRowBuilder owner;
                // Same effect as kind 0. StateConsumer creates this consumer with kind 2 for the
                // key-capture dialog, so that result lands here.
                code = (Integer) a;
                owner = this.owner;
                state.toKey = code;
                owner.refreshActivity();
                break;
            }
        }
    }
}
