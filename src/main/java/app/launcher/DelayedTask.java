package app.launcher;

import java.util.function.Consumer;

/** Kind 2: hands a pick on to the slot's sink as the widget or app spec it names. */
public final class DelayedTask implements Consumer {
    public final Object target;
    public final int kind;

    public DelayedTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void accept(Object pkg) {
        ((Consumer) target).accept(HomeMenus.specFor((String) pkg));
    }
}
