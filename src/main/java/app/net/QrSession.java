package app.net;

import app.launcher.AppUtils;
import app.launcher.LyricCache;
import app.settings.AccountSection;

import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * app/net/QrSession — 一次扫码登录流程（取码 → 展示 → 轮询）。
 * 状态写在对象里，交给 BackgroundTask。
 */
public final class QrSession {

    /** 轮询间隔。 */
    public static final long POLL_MS = 2_000;

    /* 流程是否已结束：失败或二维码过期后置为 true。 */
    public boolean cancelled;

    /**
     * These fields are typed Object because the second constructor reuses them as arrays.
     */
    public final Object client;
    public final Object handler;

    /** 当前二维码对应的 scene，拿到之前为空。 */
    public Serializable scene;
    /** 展示二维码的界面，为 null 表示没有界面在展示。 */
    public Object listener;

    public QrSession(AccountStore client) {
        this.handler = new Handler(Looper.getMainLooper());
        this.scene = "";
        this.client = client;
    }

    /** 同一个类也用作按下标存放的数值表：两个 double 数组、一个 boolean 数组和一个列表。 */
    public QrSession(int size) {
        scene = new ArrayList<>();
        client = new double[size];
        handler = new double[size];
        listener = new boolean[size];
    }

    /**
     * Runs at most once; it clears listener before the UI update so later callbacks see no view.
     */
    public void fail(String message) {
        if (cancelled) {
            return;
        }
        LyricCache v = (LyricCache) listener;
        cancelled = true;
        listener = null;
        ((Handler) handler).removeCallbacksAndMessages(null);
        if (v != null) {
            AccountSection view = ((AccountSection) v.state);
            view.qrLoader = null;
            String text = AppUtils.concat("没拿到二维码（", message, "），点一下重试");
            view.qrExpired = true;
            view.qrRequestTime = 0;
            view.showQr(view.qrBitmap, text);
        }
    }
}
