/*
 * Dismiss listener that cancels the given PaySession whenever its dialog closes; both action
 * values make the same cancel call.
 */
package app.settings;

import android.content.DialogInterface;

import app.net.PaySession;

public final class PaySessionDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final PaySession target;

    public PaySessionDismissListener(PaySession target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.action) {
            case 0:
                this.target.cancel();
                break;
            default:
                this.target.cancel();
                break;
        }
    }
}
