/*
 * Draws a square, rounded-corner icon in one of two styles, chosen once in the constructor by
 * comparing the given string with "alipay". One style is a bold centred glyph on one background
 * colour; the other is a figure of overlapping ovals, two triangles and four dots on another
 * colour. Every shape is placed by fractions of the shorter side of the bounds, so the icon scales
 * with whatever bounds are set. The constructor sets the bounds to size by size, and both
 * intrinsic sizes report that same value. Alpha and colour filter go to the single shared paint,
 * so they affect every shape drawn after they are set.
 */
package app.settings;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class AlipayIconDrawable extends Drawable {
    public final boolean alipay;
    public final int size;
    /**
     * Paint(1) turns on anti-aliasing. The one paint is reused for every shape, so each drawing
     * step sets the colour it needs first.
     */
    public final Paint paint = new Paint(1);

    public AlipayIconDrawable(String str, int i) {
        this.alipay = "alipay".equals(str);
        this.size = i;
        setBounds(0, 0, i, i);
    }

    // fills a triangle whose corners are given as fractions of the icon size
    public final void drawTriangle(Canvas canvas, float f, float f2, float f3, float f4, float f5, float f6, float f7, float f8, float f9) {
        Path path = new Path();
        // Each corner is the origin plus a fraction times the size. For example, size 100 at
        // origin (0,0) with fractions 0.22 and 0.56 puts the first corner at (22,56).
        path.moveTo(f + (f4 * f3), f2 + (f5 * f3));
        path.lineTo(f + (f6 * f3), f2 + (f7 * f3));
        path.lineTo(f + (f8 * f3), f2 + (f9 * f3));
        path.close();
        canvas.drawPath(path, this.paint);
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Using the shorter side keeps the icon square inside non-square bounds; the spare space
        // is left empty to the right or below.
        float min = Math.min(bounds.width(), bounds.height());
        float f = bounds.left;
        float f2 = bounds.top;
        Paint paint = this.paint;
        paint.setStyle(Paint.Style.FILL);
        boolean z = this.alipay;
        paint.setColor(z ? -15304705 : -16268960);
        RectF rectF = new RectF(f, f2, f + min, f2 + min);
        // The corner radius is 22% of the side, so a 100-pixel icon gets 22-pixel corners.
        float f3 = 0.22f * min;
        canvas.drawRoundRect(rectF, f3, f3, paint);
        paint.setColor(-1);
        if (z) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(0.66f * min);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down until the glyph's vertical centre sits on the icon centre.
            canvas.drawText("支", f + (min / 2.0f), ((min / 2.0f) + f2) - ((fontMetrics.ascent + fontMetrics.descent) / 2.0f), paint);
            return;
        }
        canvas.drawOval(new RectF((min * 0.12f) + f, (min * 0.17f) + f2, f + (min * 0.66f), f2 + (min * 0.61f)), paint);
        drawTriangle(canvas, f, f2, min, 0.22f, 0.56f, 0.17f, 0.71f, 0.34f, 0.6f);
        // A background-coloured oval, slightly larger than the white one drawn next, leaves a gap
        // ring that separates the second oval from the first.
        paint.setColor(-16268960);
        canvas.drawOval(new RectF((min * 0.37f) + f, (min * 0.39f) + f2, f + (min * 0.91f), f2 + (min * 0.83f)), paint);
        paint.setColor(-1);
        canvas.drawOval(new RectF((min * 0.41f) + f, (min * 0.43f) + f2, f + (min * 0.87f), f2 + (min * 0.79f)), paint);
        // This triangle is drawn after the inner white oval so that it joins that oval.
        drawTriangle(canvas, f, f2, min, 0.76f, 0.75f, 0.83f, 0.87f, 0.68f, 0.78f);
        paint.setColor(-16268960);
        float f4 = 0.045f * min;
        // The dots use the background colour, so they show as holes. The two larger dots sit on
        // the first oval and the two smaller ones on the second.
        canvas.drawCircle((0.3f * min) + f, (0.36f * min) + f2, f4, paint);
        canvas.drawCircle(f + (0.47f * min), f2 + (0.36f * min), f4, paint);
        float f5 = 0.037f * min;
        canvas.drawCircle((0.56f * min) + f, (0.58f * min) + f2, f5, paint);
        canvas.drawCircle(f + (min * 0.71f), f2 + (min * 0.58f), f5, paint);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicHeight() {
        return this.size;
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicWidth() {
        return this.size;
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, because the rounded corners leave transparent pixels.
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
        this.paint.setAlpha(i);
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
