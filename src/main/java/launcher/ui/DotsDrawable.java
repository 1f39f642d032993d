/*
 * Draws three filled, outlined circles in a row, centered in the drawable's bounds, with sizes in
 * dp scaled by UiStyle.uiScale.
 */
package launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.ui.UiStyle;

public final class DotsDrawable extends Drawable {
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final float dotRadius;
    public final float dotSpacing;

    public DotsDrawable(Context context, int fillColor, int strokeColor) {
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float density = context.getResources().getDisplayMetrics().density * UiStyle.uiScale;
        // dotRadius acts as a diameter, because circles are drawn with dotRadius/2. At density 2
        // and uiScale 1, dots are 12 px wide with 10 px gaps.
        this.dotRadius = 6f * density;
        this.dotSpacing = 5f * density;
        this.fillPaint.setColor(fillColor);
        this.strokePaint.setColor(strokeColor);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(1f * density);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The row width is three dot widths plus two gaps, and x is the first center. With 12 and
        // 10 the width is 56, so the centers land at centerX−22, centerX and centerX+22.
        float totalWidth = 3f * dotRadius + 2f * dotSpacing;
        float x = bounds.exactCenterX() - totalWidth / 2f + dotRadius / 2f;
        float y = bounds.exactCenterY();
        for (int i = 0; i < 3; i++) {
            float cx = x + (dotRadius + dotSpacing) * i;
            canvas.drawCircle(cx, y, dotRadius / 2f, fillPaint);
            // The outline is drawn over the fill at the same radius, so half the stroke width lies
            // outside the filled dot.
            canvas.drawCircle(cx, y, dotRadius / 2f, strokePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the fill takes the color filter; the outline keeps its color.
        fillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
