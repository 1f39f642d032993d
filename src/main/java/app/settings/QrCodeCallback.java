/*
 * Payment listener for a QR payment dialog opened from the account section. It sizes and shows the
 * QR bitmap, fills in the plan, price and channel hint, and writes pending and failure text into
 * the status view. When payment succeeds, it closes the dialog and asks the account store to
 * refresh its token. The views and dialog come from the caller and are only updated here.
 */
package app.settings;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.net.PayListener;
import app.net.PaySession;

public final class QrCodeCallback implements PayListener {
    public final AccountSection owner;
    public final ImageView imageView;
    public final PaySession payload;
    public final TextView amountView;
    public final PaymentChannelPanel qrView;
    public final TextView statusView;
    public final AlertDialog dialog;

    public QrCodeCallback(AccountSection owner, ImageView imageView, PaySession payload, TextView amountView, PaymentChannelPanel qrView, TextView statusView, AlertDialog dialog) {
        this.owner = owner;
        this.imageView = imageView;
        this.payload = payload;
        this.amountView = amountView;
        this.qrView = qrView;
        this.statusView = statusView;
        this.dialog = dialog;
    }

    @Override public final void onQrReady(Bitmap bitmap, String planName, int cents) {
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // The alipay channel calls calcDialogHeight with 100 and 300, and any other channel calls
        // it with 40 and 220. The result is used for both width and height, so the QR stays
        // square.
        int boxSize = "alipay".equals(payload.channel) ? owner.viewBuilder.calcDialogHeight(100, 300) : owner.viewBuilder.calcDialogHeight(40, 220);
        lp.height = boxSize;
        lp.width = boxSize;
        imageView.setLayoutParams(lp);
        imageView.setImageBitmap(bitmap);
        amountView.setText(planName + " · ¥" + SettingsUiBuilder.formatPrice(cents));
        qrView.showChannelFor(payload);
        statusView.setText(("alipay".equals(payload.channel) ? "请用支付宝" : "请用微信") + "「扫一扫」扫描，15 分钟内有效");
    }

    @Override public final void onPending() {
        statusView.setText("等待付款…付完这里会自动变，不用手动刷新");
    }

    @Override public final void onPaid() {
        SettingsUiBuilder.dismissSafely(dialog);
        owner.showMessage("支付成功，正在更新会员状态…");
        // The true argument is passed straight to refreshToken after the success message is shown.
        owner.eventBus.refreshToken(true);
    }

    @Override public final void onFailed(String reason) {
        statusView.setText(reason);
    }
}
