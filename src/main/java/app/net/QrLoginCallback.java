/*
 * Serves as the background task and as its result and error callbacks for QR login, with kind
 * choosing the branch. run POSTs to /auth/qr/start for kind 0; for other kinds it GETs a poll path
 * built from the scene and client details. On success, kind 1 stores the scene and decodes the
 * image. It shows the QR code through the listener's AccountSection and schedules a TaskRunner
 * with code 3 after POLL_MS. Other kinds read a poll status: "done" saves the login, "expired"
 * ends the session, and anything else updates the text and reschedules. Unlike payment, these
 * callbacks check only session.cancelled, with no generation token.
 */
package app.net;

import app.launcher.LyricCache;
import app.launcher.TaskRunner;
import app.launcher.UpdateChecker;
import app.settings.AccountSection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class QrLoginCallback implements BackgroundTask, ResultCallback, ErrorCallback {
    public final int kind;
    public final QrSession session;

    public QrLoginCallback(QrSession session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public Object run() throws JSONException {
        switch (kind) {
        case 0:
            QrSession session = this.session;
            JSONObject body = new JSONObject();
            // client is declared as Object, so it is cast to AccountStore to read the device id
            // sent in the start request.
            body.put("device_id", ((AccountStore) session.client).getDeviceId());
            body.put("device_name", AccountStore.getDeviceModel());
            return ApiClient.request("POST", "/auth/qr/start", body, null);
        default:
            QrSession session2 = this.session;
            // The scene and each client value pass through ApiClient.encode before being appended.
            // version_code is the literal 130 and flavor is the literal "qcom".
            String enc = ApiClient.encode((String) session2.scene);
            AccountStore account = (AccountStore) session2.client;
            StringBuilder path = new StringBuilder("/auth/qr/poll?scene=");
            path.append(enc);
            path.append("&version_code=");
            path.append(130);
            path.append("&flavor=");
            path.append(ApiClient.encode("qcom"));
            path.append("&apk_sha256=");
            path.append(ApiClient.encode(account.getApkSha256()));
            path.append("&android=");
            path.append(ApiClient.encode(AccountStore.getOsVersionLabel()));
            path.append("&channel=");
            path.append(ApiClient.encode(UpdateChecker.channelName(account.context)));
            return ApiClient.getJson(path.toString(), null);
        }
    }

    @Override
    public void accept(Object rawValue) {
        switch (kind) {
        case 1:
            JSONObject start = (JSONObject) rawValue;
            QrSession session = this.session;
            if (session.cancelled) {
                return;
            }
            // A missing scene becomes "", which the check below turns into a failure.
            session.scene = start.optString("scene", "");
            byte[] imageBytes = Base64.decode(start.optString("qr_image", ""), 0);
            Bitmap qr = imageBytes.length > 0
                    ? BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length)
                    : null;
            // An empty scene or an unreadable image goes to fail. fail marks the session
            // cancelled, clears the listener and shows a retry message on the view.
            if (((String) session.scene).isEmpty() || qr == null) {
                session.fail("服务器没有给出二维码，请稍后再试");
                return;
            }
            if (session.listener != null) {
                ((AccountSection) ((LyricCache) session.listener).state).showQr(qr, "等待扫码…");
            }
            ((Handler) session.handler).postDelayed(new TaskRunner(session, 3), QrSession.POLL_MS);
            break;
        default:
            JSONObject response = (JSONObject) rawValue;
            QrSession session2 = this.session;
            if (session2.cancelled) {
                return;
            }
            // A missing status counts as "waiting", so it falls through to the last branch and is
            // polled again.
            String status = response.optString("status", "waiting");
            // On "done" the response is saved through saveLoginResult, and the view's loader,
            // request time and pending qrRefreshTask are cleared. No further poll is scheduled,
            // but the session is not marked cancelled.
            if ("done".equals(status)) {
                ((AccountStore) session2.client).saveLoginResult(response, null);
                if (session2.listener != null) {
                    AccountSection view = ((AccountSection) ((LyricCache) session2.listener).state);
                    view.qrLoader = null;
                    view.qrRequestTime = 0;
                    view.uiHandler.removeCallbacks(view.qrRefreshTask);
                    view.showMessage("已登录");
                    view.refreshView();
                }
                return;
            }
            // Repeats fail's cleanup (cancelled flag, null listener, cleared handler) but shows
            // different UI.
            if ("expired".equals(status)) {
                LyricCache view = (LyricCache) session2.listener;
                session2.cancelled = true;
                session2.listener = null;
                ((Handler) session2.handler).removeCallbacksAndMessages(null);
                if (view != null) {
                    AccountSection viewCtrl = ((AccountSection) view.state);
                    viewCtrl.qrLoader = null;
                    // 1800000 ms is 30 minutes after qrRequestTime. A code requested 10 minutes
                    // ago (600000 < 1800000) with its view still attached is refreshed. A
                    // qrRequestTime of 0 makes the difference the whole current epoch time, so it
                    // always takes the expired path.
                    if (System.currentTimeMillis() - viewCtrl.qrRequestTime < 1800000 && viewCtrl.qrView != null && viewCtrl.qrView.isAttachedToWindow()) {
                        viewCtrl.refreshQr();
                    } else {
                        viewCtrl.qrExpired = true;
                        viewCtrl.qrRequestTime = 0;
                        viewCtrl.showQr(viewCtrl.qrBitmap, "二维码已停用，点一下二维码刷新");
                    }
                }
                return;
            }
            // "need_phone" and "scanned" get their own text, and any other status shows the
            // waiting text. The existing qrBitmap is reused.
            if (session2.listener != null) {
                AccountSection view = ((AccountSection) ((LyricCache) session2.listener).state);
                view.showQr(view.qrBitmap, "need_phone".equals(status) ? "请在手机上授权手机号…"
                        : "scanned".equals(status) ? "已扫到，正在登录…"
                                : "等待扫码…");
            }
            ((Handler) session2.handler).postDelayed(new TaskRunner(session2, 3), QrSession.POLL_MS);
            break;
        }
    }

    @Override
    public void onError(String error, Exception exception) {
        switch (kind) {
        case 2:
            // Here fail is called without checking cancelled; fail returns early on its own.
            session.fail(error);
            break;
        default:
            QrSession session = this.session;
            if (session.cancelled) {
                return;
            }
            ((Handler) session.handler).postDelayed(new TaskRunner(session, 3), QrSession.POLL_MS);
            break;
        }
    }
}
