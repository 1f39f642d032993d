/*
 * Paints a small rounded bar centred in the view, filled with UiStyle.highlightColor and then
 * outlined with a 2dp UiStyle.strokeColor stroke. When horizontal is true the bar stands upright,
 * 8dp wide and 36dp tall; otherwise it lies flat, 36dp wide and 8dp tall.
 */
package app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.ui.UiStyle;

public final class HandleView extends View {
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final RectF rect;
    public boolean horizontal;
    public HandleView(Context c)  {
        super(c);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, so the rounded ends draw smoothly.
        this.fillPaint = new Paint(1);
        this.strokePaint = new Paint(1);
        this.rect = new RectF();
        this.horizontal = true;
        this.fillPaint.setColor(UiStyle.highlightColor);
        this.strokePaint.setColor(UiStyle.strokeColor);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(UiStyle.dpToPx(c, 2.0F));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float cx = getWidth() / 2.0F;
        float cy = getHeight() / 2.0F;
        float half = UiStyle.dpToPx(getContext(), 4);
        float length = UiStyle.dpToPx(getContext(), 18);
        RectF r = rect;
        if (horizontal) {
            r.set(cx - half, cy - length, cx + half, cy + length);
        } else {
            r.set(cx - length, cy - half, cx + length, cy + half);
        }
        // The corner radius equals the half-thickness, which makes the ends fully round. The fill
        // is drawn first so the stroke stays on top of it.
        canvas.drawRoundRect(r, half, half, fillPaint);
        canvas.drawRoundRect(r, half, half, strokePaint);
    }
}
