/*
 * Progress bar view that draws a full rounded track in UiStyle.trackColor, then a rounded fill in
 * UiStyle.highlightColor whose width is progress times the view width.
 */
package app.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.ui.ScaledContext;
import app.ui.UiStyle;

/**
 * 简易进度条（圆角填充条），进度 0~1。
 */
public final class RoundProgressView extends View {

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    /**
     * Expected to lie between 0 and 1; at 0 or below, only the track is drawn.
     */
    public float progress;

    public RoundProgressView(ScaledContext context) {
        super(context);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int h = getHeight();
        int w = getWidth();
        // A radius of half the height gives fully rounded ends.
        float radius = h / 2F;

        Paint paint = fillPaint;
        paint.setColor(UiStyle.trackColor);
        // bounds is reused for the track and then the fill, so onDraw allocates nothing.
        bounds.set(0F, 0F, w, h);
        canvas.drawRoundRect(bounds, radius, radius, paint);

        if (progress > 0F) {
            paint.setColor(UiStyle.highlightColor);
            // 填充宽度至少等于高度，圆头才完整
            bounds.set(0F, 0F, Math.max(h, w * progress), h);
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }
    }
}
