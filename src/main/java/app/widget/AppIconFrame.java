/*
 * Square icon holder that sizes its centered ImageView to the space it is measured with, and can
 * show a small dot below the icon. The constructor sets the icon's starting size and the 44dp
 * minimum frame. onMeasure then rewrites the icon's layout params before measuring the children,
 * so a size change takes effect in the same pass.
 */
package app.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ui.UiStyle;

public final class AppIconFrame extends FrameLayout {
    public final int maxSize;
    public final int minSize;
    public final ImageView icon;
    public View dot;
    public AppIconFrame(Context ctx, ImageView icon, int baseIcon) {
        super(ctx);
        this.icon = icon;
        this.maxSize = baseIcon;
        // Lower bound used by onMeasure. It wins over maxSize when maxSize is the smaller of the
        // two.
        this.minSize = UiStyle.dpToPx(ctx, 26.0f);
        setBackground(UiStyle.createRippleBackground(ctx, 0x0, 12.0f));
        setMinimumWidth(UiStyle.dpToPx(ctx, 44.0f));
        setMinimumHeight(UiStyle.dpToPx(ctx, 44.0f));
        int fallback = UiStyle.dpToPx(ctx, 44.0f);
        int fixedIcon = Math.min(baseIcon, fallback);
        // Gravity 17 centers the icon. The starting size is capped at 44dp until the first measure
        // replaces it.
        addView(icon, new LayoutParams(fixedIcon, fixedIcon, 17));
    }

    public final void showDot() {
        Context ctx = getContext();
        dot = new View(ctx);
        dot.setBackground(UiStyle.createRoundedDrawable(ctx, UiStyle.highlightColor, 3.0f));
        // The dot starts centered like the icon, and onMeasure shifts it down with a translation.
        addView(dot, new LayoutParams(
                UiStyle.dpToPx(ctx, 6.0f), UiStyle.dpToPx(ctx, 6.0f), 17));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Unspecified sides count as unbounded.
        int avail = Math.min(width > 0 ? width : Integer.MAX_VALUE, height > 0 ? height : Integer.MAX_VALUE);
        int size;
        if (avail == Integer.MAX_VALUE) {
            // Both specs gave zero size, so there is nothing to scale against and 44dp is the
            // fallback.
            size = Math.min(maxSize, UiStyle.dpToPx(getContext(), 44.0f));
        } else {
            // Example: avail 200px and maxSize 180px give round(144.0) = 144. With minSize 52px,
            // the icon is 144px.
            int target = Math.min(maxSize, Math.round(avail * 0.72f));
            size = Math.max(minSize, target);
        }
        LayoutParams lp = (LayoutParams) icon.getLayoutParams();
        // Width and height are always set together, so checking width alone is enough.
        if (lp.width != size) {
            lp.width = size;
            lp.height = size;
        }
        if (dot != null) {
            float y = size / 2.0f + UiStyle.dpToPx(getContext(), 5.0f);
            float dotTop;
            if (height <= 0) {
                dotTop = y;
            } else {
                // Example, if 5dp is 10px and 4dp is 8px: size 144 gives y = 72 + 10 = 82. In a
                // 120px-tall frame the cap is 60 - 8 = 52, so the dot sits 52px below center.
                dotTop = Math.min(y, height / 2.0f - UiStyle.dpToPx(getContext(), 4.0f));
            }
            // Clamped at zero so the dot never moves above center.
            dot.setTranslationY(Math.max(0.0f, dotTop));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
