/*
 * Shows a card with a large value line, a smaller caption, a 30-sample sparkline and a hidden
 * progress bar. setValue sets the text and colour and parses the digits of the value to append to
 * the sparkline. For values ending in %, it also updates the progress bar through setProgress. The
 * compact form uses smaller text and collapses the sparkline.
 */
package app.widget;

import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ScaledContext;
import app.ui.UiStyle;

public final class StatCard extends LinearLayout {
    public final TextView titleView;
    public final TextView valueView;
    public final Sparkline sparkline;
    public final ProgressBar2 progressBar;
    public final boolean compact;

    public StatCard(ScaledContext context, String title, boolean compact) {
        super(context);
        this.compact = compact;
        setOrientation(LinearLayout.VERTICAL);
        // 17 is Gravity.CENTER.
        setGravity(17);
        setBackground(UiStyle.createRoundedDrawable(context, UiStyle.accentColor, 10.0f));

        float titleSize = compact ? 17.0f : 26.0f;
        WidgetUtils.refreshColors();
        // titleView starts empty and later shows setValue's main text; valueView starts with the
        // title passed here and later shows the footer.
        this.titleView = UiStyle.createBoldTextView(context, "", titleSize, WidgetUtils.colorPrimary);
        float valueSize = compact ? 11.0f : 13.0f;
        WidgetUtils.refreshColors();
        this.valueView = UiStyle.createTextView(context, title, valueSize, WidgetUtils.colorSecondary);
        this.titleView.setGravity(17);
        this.valueView.setGravity(17);
        this.titleView.setMaxLines(1);
        this.valueView.setMaxLines(1);
        this.valueView.setEllipsize(TextUtils.TruncateAt.END);
        addView(this.titleView);
        addView(this.valueView);

        this.sparkline = new Sparkline(context);
        int sparkHeight = UiStyle.dpToPx(context, compact ? 0.0f : 16.0f);
        LinearLayout.LayoutParams sparkParams = new LinearLayout.LayoutParams(-1, sparkHeight);
        sparkParams.topMargin = UiStyle.dpToPx(context, 4.0f);
        sparkParams.leftMargin = sparkParams.rightMargin = UiStyle.dpToPx(context, 8.0f);
        // In compact mode the sparkline is GONE with zero height, but setValue still records
        // samples into it.
        this.sparkline.setVisibility(compact ? View.GONE : View.VISIBLE);
        addView(this.sparkline, sparkParams);

        this.progressBar = new ProgressBar2(context);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, UiStyle.dpToPx(context, 4.0f));
        progressParams.topMargin = UiStyle.dpToPx(context, 8.0f);
        progressParams.leftMargin = progressParams.rightMargin = UiStyle.dpToPx(context, 12.0f);
        // Starts hidden, and nothing in this class makes it visible.
        this.progressBar.setVisibility(View.GONE);
        addView(this.progressBar, progressParams);
    }

    /**
     * Scales the font down in proportion to the overflow, bounded by minSize and maxSize: text 260
     * px wide at size 26 with maxWidth 200 gives 20. Text that fits, or that measures 0, keeps
     * maxSize.
     */
    public static float fitTextSize(TextView view, String text, float maxSize, int maxWidth, float minSize) {
        TextPaint paint = new TextPaint(view.getPaint());
        paint.setTextSize(maxSize);
        float width = paint.measureText(text);
        return Math.max(minSize, Math.min(maxSize, width > (float)maxWidth && width > 0.0f ? maxSize * (float)maxWidth / width : maxSize));
    }

    public final void setProgress(int color, float fraction) {
        ProgressBar2 bar = this.progressBar;
        float clamped = Math.max(0.0f, Math.min(1.0f, fraction));
        // Redraws only when the clamped fraction or the colour actually changes.
        if (clamped != bar.progress || color != bar.color) {
            bar.progress = clamped;
            bar.color = color;
            bar.invalidate();
        }
    }

    public final void setValue(int color, String text, String footer) {
        setVisibility(View.VISIBLE);
        this.titleView.setText(text);
        this.titleView.setTextColor(color);
        this.valueView.setText(footer);
        try {
            // Every non-digit is removed, so "87%" gives 87. Text with no digits leaves an empty
            // string, and the resulting NumberFormatException skips both the sparkline and
            // progress updates; digit strings too long for an int do the same.
            int percent = Integer.parseInt(text.replaceAll("[^0-9]", ""));
            Sparkline sparkline = this.sparkline;
            int count = sparkline.count;
            int[] samples = sparkline.samples;
            // Keep the last 30 samples, shifting the oldest out once full
            if (count < 30) {
                sparkline.count = count + 1;
                samples[count] = percent;
            } else {
                // Copies indices 1..29 onto 0..28, so count stays at 30.
                System.arraycopy(samples, 1, samples, 0, 29);
                samples[29] = percent;
            }
            sparkline.invalidate();
            if (text.endsWith("%")) {
                // Only percentages drive the bar: 87% becomes 0.87, and values over 100 clamp to
                // 1.
                setProgress(UiStyle.highlightColor, (float)percent / 100.0f);
            }
        } catch (NumberFormatException ignored) {
        }
    }
}
