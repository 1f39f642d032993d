/*
 * Receives the result or error of an account data request for a SessionHelper and writes straight
 * into that session. A successful result fills the session's history and catalog arrays and clears
 * its pending-token flag. An error is first offered to the session's auth error handling; only if
 * that declines is it shown. The account page is redrawn only while it is the activity's current
 * page.
 */
package app.settings;

import cn.elrerex.launcher.SettingsActivity;

import org.json.JSONObject;

import app.net.ErrorCallback;
import app.net.ResultCallback;

public final class AccountDataCallback implements ResultCallback, ErrorCallback {
    public final int kind;
    public final SessionHelper owner;

    public AccountDataCallback(SessionHelper sessionHelper, int kind) {
        this.kind = kind;
        this.owner = sessionHelper;
    }

    @Override
    public void accept(Object obj) {
        // The result must be a JSONObject array of at least two elements: element 0 supplies
        // "recipes" and element 1 supplies "devices". optJSONArray leaves a field null when its
        // key is absent.
        JSONObject[] arr = (JSONObject[]) obj;
        SessionHelper sh = this.owner;
        sh.tokenRequested = false;
        sh.historyArray = arr[0].optJSONArray("recipes");
        sh.catalogArray = arr[1].optJSONArray("devices");
        SettingsActivity activity = sh.activity;
        if ("account".equals(activity.currentKey)) {
            activity.refreshAccountPage();
        }
    }

    @Override
    public void onError(String errMsg, Exception ex) {
        switch (this.kind) {
            case 1 -> {
                SessionHelper sh = this.owner;
                sh.tokenRequested = false;
                sh.errorMessage = errMsg;
                // Kind 1 clears the pending-token flag and keeps the message on the session before
                // asking handleAuthError. Only when that returns false is the account page
                // redrawn.
                boolean handled = sh.handleAuthError(ex);
                if (!handled) {
                    SettingsActivity activity = sh.activity;
                    if ("account".equals(activity.currentKey)) {
                        activity.refreshAccountPage();
                    }
                }
            }
            // Every other kind leaves the session fields untouched and shows the message in the
            // account panel, unless handleAuthError took the error.
            default -> {
                SessionHelper sh = this.owner;
                boolean handled = sh.handleAuthError(ex);
                if (!handled) {
                    sh.activity.accountPanel.showMessage(errMsg);
                }
            }
        }
    }
}
