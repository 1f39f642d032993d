package app.launcher;

import java.util.function.Predicate;

import cn.elrerex.launcher.YecaiApp;

/** Kind 0: whether a package is installed, as the layout fill-ins test it. */
public final class UiHandlers implements Predicate<String> {
    public final int kind;

    public UiHandlers(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(String pkg) {
        // Needs YecaiApp.instance to be set; the answer is the same for every kind.
        return YecaiApp.instance.hub.isInstalled(pkg);
    }
}
