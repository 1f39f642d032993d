/*
 * Runnable that acts on a settings activity when run. Mode 0 recreates the activity, and every
 * other mode finishes it, so the chosen action can be handed to code that runs tasks later.
 */
package app.launcher;

import cn.elrerex.launcher.SettingsActivity;

public final class ActivityRunnable implements Runnable {
    public final int mode;
    public final SettingsActivity activity;

    public ActivityRunnable(int i, SettingsActivity activity) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.recreate();
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
