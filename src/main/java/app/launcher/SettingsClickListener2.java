/*
 * Click listener bound to a settings activity. Mode 1 schedules an ActivityRunnable in mode 1,
 * which finishes the activity when run, and every other mode, 0 included, acts like a back press.
 */
package app.launcher;

import android.view.View;

import cn.elrerex.launcher.SettingsActivity;

public final class SettingsClickListener2 implements View.OnClickListener {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsClickListener2(int i, SettingsActivity activity) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.onBackPressed();
                return;
            case 1: /* Hands the activity a task that finishes it. */
                activity.schedule(new ActivityRunnable(1, activity));
                return;
            default:
                activity.onBackPressed();
                return;
        }
    }
}
