/*
 * Confirm-button handler for a dialog with two fields. It reads both fields and queues a job with
 * AppExecutors.runOnDownloadThread, passing a task, a success callback and an error callback. Mode
 * 0 submits the raw text with the stored token. Any other mode trims both fields, requires both to
 * be filled, and then submits them as a payout request.
 */
package app.settings;

import android.content.DialogInterface;
import android.widget.EditText;

import app.launcher.MultiCallback;
import app.launcher.MultiTask;
import app.launcher.TaskCallback;
import app.net.AccountStore;
import app.net.AppExecutors;

/** 两个输入框对话框的确认按钮：mode 0 直接提交两项输入，其他 mode 申请打款到支付宝 */
public final class PaymentDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AccountSection owner;
    public final EditText accountInput, nameInput;

    public PaymentDialogListener(AccountSection owner, EditText accountInput, EditText nameInput, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.accountInput = accountInput;
        this.nameInput = nameInput;
    }

    @Override public void onClick(DialogInterface d, int w) {
        AccountSection h = owner;
        switch (mode) {
            case 0: {
                // Mode 0 sends the text untrimmed and unchecked. The mode-5 loader only shows
                // messages and never redraws.
                String ali = accountInput.getText().toString();
                String nm = nameInput.getText().toString();
                InviteProductsLoader loader = new InviteProductsLoader(h, 5);
                AccountStore store = h.eventBus;
                AppExecutors.runOnDownloadThread(
                        new MultiTask(ali, nm, store.readSecret("token")),
                        new TaskCallback(6, store, loader),
                        new MultiCallback(loader, 1));
                break;
            }
            default: {
                String account = accountInput.getText().toString().trim();
                String realName = nameInput.getText().toString().trim();
                // If either field is empty after trimming, a hint is shown and nothing is queued.
                if (account.isEmpty() || realName.isEmpty()) { h.showMessage("支付宝账号和真实姓名都要填"); break; }
                // On success, the mode-3 callback stores the response as the invite cache keyed by
                // display name and shows the "applied" text. On error, the mode-6 loader shows the
                // error message.
                AppExecutors.runOnDownloadThread(
                        new MultiTask((Object) h, (Object) account, (Object) realName, 8),
                        new InviteBindCallback(h, "已申请，等作者打款", 3),
                        new InviteProductsLoader(h, 6));
                break;
            }
        }
    }
}
