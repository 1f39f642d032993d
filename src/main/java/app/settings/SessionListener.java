/*
 * Keeps an open pay dialog in step with a PaySession by updating its code picture, title, channel
 * tabs and status line in place. Only onPaid closes the dialog. Pending and failure only rewrite
 * the status line, so the dialog stays up for the user to keep waiting.
 */
package app.settings;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.net.PayListener;
import app.net.PaySession;

/**
 * The pay dialog of a settings page (SettingsRowBuilder.showLoadingDialog): shows the code, the
 * wait text, and on payment closes the dialog and runs onPaid.
 */
public final class SessionListener implements PayListener {
    public final SettingsRowBuilder owner;
    public final ImageView imageView;
    public final PaySession session;
    public final TextView titleView;
    public final PaymentChannelPanel channels;
    public final TextView statusView;
    public final String waitText;
    public final AlertDialog dialog;
    public final String paidText;
    public final Runnable onPaid;

    public SessionListener(SettingsRowBuilder owner, ImageView imageView, PaySession session, TextView titleView,
            PaymentChannelPanel channels, TextView statusView, String waitText, AlertDialog dialog,
            String paidText, Runnable onPaid) {
        this.owner = owner;
        this.imageView = imageView;
        this.session = session;
        this.titleView = titleView;
        this.channels = channels;
        this.statusView = statusView;
        this.waitText = waitText;
        this.dialog = dialog;
        this.paidText = paidText;
        this.onPaid = onPaid;
    }

    @Override public void onQrReady(Bitmap qr, String title, int amountFen) {
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // Alipay codes get the square from calcDialogHeight(100, 300) and WeChat codes the one
        // from (40, 220); width and height take the same value, so the picture stays square.
        int size = "alipay".equals(session.channel) ? owner.viewBuilder.calcDialogHeight(100, 300)
                : owner.viewBuilder.calcDialogHeight(40, 220);
        lp.width = lp.height = size;
        imageView.setLayoutParams(lp);
        imageView.setImageBitmap(qr);
        // amountFen is the price in fen, and SettingsUiBuilder.formatPrice turns it into the text
        // after the yuan sign.
        titleView.setText(title + " · ¥" + SettingsUiBuilder.formatPrice(amountFen));
        // This marks the session's channel among the tabs, or hides the tab row when the order has
        // no Alipay.
        channels.showChannelFor(session);
        statusView.setText(("alipay".equals(session.channel) ? "请用支付宝" : "请用微信") + "「扫一扫」扫描，15 分钟内有效");
    }

    @Override public void onPending() {
        statusView.setText(waitText);
    }

    @Override public void onPaid() {
        // The dialog closes before the message shows; onPaid may be null, and then the message is
        // all that happens.
        SettingsUiBuilder.dismissSafely(dialog);
        owner.showMessage(paidText);
        if (onPaid != null) onPaid.run();
    }

    /**
     * A failure leaves the dialog and its code up and only puts the message in the status line.
     */
    @Override public void onFailed(String message) {
        statusView.setText(message);
    }
}
