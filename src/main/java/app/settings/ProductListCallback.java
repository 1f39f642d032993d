/*
 * Receives the product list response and fills the purchase dialog. The header label shows the
 * applied coupon or a prompt. An optional notice or coupon line goes to the top of the list, and
 * one button per product is appended below. Each button gets an InviteBindClickListener carrying
 * the product id, the title, the channel flag and the shared dialog views and arrays, so buying
 * continues with the same dialog state.
 */
package app.settings;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.net.PaySession;
import app.net.ResultCallback;
import app.ui.UiStyle;

import cn.elrerex.launcher.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** app.settings.ProductListCallback — 拉商品的回调:渲染商品按钮(含 InviteBindClickListener 点购买)。 */
public final class ProductListCallback implements ResultCallback {
    public final AccountSection host;
    public final TextView priceLabel;
    public final LinearLayout listContainer;
    /**
     * These arrays and views are passed unchanged to every product button's listener.
     */
    public final String[] productIds;
    public final PaymentChannelPanel[] items;
    public final ImageView coverView;
    public final PaySession session;
    public final AlertDialog dialog;
    public final TextView titleView;
    public final LinearLayout footer;
    public final EditText codeInput;

    public ProductListCallback(AccountSection host, TextView priceLabel, LinearLayout listContainer, String[] productIds, PaymentChannelPanel[] items, ImageView coverView, PaySession session, AlertDialog dialog, TextView titleView, LinearLayout footer, EditText codeInput) {
        this.host = host;
        this.priceLabel = priceLabel;
        this.listContainer = listContainer;
        this.productIds = productIds;
        this.items = items;
        this.coverView = coverView;
        this.session = session;
        this.dialog = dialog;
        this.titleView = titleView;
        this.footer = footer;
        this.codeInput = codeInput;
    }

    @Override
    public void accept(Object arg) {
                JSONObject body = (JSONObject) arg;
                JSONArray products = body.optJSONArray("products");
                // A missing or empty products array only sets a message and adds no buttons.
                if (products == null || products.length() == 0) {
                    priceLabel.setText("暂时没有可购买的商品");
                    return;
                }
                // 有优惠券或公告时在列表顶部插一条提示,公告优先;标题栏显示所用优惠券或默认引导语
                JSONObject cpn = body.optJSONObject("coupon");
                priceLabel.setText(cpn != null ? "已使用 " + cpn.optString("title", "优惠券") : "选择要开通的时长");
                String cpnText = AccountSection.couponText(cpn, System.currentTimeMillis());
                JSONObject im = body.optJSONObject("notice");
                String notice = im != null ? im.optString("text") : "";
                SettingsActivity activity = host.activity;
                // Coupon text counts only when expires_at is positive. A notice alone is enough to
                // add the line.
                if ((cpnText != null && cpn.optLong("expires_at", 0) > 0) || !notice.isEmpty()) {
                    TextView couponView = UiStyle.createTextView(activity, !notice.isEmpty() ? notice : cpnText, 13f, UiStyle.disabledColor);
                    couponView.setLineSpacing(0f, 1.3f);
                    couponView.setGravity(Gravity.CENTER);
                    // Inserted at index 0 so it sits above any product buttons.
                    listContainer.addView(couponView, 0, host.viewBuilder.topMarginParams(6));
                }
                // Computed once from the whole body and shared by all buttons.
                boolean alipay = PaymentChannelPanel.hasAlipayChannel(body);
                for (int i = 0; i < products.length(); i++) {
                    JSONObject p = products.optJSONObject(i);
                    // Skipped entries keep their index, so if entry 0 is skipped, no button gets
                    // the first-item style and margin.
                    if (p == null) continue;
                    final String pid = p.optString("product");
                    final int amount = p.optInt("amount_fen");
                    // list_amount_fen 缺省时等于实付价,此时不显示原价
                    final int listAmount = p.optInt("list_amount_fen", amount);
                    final String title = p.optString("title") + " · ¥" + SettingsUiBuilder.formatPrice(amount);
                    String label = title + (amount < listAmount ? "（原价 ¥" + SettingsUiBuilder.formatPrice(listAmount) + "）" : "");
                    // The button shows the label with any original price, but the listener gets
                    // only the shorter title.
                    View btn = UiStyle.createButton(activity, label, i == 0, new InviteBindClickListener(host, listContainer, productIds, pid, alipay, priceLabel, title, items, coverView, session, dialog, titleView, footer, codeInput));
                    // The first button gets margin 10 and later ones get 8, in the units
                    // topMarginParams takes.
                    listContainer.addView(btn, host.viewBuilder.topMarginParams(i == 0 ? 10 : 8));
                }
    }

}
