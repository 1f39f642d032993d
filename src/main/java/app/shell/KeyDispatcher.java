package app.shell;

import android.content.Context;

import input.KeyInjector;

/** 发系统按键。 */
public final class KeyDispatcher {
    /**
     * Same as ResizeCompat.tryDispatch: both hand the call straight to KeyInjector.inject.
     */
    public static boolean tryDispatch(int keyCode, long time, Context ctx) {
        return KeyInjector.inject(keyCode, time, ctx);
    }
}
