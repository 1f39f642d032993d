package app.settings;

import android.content.DialogInterface;
import android.widget.EditText;

import app.launcher.MultiTask;
import app.launcher.TaskCallback;
import app.net.AccountStore;
import app.net.AppExecutors;

/**
 * "修改密码" of the account section: sends the old and new password; the reply (TaskCallback 6)
 * clears the forced-change flag and refreshes the login, a failure is shown as it comes.
 */
public final class AccountFormListener implements DialogInterface.OnClickListener {
    public final AccountSection section;
    public final EditText oldInput;
    public final EditText newInput;
    public final int kind;

    public AccountFormListener(AccountSection section, EditText oldInput, EditText newInput, int kind) {
        this.section = section;
        this.oldInput = oldInput;
        this.newInput = newInput;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Fields are read when the button is tapped and are not trimmed, so a field of spaces
        // still counts as filled.
        String oldPassword = oldInput.getText().toString();
        String newPassword = newInput.getText().toString();
        // Like the redeem dialog, an empty field sends nothing and just lets the dialog close.
        if (oldPassword.isEmpty() || newPassword.isEmpty()) return;
        // The token is read from the store at tap time, not when the dialog opened.
        AccountStore store = section.eventBus;
        // One report object with kind 6 goes both to the callback and to the executor call,
        // matching TaskCallback kind 6.
        InviteProductsLoader report = new InviteProductsLoader(section, 6);
        // The request runs on the download thread; the dialog closes without waiting for it.
        AppExecutors.runOnDownloadThread(new MultiTask(oldPassword, newPassword, store.readSecret("token")),
                new TaskCallback(6, store, report), report);
    }
}
