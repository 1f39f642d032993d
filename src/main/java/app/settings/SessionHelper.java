/*
 * Holds a settings screen's account state and starts account requests on the download thread.
 * execute runs any given task with a TaskCallback carrying the message and an AccountDataCallback.
 * refreshSession sends at most one token request, and handleAuthError tells callers whether an
 * exception was a 401.
 */
package app.settings;

import app.net.ApiException;
import app.net.AccountStore;
import app.net.BackgroundTask;
import app.net.AppExecutors;
import app.launcher.RequestHandler;
import app.launcher.TaskCallback;
import cn.elrerex.launcher.SettingsActivity;

import org.json.JSONArray;

public final class SessionHelper {
    public final SettingsActivity activity;
    public final AccountStore session;
    public boolean tokenRequested;
    public String errorMessage;
    public JSONArray historyArray;
    public JSONArray catalogArray;

    public SessionHelper(SettingsActivity activity, AccountStore session) {
        this.activity = activity;
        this.session = session;
    }

    public final void execute(BackgroundTask task, String msg) {
        AppExecutors.runOnDownloadThread(task, new TaskCallback(12, this, msg), new AccountDataCallback(this, 2));
    }

    public final boolean handleAuthError(Exception e) {
        // Returns true for every 401, but shows the toast only when no token is left.
        if (e instanceof ApiException && ((ApiException) e).status == 401) {
            if (!session.hasToken())
                activity.uiBuilder.showToast("登录已失效，请重新登录");
            return true;
        }
        return false;
    }

    public final void refreshSession() {
        AccountStore session = this.session;
        // tokenRequested is set before the request starts and nothing in this class clears it, so
        // later calls return here.
        if (!session.hasToken() || tokenRequested) return;
        // A token that isn't ready records an error message instead of sending a request.
        if (!session.isTokenReady()) {
            errorMessage = "登录已失效，请重新登录";
            return;
        }
        tokenRequested = true;
        errorMessage = null;
        String token = session.readSecret("token");
        RequestHandler task = new RequestHandler(token, 2);
        AppExecutors.runOnDownloadThread(task, new AccountDataCallback(this, 0), new AccountDataCallback(this, 1));
    }
}
