/*
 * Callback for the payment channel query. While the dialog is still showing, it either shows a
 * price line and opens the channel chooser (when hasAlipayChannel reports one), or starts a
 * "wechat" order at once. The first PayListener in orderItems receives the order's progress.
 */
package app.settings;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.net.PayListener;
import app.net.PaySession;
import app.net.ResultCallback;

import org.json.JSONObject;

public final class PayStatusCallback implements ResultCallback {
    public final AlertDialog dialog;
    public final TextView messageView;
    public final String title;
    public final int price;
    public final PaymentChannelPanel refresher;
    public final ImageView iconView;
    public final PaySession payHandler;
    public final String orderId;
    public final PayListener[] orderItems;

    /** 支付通道查询结果：有可选通道时显示价格并弹出选择，否则直接用 wechat 下单。 */
    public PayStatusCallback(AlertDialog d, TextView m, String t, int p,
            PaymentChannelPanel r, ImageView i,
            PaySession o, String n, PayListener[] item) {
        dialog=d; messageView=m; title=t; price=p; refresher=r; iconView=i;
        payHandler=o; orderId=n; orderItems=item;
    }


    @Override public final void accept(Object o) {
        JSONObject json=(JSONObject)o;
        // A result arriving after the dialog was closed is dropped, so no chooser or order starts.
        if (!dialog.isShowing()) return;
        if (PaymentChannelPanel.hasAlipayChannel(json)) {
            // The price is appended only when positive, so price 0 shows the title alone.
            messageView.setText(title + (price>0?" · ¥"+SettingsUiBuilder.formatPrice(price):""));
            refresher.showChannelChooser();
        } else {
            iconView.setVisibility(View.VISIBLE);
            messageView.setText("正在下单…");
            payHandler.start(orderId,"wechat",orderItems[0]);
        }
    }


}
