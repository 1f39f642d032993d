/*
 * Receives the outcome of an asynchronous session refresh for an AccountStore. The generation
 * captured at creation is compared with the store's current one, and results from an older
 * generation are dropped. Even then the refreshing flag is cleared first. Success stores the new
 * expiry, ticket, entitlements and user fields in one editor. An HTTP 401 error ends the session.
 */
package app.net;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * 携带世代的异步回调；世代与当前不符时忽略结果。
 */
public final class AuthResponseHandler implements ResultCallback, ErrorCallback {
    public final AccountStore session;
    public final int generation;

    public AuthResponseHandler(AccountStore session, int generation) {
        this.session = session;
        this.generation = generation;
    }

    @Override
    public void accept(Object payload) {
        JSONObject data = (JSONObject) payload;
        AccountStore store = session;
        // Cleared before the generation check, so a stale response still releases the in-progress
        // flag.
        store.refreshing = false;
        if (generation != store.generation) {
            return;
        }
        // 刷新成功：更新有效期与刷新时间，并清除 storeHeal 标记。
        SharedPreferences.Editor edit = store.prefs.edit()
                .putLong("expiresAt", data.optLong("expires_at"))
                .putLong("refreshedAt", System.currentTimeMillis())
                .remove("storeHeal");
        // The ticket and entitlements are written into the same editor, so all of these changes
        // are committed together by the single apply below.
        store.saveTicket(edit, data);
        store.applyEntitlements(edit, data);
        JSONObject user = data.optJSONObject("user");
        if (user != null) {
            edit.putLong("memberUntil", user.optLong("member_until"));
            edit.putBoolean("lifetime", user.optBoolean("lifetime"));
            edit.putBoolean("mustChange", user.optBoolean("must_change_password"));
            String phone = user.optString("phone", "");
            // An empty or missing phone leaves the stored number untouched.
            if (!phone.isEmpty()) {
                edit.putString("phone", phone);
            }
        }
        edit.apply();
        // Cleared after the new values are queued; listeners are then notified, and the next
        // refresh is scheduled last.
        store.ticketCache = null;
        store.notifyListeners();
        store.scheduleRefresh();
    }

    @Override
    public void onError(String message, Exception exception) {
        AccountStore store = session;
        store.refreshing = false;
        // 仅在世代匹配且服务端返回 401 时登出。
        if (generation != store.generation) {
            return;
        }
        // Errors that are not ApiException, such as connection failures, keep the session; so does
        // any non-401 status.
        if (!(exception instanceof ApiException)) {
            return;
        }
        ApiException error = (ApiException) exception;
        if (error.status == 401) {
            store.logout();
        }
    }
}
