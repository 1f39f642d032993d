/*
 * Handles the outcomes of payment network calls for one PaySession, with kind choosing the branch.
 * Every branch that touches the session first compares its captured generation with the session's
 * and drops the call on a mismatch; most branches also drop it once the session is cancelled. Kind
 * 0 reads the order: it stores the trade number, expiry and channels, decodes the QR image, hands
 * it to the listener and schedules a TaskRunner with code 2. Other kinds map a returned status to
 * onPaid, fail or onPending, and onPending reschedules. Errors fail the session for kind 1 and
 * reschedule for other kinds.
 */
package app.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.launcher.TaskRunner;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PayCallback implements ResultCallback, ErrorCallback {
    public final int kind;
    public final PaySession session;

    /**
     * Captured when the callback is created. start and cancel both increment session.generation,
     * so a callback from an earlier order or from before a cancel sees a different value and
     * returns early.
     */
    public final int generation;

    public PayCallback(PaySession session, int generation, int kind) {
        this.kind = kind;
        this.session = session;
        this.generation = generation;
    }

    @Override
    public void accept(Object rawValue) {
        switch (kind) {
        case 0:
            JSONObject order = (JSONObject) rawValue;
            PaySession session = this.session;
            if (session.cancelled || generation != session.generation) {
                return;
            }
            session.outTradeNo = order.optString("out_trade_no", "");
            session.expiresAt = order.optLong("expires_at");
            // Any channel other than "alipay", including a missing one (the default is "wechat"),
            // is stored as "wechat".
            session.channel = "alipay".equals(order.optString("channel", "wechat")) ? "alipay" : "wechat";
            JSONArray channels = order.optJSONArray("channels");
            // Reset before the scan so a flag from an earlier order does not carry over. It
            // becomes true if any element equals "alipay", and stays false when the array is
            // absent.
            session.alipayEnabled = false;
            for (int j = 0; channels != null && j < channels.length(); j++) {
                if ("alipay".equals(channels.optString(j))) {
                    session.alipayEnabled = true;
                }
            }
            // A missing qr_image decodes to an empty array, which leaves image null. Bytes that
            // decodeByteArray cannot read also give null.
            byte[] imageBytes = Base64.decode(order.optString("qr_image", ""), 0);
            Bitmap image = imageBytes.length > 0
                    ? BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length)
                    : null;
            // Either gap ends the session through fail, which cancels it and calls onFailed.
            // Nothing further is scheduled.
            if (session.outTradeNo.isEmpty() || image == null) {
                session.fail("服务器没有给出支付二维码，请稍后再试");
                return;
            }
            if (session.listener != null) {
                session.listener.onQrReady(image, order.optString("title", "野菜 PRO 会员"), order.optInt("amount_fen"));
            }
            // Runs on the main-looper handler after 2000 ms. cancel removes it with
            // removeCallbacksAndMessages.
            session.handler.postDelayed(new TaskRunner(session, 2), 2000L);
            break;
        default:
            JSONObject response = (JSONObject) rawValue;
            PaySession session2 = this.session;
            if (session2.cancelled || generation != session2.generation) {
                return;
            }
            // A missing status counts as "created". Like any unlisted value, it reaches the
            // pending branch and is rescheduled.
            String status = response.optString("status", "created");
            // Returns without scheduling another task and without cancelling the session.
            if ("paid".equals(status)) {
                if (session2.listener != null) {
                    session2.listener.onPaid();
                }
                return;
            }
            if ("closed".equals(status) || "failed".equals(status)) {
                session2.fail("这笔订单已经关闭，请重新下单");
                return;
            }
            if ("refunded".equals(status)) {
                session2.fail("这笔订单已退款");
                return;
            }
            if (session2.listener != null) {
                session2.listener.onPending();
            }
            session2.handler.postDelayed(new TaskRunner(session2, 2), 2000L);
            break;
        }
    }

    @Override
    public void onError(String error, Exception exception) {
        switch (kind) {
        case 1:
            // Only the generation is checked here. fail itself returns at once if the session is
            // already cancelled.
            if (generation == session.generation) {
                session.fail(error);
            }
            break;
        default:
            PaySession session = this.session;
            if (session.cancelled || generation != session.generation) {
                return;
            }
            // These errors are not reported to the listener. The session is rescheduled with the
            // same 2000 ms delay as a pending status.
            session.handler.postDelayed(new TaskRunner(session, 2), 2000L);
            break;
        }
    }
}
