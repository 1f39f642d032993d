package app.settings;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import app.launcher.ClickDispatcher2;
import app.ui.UiStyle;
import cn.elrerex.launcher.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * The WeChat / Alipay choice of a payment dialog: a row of two tabs (container) whose tap hands
 * the channel ("wechat" or "alipay") to onSelect. The lyric search reuses the holder with other
 * values in its fields (the cleaned title, the hits, the artists, and whether the search was cut).
 */
public final class PaymentChannelPanel {
    public Object activity;
    public Object container;
    public Object onSelect;
    public boolean wechatDisabled;

    /**
     * This no-argument form leaves every field null or false. It is the form used when the holder
     * carries lyric search values instead of channel views.
     */
    public PaymentChannelPanel() {
    }

    public PaymentChannelPanel(SettingsActivity activity, Consumer onSelect) {
        this.activity = activity;
        this.onSelect = onSelect;
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        // The row stays hidden until fill makes it visible.
        row.setVisibility(View.GONE);
        this.container = row;
    }

    /** True when the server's reply lists "alipay" among its pay channels. */
    public static boolean hasAlipayChannel(JSONObject json) {
        // A null reply or a reply without "channels" gives false.
        JSONArray channels = json == null ? null : json.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            if ("alipay".equals(channels.optString(i))) return true;
        }
        return false;
    }

    /** Shows both channels with none picked yet: the order starts on a tap. */
    public void showChannelChooser() {
        // A null active channel marks no tab as selected, because "wechat".equals(null) is false.
        fill(null);
    }

    /** After a code is shown: lets the user switch channel when the order offers Alipay. */
    public void showChannelFor(app.net.PaySession session) {
        // Without Alipay on the order the chooser is hidden, so there is nothing to switch to.
        if (session.alipayEnabled) fill(session.channel);
        else ((View) container).setVisibility(View.GONE);
    }

    private void fill(String active) {
        SettingsActivity ctx = (SettingsActivity) activity;
        LinearLayout row = (LinearLayout) container;
        // Old tabs are removed first, because fill runs again each time a code is shown.
        row.removeAllViews();
        String[] channels = {"wechat", "alipay"};
        String[] labels = {"微信支付", "支付宝"};
        for (int i = 0; i < 2; i++) {
            // When wechatDisabled is set, only the Alipay tab is built.
            if (i == 0 && wechatDisabled) continue;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = lp.rightMargin = UiStyle.dpToPx(ctx, 6.0f);
            android.widget.TextView tab = UiStyle.createTabButton(ctx, labels[i], channels[i].equals(active),
                    new ClickDispatcher2(15, this, channels[i]));
            tab.setCompoundDrawables(new AlipayIconDrawable(channels[i], UiStyle.dpToPx(ctx, 20.0f)), null, null, null);
            tab.setCompoundDrawablePadding(UiStyle.dpToPx(ctx, 6.0f));
            row.addView(tab, lp);
        }
        row.setVisibility(View.VISIBLE);
    }
}
