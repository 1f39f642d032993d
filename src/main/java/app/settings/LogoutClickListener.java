/*
 * Dialog button handler for AccountSection: action 0 logs out, any other action opens the pro
 * dialog again.
 */
package app.settings;

import android.content.DialogInterface;

import app.launcher.RequestHandler;
import app.net.AccountStore;
import app.net.AppExecutors;

public final class LogoutClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AccountSection section;

    public LogoutClickListener(AccountSection section, int action) {
        this.action = action;
        this.section = section;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0: {
                AccountStore st = section.eventBus;
                // The token is read before logout so it is still in hand afterwards; if one
                // existed, a RequestHandler job using it runs on the download thread with no
                // result or error callback.
                String token = st.readSecret("token");
                st.logout();
                if (token != null) {
                    AppExecutors.runOnDownloadThread(new RequestHandler(token, 1), null, null);
                }
                return;
            }
            default:
                section.showProDialog();
                return;
        }
    }
}
