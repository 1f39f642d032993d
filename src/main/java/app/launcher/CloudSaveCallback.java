/*
 * Turns the outcome of a cloud request started from HomeMenus into toasts on its activity. On
 * success every kind shows the same fixed message and then reopens the layout menu, so the
 * response object is not read. On error the kind picks the prefix: 1 uses one fixed text and any
 * other value uses another, each followed by the error message.
 */
package app.launcher;

import org.json.JSONObject;

import app.net.ErrorCallback;
import app.net.ResultCallback;

public final class CloudSaveCallback implements ResultCallback, ErrorCallback {
    /** call-site tag */
    public final int kind;
    public final HomeMenus owner;

    public CloudSaveCallback(HomeMenus homeMenus, int i) {
        this.kind = i;
        this.owner = homeMenus;
    }

    @Override // app.net.ErrorCallback
    public void onError(String message, Exception error) {
        switch (this.kind) {
            case 1:
                HomeMenus homeMenus = this.owner;
                // getClass() serves only as a null check, throwing before any toast if owner is
                // null.
                homeMenus.getClass();
                String saveText = "没存上：" + message;
                homeMenus.activity.showToast(saveText);
                return;
            default:
                HomeMenus menus = this.owner;
                menus.getClass();
                String switchText = "没能切换：" + message;
                menus.activity.showToast(switchText);
                return;
        }
    }

    @Override // app.net.ResultCallback
    public void accept(Object data) {
        JSONObject response = (JSONObject) data;
        HomeMenus homeMenus = this.owner;
        homeMenus.activity.showToast("已存到云端");
        homeMenus.showLayoutMenu();
    }
}
