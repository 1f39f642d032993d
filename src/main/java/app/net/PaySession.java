/*
 * Keeps the state of one payment order, and its callbacks run through a handler on the main
 * looper. start increments generation and passes a MultiTask built from the plan and channel to
 * AppExecutors.runOnDownloadThread, with PayCallback kinds 0 and 1 as the result and error
 * handlers. cancel invalidates every outstanding callback. fail reports at most one failure per
 * session.
 */
package app.net;

import app.launcher.MultiTask;

import android.os.Handler;
import android.os.Looper;

/**
 * app/net/PaySession — 一次支付会话（下单 → 展示二维码 → 轮询付款 → 完成）。
 */
public final class PaySession {

    /* 会话状态：回调要查会话是否还有效。generation 在每次下单和取消时递增，
    作为令牌，过期的回调据此丢弃。 */
    public boolean cancelled;
    public int generation;

    public final AccountStore client;
    public final Handler handler;

    public PayListener listener;

    /** 当前订单号，拿到之前为空。 */
    public String outTradeNo = "";
    public long expiresAt;
    /** 当前展示的是哪个渠道的码。 */
    public String channel = "wechat";
    /** 支付宝是否可用：后端返回的 channels 里有 alipay。 */
    public boolean alipayEnabled;

    public PaySession(AccountStore client) {
        this.client = client;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** 下单，channel 为 "wechat" 或 "alipay"。 */
    public void start(String planId, String channel, PayListener listener) {
        this.listener = listener;
        cancelled = false;
        // gen is the value passed to both callbacks. A later start or cancel makes it stale.
        int gen = ++generation;
        this.channel = "alipay".equals(channel) ? "alipay" : "wechat";

        AppExecutors.runOnDownloadThread(new MultiTask((Object) this, (Object) planId, (Object) this.channel, 6),
                new PayCallback(this, gen, 0),
                new PayCallback(this, gen, 1));
    }

    public void cancel() {
        cancelled = true;
        generation++;
        listener = null;
        // A null token removes every runnable and message posted to this handler, including
        // pending TaskRunners.
        handler.removeCallbacksAndMessages(null);
    }

    public void fail(String message) {
        // A second fail after a cancel does nothing, so onFailed fires at most once.
        if (cancelled) return;
        PayListener current = listener;
        // The listener is copied before this call because cancel sets the field to null.
        cancel();
        if (current != null) {
            current.onFailed(message);
        }
    }

}
