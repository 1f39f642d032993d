/*
 * Click listener with two unrelated modes that share four untyped slots. Mode 0 submits a
 * phone-and-password login from the account section. Any other mode stores a picked path entry in
 * one-element holder arrays and then runs two stored runnables.
 */
package app.settings;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.launcher.MultiCallback;
import app.launcher.MultiTask;
import app.net.AccountStore;
import app.net.AppExecutors;

import java.io.File;

public final class FormClickListener implements View.OnClickListener {
    public final int mode;
    public final Object owner, firstView, secondView, thirdView, fourthView;

    public FormClickListener(Object owner, Object firstView, Object secondView, Object thirdView, Object fourthView, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.firstView = firstView;
        this.secondView = secondView;
        this.thirdView = thirdView;
        this.fourthView = fourthView;
    }

    @Override public final void onClick(View view) {
        switch (mode) {
            case 0: {
            AccountSection host = (AccountSection) owner;
            EditText phoneView = (EditText) firstView, pwView = (EditText) secondView;
            String phone = phoneView.getText().toString().trim();
            String pw = pwView.getText().toString();
            // The phone is trimmed but the password is not, so a password made only of spaces
            // counts as filled in.
            if (phone.isEmpty() || pw.isEmpty()) {
                TextView err = (TextView) thirdView;
                err.setText("请填写手机号和密码");
                err.setVisibility(View.VISIBLE);
                break;
            }
            TextView btn = (TextView) fourthView;
            // The button is disabled and the error text hidden before any work is queued; the
            // error view and the button are handed to the mode 7 callback task.
            btn.setEnabled(false);
            ((TextView) thirdView).setVisibility(View.GONE);
            MultiTask cb = new MultiTask(host, thirdView, fourthView, 7);
            AccountStore store = host.eventBus;
            // Three pieces go to the download thread: a mode 3 task with the phone and password, a
            // mode 4 task with the phone and the callback, and a MultiCallback in mode 3 wrapping
            // the same callback.
            AppExecutors.runOnDownloadThread(
                new MultiTask(store, phone, (Object) pw, 3),
                new MultiTask(store, phone, cb, 4),
                new MultiCallback(cb, 3));
            break;
        }
        default: {
            ((PathLabelPair[]) owner)[0] = (PathLabelPair) firstView;
            ((File[]) secondView)[0] = ((PathLabelPair) firstView).file;
            ((Runnable[]) thirdView)[0].run();
            ((Runnable[]) fourthView)[0].run();
            break;
        }
        }
    }
}
