/*
 * Shared worker for requests from the account section. run fetches GET /invite in modes 0 and 2
 * and /products in any other mode. onError records a failed invite load in mode 1 and otherwise
 * just shows the error text. showMessage shows text and can also trigger a redraw.
 */
package app.settings;

import app.net.ApiClient;
import app.net.BackgroundTask;
import app.net.ErrorCallback;

/** /invite 与 /products 的后台请求及提示回调（mode 0、2 取 /invite，其余取 /products；
 *  mode 1 出错时记下读不到邀请信息） */
public final class InviteProductsLoader implements BackgroundTask, ErrorCallback {
    public final int mode;
    public final AccountSection owner;

    public InviteProductsLoader(AccountSection owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override public Object run() {
        switch (mode) {
            case 0: case 2:
                return ApiClient.getJson("/invite", owner.eventBus.readSecret("token"));
            default:
                return ApiClient.getJson("/products", owner.eventBus.readSecret("token"));
        }
    }

    public void showMessage(String msg, boolean refresh) {
        switch (mode) {
            // Mode 5 only shows the text and ignores refresh. Every other mode also redraws the
            // activity when refresh is true.
            case 5: owner.showMessage(msg); break;
            default: {
                AccountSection h = owner;
                h.showMessage(msg);
                if (refresh) h.refreshActivity();
                break;
            }
        }
    }

    @Override public void onError(String msg, Exception e) {
        switch (mode) {
            case 1: {
                AccountSection h = owner;
                // Stores the prefixed error in the static inviteError and clears the loading flag
                // before redrawing, so the failure persists as section state rather than a passing
                // message.
                AccountSection.inviteLoading = false;
                AccountSection.inviteError = "读不到邀请信息：" + msg;
                if (!h.activity.isFinishing() && !h.activity.isDestroyed()) h.refreshActivity();
                break;
            }
            default: owner.showMessage(msg);
        }
    }
}
