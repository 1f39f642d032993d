/*
 * Draws a pill-shaped track filling the view. When progress is above zero, it also draws a filled
 * pill in the current colour from the left edge out to progress times width.
 */
package app.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.ui.ScaledContext;
import app.ui.UiStyle;

public final class ProgressBar2 extends View {
    /**
     * Flag 1 is ANTI_ALIAS_FLAG.
     */
    public final Paint paint = new Paint(1);
    public final RectF rect = new RectF();
    public float progress;
    public int color;

    public ProgressBar2(ScaledContext context) {
        super(context);
        this.color = UiStyle.highlightColor;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = this.getWidth();
        float height = this.getHeight();
        float radius = height / 2.0f;
        Paint p = this.paint;
        p.setColor(UiStyle.trackColor);
        this.rect.set(0.0f, 0.0f, width, height);
        canvas.drawRoundRect(this.rect, radius, radius, p);
        if (this.progress <= 0.0f) {
            return;
        }
        p.setColor(this.color);
        // The fill is at least as wide as the view is tall, so it keeps full round caps: with
        // height 4 and width 200, progress 0.01 gives 2, which is drawn as 4.
        this.rect.set(0.0f, 0.0f, Math.max(height, width * this.progress), height);
        canvas.drawRoundRect(this.rect, radius, radius, p);
    }
}
