/*
 * Builds a full-screen overlay that stays GONE until content is added. addHeader wipes the panel
 * and writes a title, an optional subtitle and a spacer. addActions then adds icon rows and
 * dividers, or addSection and addPanel add one custom view group, and each of these ends with
 * show. show sets gravity and margins on the scroll panel, fires onToggle only on a
 * hidden-to-visible change and raises the sheet above its siblings. hide fires onToggle only when
 * the sheet was open.
 */
package launcher.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.launcher.ClickDispatcher;
import app.launcher.ClickDispatcher2;
import app.ui.UiStyle;

import java.util.List;

/** A dimmed overlay with a scrolling panel that shows a titled menu or custom content. */
public final class BottomSheet extends FrameLayout {
    public final ScrollView scroll;
    public final LinearLayout content;
    /**
     * Optional; while it is null, visibility changes go unreported.
     */
    public VisibilityListener onToggle;

    public BottomSheet(Activity context) {
        super(context);
        setBackgroundColor(UiStyle.overlayColor);
        setVisibility(View.GONE);
        // Taps on the dimmed backdrop, outside the panel, go through this dispatcher with code 11.
        setOnClickListener(new ClickDispatcher(this, 11));
        scroll = new ScrollView(context);
        // Rounded, stroked panel background; clipping to its outline keeps scrolled content inside
        // the rounded corners.
        scroll.setBackground(UiStyle.createStrokedDrawable(context, UiStyle.strokeColor, 24.0f, UiStyle.trackColor, 1.0f));
        scroll.setClipToOutline(true);
        // A clickable panel consumes its own touches, so taps inside it do not reach the backdrop
        // listener.
        scroll.setClickable(true);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int dpToPx = UiStyle.dpToPx(context, 10.0f);
        content.setPadding(dpToPx, UiStyle.dpToPx(context, 18.0f), dpToPx, dpToPx);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: content spans the scroll width and grows
        // with its rows, and the ScrollView scrolls any overflow.
        scroll.addView(content, new LayoutParams(-1, -2));
        int i = context.getResources().getDisplayMetrics().widthPixels;
        // Width is 460dp capped at the screen width minus 32dp. For example, if those come to
        // 1380px and 96px on a 1080px-wide screen, the width is min(1380, 984) = 984px. 17 is
        // Gravity.CENTER.
        LayoutParams layoutParams = new LayoutParams(Math.min(UiStyle.dpToPx(context, 460.0f), i - UiStyle.dpToPx(context, 32.0f)), -2, 17);
        // Vertical margins are 10dp on small screens and 24dp otherwise; show recomputes them on
        // every call.
        layoutParams.topMargin = UiStyle.dpToPx(context, UiStyle.isSmallScreen(context) ? 10.0f : 24.0f);
        layoutParams.bottomMargin = layoutParams.topMargin;
        addView(scroll, layoutParams);
    }

    /**
     * Replaces the sheet's content with a header plus children, gives children 8dp side and bottom
     * margins, then shows the sheet at the given gravity.
     */
    public final void addSection(String title, String subtitle, ViewGroup children, int gravity) {
        Context context = getContext();
        addHeader(context, title, subtitle);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.leftMargin = UiStyle.dpToPx(context, 8.0f);
        layoutParams.rightMargin = UiStyle.dpToPx(context, 8.0f);
        layoutParams.bottomMargin = UiStyle.dpToPx(context, 8.0f);
        content.addView(children, layoutParams);
        show(gravity);
    }

    public final void hide() {
        // Captured before hiding, so the listener hears only a real open-to-closed change and not
        // a hide of an already hidden sheet.
        boolean willChange = isOpen();
        setVisibility(View.GONE);
        if (willChange && onToggle != null) {
            onToggle.onVisibilityChanged(false);
        }
    }

    /**
     * Removes all previous content, so each addSection or addActions call shows only its own
     * items. A null subtitle skips that line, and a 10dp blank view separates the header from the
     * body.
     */
    public final void addHeader(Context context, String title, String subtitle) {
        content.removeAllViews();
        TextView titleView = UiStyle.createBoldTextView(context, title, 19.0f, UiStyle.inactiveTextColor);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(UiStyle.dpToPx(context, 14.0f), 0, UiStyle.dpToPx(context, 14.0f), 0);
        content.addView(titleView);
        if (subtitle != null) {
            TextView subtitleView = UiStyle.createTextView(context, subtitle, 13.0f, UiStyle.disabledColor);
            subtitleView.setPadding(UiStyle.dpToPx(context, 14.0f), UiStyle.dpToPx(context, 6.0f), UiStyle.dpToPx(context, 14.0f), 0);
            content.addView(subtitleView);
        }
        content.addView(new View(context), new LinearLayout.LayoutParams(-1, UiStyle.dpToPx(context, 10.0f)));
    }

