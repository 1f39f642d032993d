/*
 * Consumer that starts a payment order when given a string value. It resets the QR image, status
 * and title views, cancels the running PaySession and starts it again with the current channel
 * name and panel, handing the views to a QrCodeCallback.
 */
package app.settings;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.Consumer;

import app.net.PaySession;

public final class OrderResultConsumer implements Consumer {
    public final AccountSection panel;
    public final ImageView imageView;
    public final TextView statusView;
    public final TextView titleView;
    public final PaySession target;
    public final String[] names;
    public final AlertDialog dialog;
    public final PaymentChannelPanel[] slots;

    public OrderResultConsumer(AccountSection panel, ImageView imageView, TextView statusView, TextView titleView, PaySession target, String[] names, AlertDialog dialog, PaymentChannelPanel[] slots) {
        this.panel = panel;
        this.imageView = imageView;
        this.statusView = statusView;
        this.titleView = titleView;
        this.target = target;
        this.names = names;
        this.dialog = dialog;
        this.slots = slots;
    }

    @Override
    public final void accept(Object result) {
        String value = (String) result;
        AccountSection panel = this.panel;
        panel.getClass();
        ImageView imageView = this.imageView;
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.VISIBLE);
        TextView status = this.statusView;
        status.setText("\u6b63\u5728\u4e0b\u5355\u2026");
        TextView title = this.titleView;
        title.setText("");
        PaySession session = this.target;
        // The session is cancelled before start is called on it again.
        session.cancel();
        // names and slots are one-element cells read at call time, so the latest choice stored in
        // them is used.
        String name = names[0];
        PaymentChannelPanel slot = slots[0];
        session.start(name, value, new QrCodeCallback(panel, imageView, session, status, slot, title, dialog));
    }
}
