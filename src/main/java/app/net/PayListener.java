package app.net;

import android.graphics.Bitmap;

/** app/net/PayListener — 支付流程的回调接口。 */
public interface PayListener {
    /** 二维码已经拿到：交给界面展示。 */
    void onQrReady(Bitmap qr, String title, int amountFen);

    /** 仍在等用户扫码 / 付款（每轮轮询都回来一次）。 */
    void onPending();

    /** 已付款。 */
    void onPaid();

    /** 下单出错或订单关闭、退款时调用，message 是给用户看的一句话。 */
    void onFailed(String message);
}
