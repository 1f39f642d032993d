package app.launcher;

import cn.elrerex.launcher.HomeActivity;

/** 在主界面上执行的文本任务 */
public final class ActivityTask implements Runnable {
    public final HomeActivity activity;
    public final String text;
    public final int kind;

    /**
     * kind 0 picks another floating character, text being the current one; any other kind only shows the text as a message.
     */
    public ActivityTask(HomeActivity activity, String str, int i) {
        this.kind = i;
        this.activity = activity;
        this.text = str;
    }

    @Override
    public final void run() {
        HomeActivity activity = this.activity;
        String text = this.text;
        switch (kind) {
            case 0:
                // The chosen character is delivered to a DelayedTask bound to the activity.
                DelayedTask callback = new DelayedTask(activity, 0);
                activity.menus.showCharacterPicker(text, callback);
                return;
            default:
                activity.showToast(text);
                return;
        }
    }
}
