/*
 * Runnable that applies an order result to the payment dialog. It hides the given layout and
 * stores the order number in slot 0 of the shared codes array. It then either shows the success
 * message and the channel chooser, or starts a payment session for the order and leaves the reply
 * to a QrCodeCallback.
 */
package app.settings;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.net.PaySession;

public final class OrderSubmitTask implements Runnable {

    public final AccountSection host;
    public final LinearLayout layout;
    public final String[] codes;
    public final String orderNo;
    public final boolean success;
    public final TextView statusText;
    public final String successMessage;
    public final PaymentChannelPanel[] holders;
    public final ImageView icon;
    public final PaySession payService;
    public final AlertDialog dialog;
    public final TextView hintText;

    public OrderSubmitTask(AccountSection host, LinearLayout layout, String[] codes, String orderNo, boolean success, TextView statusText, String successMessage, PaymentChannelPanel[] holders, ImageView icon, PaySession payService, AlertDialog dialog, TextView hintText) {
        this.host = host;
        this.layout = layout;
        this.codes = codes;
        this.orderNo = orderNo;
        this.success = success;
        this.statusText = statusText;
        this.successMessage = successMessage;
        this.holders = holders;
        this.icon = icon;
        this.payService = payService;
        this.dialog = dialog;
        this.hintText = hintText;
    }

    @Override
    public final void run() {
        AccountSection accountSection = host;
        layout.setVisibility(View.GONE);
        codes[0] = orderNo;
        // The success path returns before the icon is shown or any payment session is started.
        if (success) {
            statusText.setText(successMessage);
            holders[0].showChannelChooser();
            return;
        }
        // The icon is shown and the status text replaced before start is called; the callback gets
        // the same views and dialog plus the first channel panel.
        icon.setVisibility(View.VISIBLE);
        statusText.setText("\u6b63\u5728\u4e0b\u5355\u2026");
        PaymentChannelPanel channelPanel = holders[0];
        QrCodeCallback callback = new QrCodeCallback(accountSection, icon, payService, statusText, channelPanel, hintText, dialog);
        payService.start(orderNo, "wechat", callback);
    }
}
