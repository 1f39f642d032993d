/*
 * Draws a card background in one of two styles picked by mode. Mode 1 paints a dark elliptical
 * glow whose centre opacity follows alpha. Every other mode paints the bitmap clipped to a rounded
 * rectangle, darkens it with a tinted veil and outlines it. Both styles reach past the drawable's
 * bounds by margins scaled by density. One Paint, RectF and Path are reused on every draw, so each
 * pass resets the paint state it relies on.
 */
package launcher.ui;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 卡片背景：mode 1 绘制椭圆径向渐变，其余模式绘制圆角背景图、半透明蒙版和描边。
 */
public final class CardBackgroundDrawable extends Drawable {
    public final int mode;
    public final float alpha;
    public final Bitmap bitmap;
    public final float density;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF rect = new RectF();
    public final Path path = new Path();

    public CardBackgroundDrawable(int mode, float alpha, Bitmap bitmap, float density) {
        this.mode = mode;
        this.alpha = alpha;
        this.bitmap = bitmap;
        this.density = density;
    }

    @Override
    public final void draw(android.graphics.Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        android.graphics.RadialGradient shader;
        if (mode == 1) {
            // 椭圆径向渐变，中心按 alpha 着色，向外渐隐。
            float rx = bounds.width() / 2f + 40f * density;
            float ry = bounds.height() / 2f + 26f * density;
            float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
            // The gradient is circular with radius rx, and scaling y by ry/rx about the centre
            // turns it into the ellipse of the drawn oval. With alpha 0.5 the centre gets alpha
            // 128, the 60% stop gets round(255*0.5*0.48)=61, and the edge gets 0.
            shader = new android.graphics.RadialGradient(cx, cy, rx,
                    new int[]{0x00080c0a | (Math.round(255 * alpha) << 24), 0x00080c0a | (Math.round(255 * alpha * 0.48f) << 24), 0x00080c0a},
                    new float[]{0f, 0.6f, 1f}, android.graphics.Shader.TileMode.CLAMP);
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.setScale(1.0f, ry / rx, cx, cy);
            shader.setLocalMatrix(m);
            paint.setShader(shader);
            canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, paint);
            paint.setShader(null);
            return;
        }
        // 圆角背景图，叠加半透明蒙版后描边。
        float inset = 14f * density;
        rect.set(bounds.left - inset, bounds.top - 8f * density,
                bounds.right + inset, bounds.bottom + 8f * density);
        float radius = 16f * density;
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        // Opaque black gives the paint full alpha, so the bitmap is not faded by the veil alpha
        // left from an earlier draw. The null source rect stretches the whole bitmap over rect.
        paint.setColor(0xff000000);
        if (bitmap != null) canvas.drawBitmap(bitmap, null, rect, paint);
        // The veil never drops below 42% opacity: alpha 0.3 gives round(255*0.42)=107.
        paint.setColor(0x00121814 | (Math.round(255 * Math.max(0.42f, alpha)) << 24));
        canvas.drawRect(rect, paint);
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(0x1fffffff);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Caller alpha and color filters are ignored, and the drawable always reports itself as
     * translucent.
     */
    @Override public void setAlpha(int value) {}
    @Override public void setColorFilter(android.graphics.ColorFilter filter) {}
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
