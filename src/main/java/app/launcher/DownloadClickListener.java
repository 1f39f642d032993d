package app.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.action.ChoiceState;
import app.net.AppExecutors;
import app.ui.UiStyle;

/**
 * The update dialog's "立即更新": downloads and installs the update while the dialog stays open
 * and locked; a failure (CloudResultHandler mode 0) unlocks it for a retry.
 */
public final class DownloadClickListener implements View.OnClickListener {
    public final boolean[] flags;
    public final Activity activity;
    public final AlertDialog dialog;
    public final ChoiceState update;
    public final Button positive;
    public final Button[] buttons;
    public final TextView status;

    public DownloadClickListener(boolean[] flags, Activity activity, AlertDialog dialog, ChoiceState update,
                                 Button positive, Button[] buttons, TextView status) {
        this.flags = flags;
        this.activity = activity;
        this.dialog = dialog;
        this.update = update;
        this.positive = positive;
        this.buttons = buttons;
        this.status = status;
    }

    @Override
    public final void onClick(View v) {
        // flags[0] is set while an update runs, which also keeps the dismiss from deferring it.
        if (flags[0]) return;
        // Set before anything else, so a second tap while the download is starting returns at the
        // check above.
        flags[0] = true;
        // Back and outside taps can no longer close the dialog, and every button is disabled (null
        // entries of the array are skipped), so nothing can interrupt the download.
        dialog.setCancelable(false);
        positive.setEnabled(false);
        for (Button b : buttons) {
            if (b != null) b.setEnabled(false);
        }
        status.setTextColor(UiStyle.highlightColor);
        status.setText("正在下载…");
        // The CloudResultHandler gets the flags, buttons, positive button and dialog, everything
        // this method locked, so that a failure can unlock them for a retry.
        AppExecutors.runOnDownloadThread(
                new BackgroundTask(activity, update, new Handler(Looper.getMainLooper()), status, 1),
                new BackgroundTask(status, activity, dialog, update, 2),
                new CloudResultHandler(0, buttons, activity, flags, status, positive, dialog));
    }
}
