/*
 * Receives the result of one remote version lookup for ToolsSettingsPage and serves as both its
 * success and its error callback. Several handlers share one pending counter, and the result that
 * brings it to zero clears loadingVersions. A success stores the LinkEntry under the key in
 * remoteVersions. An error stores the message under the same key in tokens and passes the
 * exception to handleAuthError. Either way the page redraws if the market screen is showing.
 */
package app.settings;

import cn.elrerex.launcher.SettingsActivity;

import app.action.LinkEntry;
import app.net.ErrorCallback;
import app.net.ResultCallback;

public final class InstallCallbackHandler implements ResultCallback, ErrorCallback {
    public final ToolsSettingsPage page;
    public final String key;
    public final int[] pending;

    public InstallCallbackHandler(ToolsSettingsPage page, String key, int[] pending) {
        this.page = page;
        this.key = key;
        this.pending = pending;
    }

    @Override
    public void accept(Object obj) {
        LinkEntry version = (LinkEntry) obj;
        ToolsSettingsPage this$0 = this.page;
        this$0.remoteVersions.put(key, version);
        // Each handler should report once. With three lookups the counter starts at 3 and the
        // third result brings it to 0 and ends loading; an extra call would end it early.
        if (--pending[0] == 0) {
            this$0.loadingVersions = false;
        }
        if ("market".equals(((SettingsActivity) this$0.host).currentTitle)) {
            this$0.refreshActivity();
        }
    }

    @Override
    public void onError(String msg, Exception e) {
        ToolsSettingsPage this$0 = this.page;
        this$0.tokens.put(this.key, msg);
        if (--pending[0] == 0) {
            this$0.loadingVersions = false;
        }
        this$0.activityState.handleAuthError(e);
        if ("market".equals(((SettingsActivity) this$0.host).currentTitle)) {
            this$0.refreshActivity();
        }
    }
}
