package app.util;

import app.launcher.AppUtils;

public abstract class MathUtils {
    /** from + delta * t, rounded: one channel of a colour mix. */
    public static int lerp(int delta, float t, int from) {
        return AppUtils.mulAddRound(delta, t, from);
    }
}
