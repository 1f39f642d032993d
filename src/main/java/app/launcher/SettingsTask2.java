/*
 * Runnable that holds a settings activity and three strings and, when run, passes the strings in
 * their stored order to the activity's handleItem. Both switch branches make the same call, so the
 * mode value does not change what happens.
 */
package app.launcher;

import cn.elrerex.launcher.SettingsActivity;

public final class SettingsTask2 implements Runnable {
    public final int mode;
    public final SettingsActivity activity;
    public final String firstArg;
    public final String secondArg;
    public final String thirdArg;

    /**
     * Unlike the other runnables here, the mode comes last, after the three strings.
     */
    public SettingsTask2(SettingsActivity activity, String str, String str2, String str3, int i) {
        this.mode = i;
        this.activity = activity;
        this.firstArg = str;
        this.secondArg = str2;
        this.thirdArg = str3;
    }

    @Override
    public final void run() {
        String str3 = this.thirdArg;
        String str2 = this.secondArg;
        String str = this.firstArg;
        SettingsActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.handleItem(str, str2, str3);
                return;
            default:
                activity.handleItem(str, str2, str3);
                return;
        }
    }
}
