/*
 * Dialog listener that ignores the button index and runs a DeleteRequestTask for the captured
 * itemId through the backup page's activityState, passing "已删除" (deleted) as the message.
 */
package app.settings;

import android.content.DialogInterface;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final BackupPage owner;
    public final long itemId;

    public DeleteConfirmListener(BackupPage owner, long itemId) {
        this.owner = owner;
        this.itemId = itemId;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        SettingsRowBuilder self = owner;
        self.activityState.execute(new DeleteRequestTask(self, itemId, 1), "已删除");
    }

}
