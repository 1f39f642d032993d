/*
 * When the recording dialog closes, removes the pending dismissAction from the anchor view and
 * clears the owner's key log listener. Together these stop a closed dialog from getting a delayed
 * callback or further log events.
 */
package app.settings;

import android.content.DialogInterface;
import android.widget.TextView;

import app.action.KeyLogHelper;
import app.launcher.UiTask;

/** app.settings.KeyRecordDismissListener — 按键录制弹窗关闭时:撤掉 anchor 上挂的任务,并解除按键日志监听。 */
public final class KeyRecordDismissListener implements DialogInterface.OnDismissListener {
    public final TextView anchor;
    public final UiTask dismissAction;
    public final KeymapTaskPage owner;

    public KeyRecordDismissListener(TextView anchor, UiTask dismissAction, KeymapTaskPage owner) {
        this.anchor = anchor;
        this.dismissAction = dismissAction;
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        anchor.removeCallbacks(dismissAction);
        KeyLogHelper.setLogListener(owner.activity, null);
    }
}
