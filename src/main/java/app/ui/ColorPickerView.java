/*
 * Draws two stacked horizontal bars, a full hue spectrum on top and a dark-to-bright ramp of the
 * current hue below, each with a ring thumb, and turns horizontal drags into a colour.
 * onSizeChanged lays out the bars. onDraw rebuilds the gradient shaders only when a bar's width or
 * the hue has changed. onTouchEvent updates hue or brightness and reports an opaque HSV colour,
 * with saturation fixed at 0.85, to the listener set through setOnPick. setColor moves the thumbs
 * without notifying that listener.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

// 颜色选择器
public final class ColorPickerView extends View {
    /**
     * Thirteen stops at 0, 30 and so on up to 360 degrees, so the spectrum ends on the hue it
     * starts with and the bar covers the full circle of hues.
     */
    public static final int[] HUE_COLORS = new int[13];

    static {
        for (int i = 0; i < HUE_COLORS.length; i++) {
            HUE_COLORS[i] = Color.HSVToColor(new float[]{i * 30.0f, 0.85f, 0.9f});
        }
    }

    public final float cornerRadius;
    public final Paint fillPaint = new Paint(1);
    public final Paint strokePaint = new Paint(1);

    public final RectF hueRect = new RectF();
    public final RectF saturationRect = new RectF();
    public final float[] hsvTemp = new float[3];
    public ColorListener listener;
    public LinearGradient hueGradient;

    public LinearGradient saturationGradient;
    public float hue = 110.0f;
    public float brightness = 0.48f;
    /**
     * These hold the width and hue the current shaders were built for; -1 forces a build on the
     * first draw.
     */
    public float lastHueWidth = -1.0f;
    public float lastHue = -1.0f;
    public float lastSaturationWidth = -1.0f;
    /**
     * Chosen on the down event and kept for the whole gesture, so a drag that wanders onto the
     * other bar keeps adjusting the bar it started on.
     */
    public boolean draggingHue;

    public ColorPickerView(Context context) {
        super(context);
        this.cornerRadius = UiStyle.dpToPx(context, 10.0f);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(UiStyle.dpToPx(context, 3.0f));
        this.strokePaint.setColor(-1);
        this.strokePaint.setShadowLayer(UiStyle.dpToPx(context, 3.0f), 0.0f, 0.0f, 1711276032);
        setLayerType(1, null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.hueGradient == null || this.lastHueWidth != this.hueRect.width()) {
            this.hueGradient = new LinearGradient(this.hueRect.left, 0.0f, this.hueRect.right, 0.0f, HUE_COLORS, null, Shader.TileMode.CLAMP);
            this.lastHueWidth = this.hueRect.width();
        }
        this.fillPaint.setShader(this.hueGradient);
        canvas.drawRoundRect(this.hueRect, this.cornerRadius, this.cornerRadius, this.fillPaint);
        // The lower bar runs HSV value from 0.08 to 1.0 at the current hue, which matches the 0.08
        // floor that touch input clamps brightness to, so it must be rebuilt whenever the hue
        // moves.
        if (this.saturationGradient == null || this.lastHue != this.hue || this.lastSaturationWidth != this.saturationRect.width()) {
            this.hsvTemp[0] = this.hue;
            this.hsvTemp[1] = 0.85f;
            this.hsvTemp[2] = 0.08f;
            int dark = Color.HSVToColor(this.hsvTemp);
            this.hsvTemp[2] = 1.0f;
            this.saturationGradient = new LinearGradient(this.saturationRect.left, 0.0f, this.saturationRect.right, 0.0f, dark, Color.HSVToColor(this.hsvTemp), Shader.TileMode.CLAMP);
            this.lastHue = this.hue;
            this.lastSaturationWidth = this.saturationRect.width();
        }
        this.fillPaint.setShader(this.saturationGradient);
        canvas.drawRoundRect(this.saturationRect, this.cornerRadius, this.cornerRadius, this.fillPaint);
        this.fillPaint.setShader(null);
        float thumbRadius = this.hueRect.height() * 0.34f;
        // The thumb position is proportional: hue 110 on a 720 px bar sits at 220 px.
        canvas.drawCircle(this.hueRect.left + ((this.hue / 360.0f) * this.hueRect.width()), this.hueRect.centerY(), thumbRadius, this.strokePaint);
        canvas.drawCircle(this.saturationRect.left + (this.saturationRect.width() * this.brightness), this.saturationRect.centerY(), this.saturationRect.height() * 0.34f, this.strokePaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The fixed height of 102 dp is the two 44 dp bars plus the 14 dp gap set up in
        // onSizeChanged.
        int height = UiStyle.dpToPx(getContext(), 102.0f);
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        int segmentHeight = UiStyle.dpToPx(getContext(), 44.0f);
        int gap = UiStyle.dpToPx(getContext(), 14.0f);
        this.hueRect.set(0.0f, 0.0f, w, segmentHeight);
        // The lower bar spans 58 dp to 102 dp.
        this.saturationRect.set(0.0f, segmentHeight + gap, w, segmentHeight + gap + segmentHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamping to the view keeps hue within 0..360 and brightness within its range when the
        // finger slides past an edge.
        float x = Math.max(0.0f, Math.min(getWidth(), event.getX()));
        if (event.getActionMasked() == 0) {
            // Touches above the middle of the gap (y below 51 dp) pick the hue bar. The parent is
            // told not to intercept, so a scrolling container cannot take over the drag.
            this.draggingHue = event.getY() < this.saturationRect.top - (UiStyle.dpToPx(getContext(), 14.0f) / 2.0f);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (this.draggingHue) {
            // Math.max(1, width) avoids dividing by zero before the view has a width.
            this.hue = (x / Math.max(1, getWidth())) * 360.0f;
        } else {
            this.brightness = Math.max(0.08f, Math.min(1.0f, x / Math.max(1, getWidth())));
        }
        invalidate();
        if (this.listener != null) {
            // Every event, including move and up, reports a colour. Returning true keeps the rest
            // of the gesture coming to this view.
            this.listener.onColorChanged(Color.HSVToColor(255, new float[]{this.hue, 0.85f, this.brightness}));
        }
        return true;
    }

    /**
     * Takes hue and value from the colour and drops its saturation, since the picker always uses
     * 0.85. The value is not clamped to 0.08 and the listener is not called.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        this.hue = hsv[0];
        this.brightness = hsv[2];
        invalidate();
    }

    public void setOnPick(ColorListener listener) {
        this.listener = listener;
    }
}
