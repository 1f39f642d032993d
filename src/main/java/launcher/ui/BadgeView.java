/*
 * Builds a dock cell that shows an icon, optionally with a short text label under it, and resizes
 * the icon to the space it is measured in. The constructor fixes the layout once. With a label,
 * the icon and label sit in a vertical column centred in the frame; without one, the icon alone is
 * centred. Labels are added to the owning DockPanel's textViews list and take its shadow settings.
 * onMeasure then picks an icon size between cellSize and iconSize from the given width and height
 * before the normal frame measurement runs.
 */
package launcher.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.UiStyle;

public final class BadgeView extends FrameLayout {
    public final View icon;
    public final TextView label;
    public final DockPanel owner;
    public final int iconSize;
    public final int cellSize;
    public final int labelGap;

    public BadgeView(DockPanel owner, Context ctx, View iconView, int slot, boolean running, CharSequence labelText) {
        super(ctx);
        this.owner = owner;
        this.icon = iconView;
        // The slot argument is used as the icon's full size in dp.
        this.iconSize = UiStyle.dpToPx(ctx, slot);
        // cellSize is the smallest icon size onMeasure allows: 24 dp when running is true,
        // otherwise 30 dp.
        this.cellSize = UiStyle.dpToPx(ctx, running ? 24.0f : 30.0f);
        this.labelGap = UiStyle.dpToPx(ctx, 3.0f);
        this.setBackground(UiStyle.createRippleBackground(ctx, 0, 14.0f));
        this.setMinimumWidth(UiStyle.dpToPx(ctx, 40.0f));
        this.setMinimumHeight(UiStyle.dpToPx(ctx, 40.0f));
        // A label is built only when the owner shows running dots and text is given. Otherwise
        // label stays null and onMeasure reserves no height for it.
        if (owner.showRunningDot && labelText != null) {
            LinearLayout column = new LinearLayout(ctx);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            column.addView(iconView, new LinearLayout.LayoutParams(this.iconSize, this.iconSize));
            String raw = labelText.toString();
            String text = raw == null ? "" : raw.trim();
            if (!owner.horizontal) {
                // Characters from U+2E80 upwards count as full width, others as 0.55
                float w = 0.0f;
                for (int i = 0; i < text.length(); ++i) {
                    w += text.charAt(i) >= '\u2e80' ? 1.0f : 0.55f;
                }
                // Example: "Settings" has 8 narrow characters weighing 4.4, which is above 4.01,
                // so it is cut. Characters are copied while the running weight stays at or below
                // 3.01: five narrow ones weigh 2.75, and the sixth would reach 3.30, so the result
                // is "Setti…".
                if (w > 4.01f) {
                    StringBuilder sb = new StringBuilder();
                    float vw = 0.0f;
                    for (int i = 0; i < text.length(); ++i) {
                        vw += text.charAt(i) >= '\u2e80' ? 1.0f : 0.55f;
                        if (vw > 3.01f) break;
                        sb.append(text.charAt(i));
                    }
                    // The trim drops a trailing space so the ellipsis follows the last visible
                    // character.
                    text = sb.toString().trim() + "\u2026";
                }
            }
            TextView label = UiStyle.createTextView(ctx, text, 11.0f, UiStyle.inactiveTextColor);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            this.label = label;
            label.setGravity(Gravity.CENTER);
            label.setShadowLayer(owner.shadowRadius, 0.0f, 0.0f, owner.shadowColor);
            owner.textViews.add(label);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-2, -2);
            labelLp.topMargin = this.labelGap;
            column.addView(label, labelLp);
            this.addView(column, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        } else {
            this.label = null;
            this.addView(iconView, new FrameLayout.LayoutParams(this.iconSize, this.iconSize, Gravity.CENTER));
        }
    }

    @Override
    public final void onMeasure(int wSpec, int hSpec) {
        int budgetW = View.MeasureSpec.getSize(wSpec);
        int h = View.MeasureSpec.getSize(hSpec);
        int labelH = 0;
        TextView textView = this.label;
        if (textView != null) {
            // Integer.MIN_VALUE is the AT_MOST mode, so the label may use up to the given width,
            // or 120 dp when the width is 0. Its height is unspecified, and the measured height
            // plus labelGap is taken away from the icon's space.
            textView.measure(View.MeasureSpec.makeMeasureSpec(budgetW > 0 ? budgetW : UiStyle.dpToPx(this.getContext(), 120.0f), Integer.MIN_VALUE), View.MeasureSpec.makeMeasureSpec(0, 0));
            labelH = textView.getMeasuredHeight() + this.labelGap;
        }
        // The height left for the icon is at least 1 px when any height is given, and 0 when the
        // height is 0.
        int iconBudget = h > 0 ? Math.max(1, h - labelH) : 0;
        int iconPx = this.cellSize;
        // The size is fitted only when neither spec is UNSPECIFIED (mode 0). Otherwise the icon
        // stays at cellSize.
        if (View.MeasureSpec.getMode(wSpec) != 0 && View.MeasureSpec.getMode(hSpec) != 0) {
            int budget = Math.min(budgetW > 0 ? budgetW : Integer.MAX_VALUE, iconBudget > 0 ? iconBudget : Integer.MAX_VALUE);
            // The smaller positive budget is scaled by owner.scale and clamped to
            // cellSize..iconSize. Example: a 120 px budget at scale 0.5 gives 60, which is below
            // an iconSize of 90 but is raised to a cellSize of 72. If both budgets are 0, iconSize
            // is used.
            iconPx = budget == Integer.MAX_VALUE ? this.iconSize : Math.max(iconPx, Math.min(this.iconSize, Math.round((float) budget * this.owner.scale)));
        }
        ViewGroup.LayoutParams lp = this.icon.getLayoutParams();
        // Width and height are set together so the icon stays square. Changing the layout params
        // before super.onMeasure makes the new size apply in this same pass.
        if (lp.width != iconPx) {
            lp.width = iconPx;
            lp.height = iconPx;
        }
        super.onMeasure(wSpec, hSpec);
    }
}
