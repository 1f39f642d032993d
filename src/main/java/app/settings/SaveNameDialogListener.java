/*
 * Dialog listener for the name input on the backup page: kind 0 uploads the pending recipe under
 * the typed name. Any other kind sends that name as an ApiRequest, with ResultHandler kinds 1 and
 * 2 as the success and error callbacks.
 */
package app.settings;

import android.content.DialogInterface;
import android.widget.EditText;

import app.net.ApiRequest;
import app.net.AppExecutors;

public final class SaveNameDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final BackupPage owner;
    public final EditText input; // 输入名字的文本框

    public SaveNameDialogListener(BackupPage owner, EditText input, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0:
                BackupPage self = owner;
                // Only surrounding whitespace is removed; this branch has no empty-name check, so
                // an empty string reaches RecipeUploadTask.
                String name = input.getText().toString().trim();
                self.activityState.execute(new RecipeUploadTask(self, name), "已存到云端");
                return;
            default:
                BackupPage self1 = owner;
                String newName = input.getText().toString().trim();
                if (newName.isEmpty()) return;
                AppExecutors.runOnDownloadThread(new ApiRequest(1, newName, self1.eventBus.readSecret("token")), new ResultHandler(self1, 1), new ResultHandler(self1, 2));
        }
    }

}
