package app.settings;

import app.desktop.LaunchAction;

import java.util.function.Function;
import java.util.function.IntConsumer;

/**
 * Slider rows of the action editor: stores the integer as the action's string parameter (kind 0 a
 * volume percent, 1 a step count) and applies onChange to the action.
 */
public final class IntValueSetter implements IntConsumer {
    public final LaunchAction action;
    public final Function onChange;
    public final int kind;

    public IntValueSetter(LaunchAction action, Function onChange, int kind) {
        this.action = action;
        this.onChange = onChange;
        this.kind = kind;
    }

    @Override
    public final void accept(int i) {
        // The value is always stored as decimal text, whatever the kind: 75 becomes "75".
        action.param = String.valueOf(i);
        // onChange gets the same action object after param has been set.
        onChange.apply(action);
    }
}
