/*
 * Acts as both the background job and the result handler for a POST to /invite/bind, which sends
 * code as invite_code with the stored token. accept writes the response into AccountSection's
 * static caches. While the activity is neither finishing nor destroyed, it then asks the activity
 * to redraw. Mode decides which cache is filled and what code means: the invite cache key in mode
 * 0, the product cache key in mode 2, and a message for the user in any other mode.
 */
package app.settings;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.ApiClient;
import app.net.BackgroundTask;
import app.net.ResultCallback;

/** 后台提交 /invite/bind；结果回调按 mode 写入邀请缓存（0 与其他 mode）或商品缓存（2），界面还在就刷新 */
public final class InviteBindCallback implements ResultCallback, BackgroundTask {
    public final int mode;
    public final AccountSection owner;
    public final String code;

    public InviteBindCallback(AccountSection owner, String code, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.code = code;
    }

    /**
     * Both branches send the same request, so run behaves the same in every mode. The token comes
     * from readSecret("token") on the account store.
     */
    @Override public Object run() throws JSONException {
        switch (mode) {
            case 1: {
                AccountSection h = owner;
                String inviteCode = code;
                return ApiClient.postJson("/invite/bind", h.eventBus.readSecret("token"), new JSONObject().put("invite_code", inviteCode));
            }
            default: {
                AccountSection h = owner;
                String inviteCode = code;
                return ApiClient.postJson("/invite/bind", h.eventBus.readSecret("token"), new JSONObject().put("invite_code", inviteCode));
            }
        }
    }
    @Override public void accept(Object r) {
        JSONObject resp = (JSONObject) r;
        switch (mode) {
            case 0: {
                AccountSection h = owner;
                // Marks the invite load as finished and stamps the fetch time with
                // elapsedRealtime, which keeps counting through sleep and ignores changes to the
                // wall clock.
                AccountSection.inviteLoading = false;
                AccountSection.inviteCache = resp;
                AccountSection.inviteCacheKey = code;
                AccountSection.inviteFetchedAt = SystemClock.elapsedRealtime();
                // The redraw is skipped once the activity is finishing or destroyed, so a response
                // that arrives late only updates the static cache.
                if (!h.activity.isFinishing() && !h.activity.isDestroyed()) h.refreshActivity();
                break;
            }
            case 2: {
                AccountSection h = owner;
                AccountSection.promoLoading = false;
                JSONObject previous = AccountSection.promoCache;
                // 内容没变就不刷新界面
                boolean changed = previous == null || !previous.toString().equals(resp.toString());
                AccountSection.promoCache = resp;
                AccountSection.promoCacheKey = code;
                AccountSection.promoFetchedAt = SystemClock.elapsedRealtime();
                if (changed && !h.activity.isFinishing() && !h.activity.isDestroyed()) h.refreshActivity();
                break;
            }
            default: {
                AccountSection h = owner;
                AccountSection.inviteCache = resp;
                // In this branch code is the message text, so the cache is keyed by the display
                // name from the account store instead.
                AccountSection.inviteCacheKey = h.eventBus.getDisplayName();
                AccountSection.inviteFetchedAt = SystemClock.elapsedRealtime();
                h.showMessage(code);
                if (!h.activity.isFinishing() && !h.activity.isDestroyed()) h.refreshActivity();
                break;
            }
        }
    }
}
