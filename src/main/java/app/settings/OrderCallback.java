/*
 * Consumer for a chosen payment channel string: it clears the image and status texts, then
 * restarts the order for productId on that channel.
 */
package app.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.net.PayListener;
import app.net.PaySession;

import java.util.function.Consumer;

/** 选好支付通道后的回调：重置界面后按该通道下单。 */
public final class OrderCallback implements Consumer {
    public final ImageView imageView;
    public final TextView statusView;
    public final TextView subtitleView;
    public final PaySession orderHandler;
    public final String productId;
    public final PayListener[] orderItems;

    public OrderCallback(ImageView i, TextView s, TextView u, PaySession o, String p, PayListener[] t) {
        imageView=i; statusView=s; subtitleView=u; orderHandler=o; productId=p; orderItems=t;
    }


    @Override public final void accept(Object o) {
        String ch=(String)o;
        imageView.setImageDrawable(null);imageView.setVisibility(View.VISIBLE);
        statusView.setText("正在下单…");subtitleView.setText("");
        // The session is cancelled before start. Only the first element of orderItems is passed on
        // as the listener.
        orderHandler.cancel();orderHandler.start(productId,ch,orderItems[0]);
    }


}
