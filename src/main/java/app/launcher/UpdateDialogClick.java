/*
 * Handles the buttons of an update prompt. Action 0 snoozes the offered version for three days;
 * any other action skips that version for good and tells the user so with a toast.
 */
package app.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import app.action.ChoiceState;

public final class UpdateDialogClick implements DialogInterface.OnClickListener {
    public final int action;
    public final Activity activity;
    public final ChoiceState info;

    public UpdateDialogClick(Activity activity, ChoiceState info, int action) {
        this.action = action;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        switch (action) {
            case 0:
                // The snooze keeps the version code along with a deadline of now plus 3 ×
                // 86,400,000 ms, which is 259,200,000 ms or three days.
                UpdateChecker.prefs(activity.getApplicationContext()).edit()
                        .putLong("upd.snoozeCode", info.versionCode)
                        .putLong("upd.snoozeUntil", System.currentTimeMillis() + 3 * 86_400_000L)
                        .apply();
                break;
            default:
                Context c = activity;
                // Skipping stores only the version code with no deadline.
                UpdateChecker.prefs(c.getApplicationContext()).edit().putLong("upd.skipCode", info.versionCode).apply();
                Toast.makeText(c.getApplicationContext(), "这一版不再提醒，想装可以在「关于桌面」里点检查更新", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
