package app.launcher;

import app.text.TextConverter;
import cn.elrerex.launcher.HomeActivity;

/** 在主界面上执行的文本任务 */
public final class ActivityTask implements Runnable {
    public final HomeActivity activity;
    public final String text;
    public final int kind;

    /**
     * kind 0 converts the text and runs a query; any other kind only shows the text as a message.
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
                String query = TextConverter.convert(text);
                // The query result is delivered to a DelayedTask bound to the activity.
                DelayedTask callback = new DelayedTask(activity, 0);
                activity.queryService.query(query, callback);
                return;
            default:
                activity.showToast(text);
                return;
        }
    }
}
