/*
 * Holds a single HomeActivity reference in an immutable wrapper object.
 */
package app.launcher;

import cn.elrerex.launcher.HomeActivity;

public final class ActivityHolder {
    public final HomeActivity activity;

    public ActivityHolder(HomeActivity activity) {
        this.activity = activity;
    }
}
