package launcher.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * A picture that fades in when it first arrives (MediaLoader hands it the bitmap and its width to height
 * ratio); its height follows the ratio. token tells the current request from a replaced one.
 */
public final class ImageFadeView extends View {
    public Bitmap bitmap;
    /**
     * ratio is width over height. alpha runs from 0 to 1.
     */
    public float ratio = 1.0F, alpha = 1.0F;
    public int token;
    public ValueAnimator fadeAnimator;
    public Runnable onLoaded;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ImageFadeView(Context context) {
        super(context);
    }

    /** The ratio changed: lay the view out again. */
    public final void measure() {
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        // E.g. width 600 and ratio 1.5 give a height of 400. A ratio of 0 or less keeps the height
        // the parent offers.
        setMeasuredDimension(w, ratio > 0 ? Math.round(w / ratio) : MeasureSpec.getSize(heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        // Maps alpha from 0..1 onto the paint's 0..255 range.
        paint.setAlpha(Math.round(255 * alpha));
        // A null source rect draws the whole bitmap, scaled to fill the view.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
    }
}
