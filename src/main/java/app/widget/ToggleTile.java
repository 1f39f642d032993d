/*
 * Builds a tappable on/off card with an icon, a bold one-line title and a small status line, and
 * restyles them for a given state. The card starts in the off style; QuickSettingsPanel keeps it
 * by key and calls updateState with the live state, while taps go to a QuickSettingsClickListener
 * that receives this tile and its key.
 */
package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ScaledContext;
import app.ui.UiStyle;

public final class ToggleTile {
    public final ImageView icon;
    /**
     * Owning panel, held so the tile can reach it; the click listener is given this tile rather
     * than the panel.
     */
    public final QuickSettingsPanel panel;
    public final TextView title;
    public final LinearLayout root;
    /**
     * Empty until updateState fills it with the on or off text.
     */
    public final TextView statusText;

    public ToggleTile(QuickSettingsPanel panel, ScaledContext context, String key) {
        this.panel = panel;
        String label = WidgetUtils.labelFor(key);
        LinearLayout rootView = new LinearLayout(context);
        this.root = rootView;
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setGravity(Gravity.CENTER_VERTICAL);
        int pad = UiStyle.dpToPx(context, 14.0f);
        rootView.setPadding(pad, pad, pad, pad);

        this.icon = UiStyle.createTintedImage(context, WidgetUtils.iconResFor(key), UiStyle.disabledColor);
        rootView.addView(this.icon, new LinearLayout.LayoutParams(UiStyle.dpToPx(context, 26.0f), UiStyle.dpToPx(context, 26.0f)));

        // Called before colorPrimary is read, and again below before colorSecondary is read.
        WidgetUtils.refreshColors();
        TextView textView = UiStyle.createBoldTextView(context, label, 16.0f, WidgetUtils.colorPrimary);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        this.title = textView;
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
        titleParams.topMargin = UiStyle.dpToPx(context, 10.0f);
        rootView.addView(this.title, titleParams);

        WidgetUtils.refreshColors();
        TextView statusView = UiStyle.createTextView(context, "", 12.0f, WidgetUtils.colorSecondary);
        this.statusText = statusView;
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-2, -2);
        statusParams.topMargin = UiStyle.dpToPx(context, 4.0f);
        rootView.addView(statusView, statusParams);

        rootView.setContentDescription(label);
        rootView.setOnClickListener(new QuickSettingsClickListener(1, this, key));
        // Off style until the panel's first refreshStates reports the real state.
        updateState(false);
    }

    /**
     * Sets every part from on alone, so calling it twice with the same value gives the same look.
     */
    public final void updateState(boolean on) {
        View view = this.root;
        Context ctx = view.getContext();

        // On uses the stroked highlight at radius 14 to match the card padding style; off uses the
        // accent ripple.
        Drawable bg = on
                ? UiStyle.createRipple(ctx, UiStyle.createStrokedDrawable(ctx, UiStyle.strokeColor, 14.0f, UiStyle.highlightColor, 2.0f), 14.0f)
                : UiStyle.createAccentRipple(ctx, 14.0f);
        view.setBackground(bg);

        int contentTint = on ? UiStyle.onAccentTextColor : UiStyle.disabledColor;
        ColorStateList iconTint = ColorStateList.valueOf(contentTint);
        this.icon.setImageTintList(iconTint);

        int primary;
        // When on, title, status and icon all use onAccentTextColor; when off, the theme colours
        // are refreshed first and then used.
        if (on) {
            primary = UiStyle.onAccentTextColor;
        } else {
            WidgetUtils.refreshColors();
            primary = WidgetUtils.colorPrimary;
        }
        this.title.setTextColor(primary);

        int secondary;
        if (on) {
            secondary = UiStyle.onAccentTextColor;
        } else {
            WidgetUtils.refreshColors();
            secondary = WidgetUtils.colorSecondary;
        }
        TextView status = this.statusText;
        status.setTextColor(secondary);
        // Status reads as turned on or turned off.
        status.setText(on ? "已开启" : "已关闭");
    }
}
