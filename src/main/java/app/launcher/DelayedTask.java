package app.launcher;

import java.util.function.Consumer;

import app.desktop.WidgetSpec;

/** Hands a picked package on to the slot's sink as the spec of that app (kind 2). */
public final class DelayedTask implements Consumer {
    public final Object target;
    public final int kind;

    public DelayedTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void accept(Object pkg) {
        ((Consumer) target).accept(WidgetSpec.forPackage((String) pkg));
    }
}