    public final boolean isOpen() {
        return getVisibility() == View.VISIBLE;
    }

    public final void show(int gravity) {
        LayoutParams layoutParams = (LayoutParams) scroll.getLayoutParams();
        int dpToPx = UiStyle.dpToPx(getContext(), UiStyle.isSmallScreen(getContext()) ? 10.0f : 24.0f);
        // The params are reapplied only when gravity or margin differ, which avoids a relayout on
        // repeated shows with the same settings.
        if (layoutParams.gravity != gravity || layoutParams.topMargin != dpToPx) {
            layoutParams.gravity = gravity;
            layoutParams.topMargin = dpToPx;
            layoutParams.bottomMargin = dpToPx;
            scroll.setLayoutParams(layoutParams);
        }
        // Checked before the sheet becomes visible, so calling show again on an open sheet does
        // not fire the listener a second time.
        boolean openedThisTime = !isOpen();
        if (openedThisTime && onToggle != null) {
            onToggle.onVisibilityChanged(true);
        }
        setVisibility(VISIBLE);
        // Puts the sheet above sibling views so it covers anything added to the parent after it.
        bringToFront();
    }

    public final void addActions(String title, String subtitle, List<ActionItem> actions) {
        Context context = getContext();
        addHeader(context, title, subtitle);
        for (ActionItem item : actions) {
            // A null label marks a 1dp divider with 6dp vertical and 14dp horizontal margins; any
            // other item becomes a tappable row.
            if (item.label == null) {
                View divider = new View(context);
                divider.setBackgroundColor(UiStyle.trackColor);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, UiStyle.dpToPx(context, 1.0f));
                params.topMargin = UiStyle.dpToPx(context, 6.0f);
                params.bottomMargin = UiStyle.dpToPx(context, 6.0f);
                params.leftMargin = UiStyle.dpToPx(context, 14.0f);
                params.rightMargin = UiStyle.dpToPx(context, 14.0f);
                content.addView(divider, params);
            } else {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // 16 is Gravity.CENTER_VERTICAL, which centres the icon and label vertically in
                // the row.
                row.setGravity(16);
                // Rows are at least 44dp tall on small screens and 58dp otherwise.
                row.setMinimumHeight(UiStyle.dpToPx(context, UiStyle.isSmallScreen(context) ? 44 : 58));
                row.setPadding(UiStyle.dpToPx(context, 14.0f), 0, UiStyle.dpToPx(context, 14.0f), 0);
                row.setBackground(UiStyle.createRippleBackground(context, 0, 12.0f));
                // Items with dismiss set get the danger colour on both icon and label; all others
                // use the inactive text colour for the label and the disabled colour for the icon.
                int labelColor = item.dismiss ? UiStyle.dangerColor : UiStyle.inactiveTextColor;
                int iconColor = item.dismiss ? UiStyle.dangerColor : UiStyle.disabledColor;
                row.addView(UiStyle.createTintedImage(context, item.iconRes, iconColor),
                        new LinearLayout.LayoutParams(UiStyle.dpToPx(context, 24.0f), UiStyle.dpToPx(context, 24.0f)));
                TextView label = UiStyle.createTextView(context, item.label, 17.0f, labelColor);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                // Zero width with weight 1 lets the label fill the rest of the row and be
                // ellipsized at the end when it is too long.
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                labelParams.leftMargin = UiStyle.dpToPx(context, 16.0f);
                row.addView(label, labelParams);
                // Row taps go through a dispatcher with code 28, together with this sheet and the
                // item.
                row.setOnClickListener(new ClickDispatcher2(28, this, item));
                content.addView(row);
            }
        }
        show(Gravity.CENTER);
    }

    /**
     * Same as addSection with centred gravity.
     */
    public final void addPanel(String title, String subtitle, ViewGroup panel) {
        addSection(title, subtitle, panel, Gravity.CENTER);
    }

    public void setOnToggle(VisibilityListener listener) {
        onToggle = listener;
    }
}
