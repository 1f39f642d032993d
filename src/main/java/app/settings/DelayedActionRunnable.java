/*
 * Runnable for DalroVoPage. Kind 0 resizes the preview. Any other kind reads the stored token and
 * restarts an upload session from the parameters in DalroVoUtil.callback, and does nothing when
 * callback is null.
 */
package app.settings;

import app.dalrovo.DalroVoUtil;
import app.dalrovo.UploadJobParams;

public final class DelayedActionRunnable implements Runnable {
    public final int kind;
    public final DalroVoPage owner;
    public DelayedActionRunnable(DalroVoPage owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override public final void run() {
        switch (kind) {
            case 0:
                owner.resizePreview();
                return;
            default:
                DalroVoPage gp;
                gp = owner;
                if (DalroVoUtil.callback != null) {
                    String token = gp.eventBus.readSecret("token");
                    UploadJobParams jp2 = DalroVoUtil.callback;
                    DalroVoUtil.startSession(gp.activity, token, jp2);
                }
                return;
        }
    }
}
