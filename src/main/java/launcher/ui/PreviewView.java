/*
 * Widget preview cell for the app picker. Its height follows the source aspect ratio within dp
 * limits, and each size change clears the bitmap and queues the view for the panel's frame-paced
 * render task. Drawing centers the rendered bitmap over a rounded background.
 */
package launcher.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import java.util.ArrayDeque;

import app.ui.UiStyle;

public final class PreviewView extends View {
    /**
     * Set by the render task; null until rendered and again after each resize.
     */
    public Bitmap bitmap;
    public final AppPickerPanel panel;
    /**
     * Paint(2) enables bitmap filtering for smoother scaling.
     */
    public final Paint bitmapPaint = new Paint(2);
    public final String key;
    public final int sourceWidth;
    public final int sourceHeight;
    public final boolean flipped;
    public final GradientDrawable background;

    public PreviewView(AppPickerPanel panel, Context ctx, String key, int width, int height, boolean flip) {
        super(ctx);
        this.panel = panel;
        this.key = key;
        this.sourceWidth = width;
        this.sourceHeight = height;
        this.flipped = flip;
        this.background = UiStyle.createRoundedDrawable(ctx, UiStyle.primaryColor, 12);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Drawable bg = this.background;
        bg.setBounds(0, 0, getWidth(), getHeight());
        bg.draw(canvas);
        Bitmap bmp = this.bitmap;
        if (bmp == null) {
            return;
        }
        float left = (getWidth() - this.bitmap.getWidth()) / 2.0f;
        float top = (getHeight() - this.bitmap.getHeight()) / 2.0f;
        canvas.drawBitmap(this.bitmap, left, top, this.bitmapPaint);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        Context ctx = this.getContext();
        // E.g. a 4x2 source at 600px width gives 300px; the non-compact limits are 84 to 260dp, so
        // at density 3 (252 to 780px) it stays 300.
        int proportionalHeight = Math.round((float) (this.sourceHeight * width) / this.sourceWidth);
        AppPickerPanel pickerPanel = this.panel;
        float minDp = (float) (pickerPanel.compactLayout ? 70 : 84);
        float maxDp = (float) (pickerPanel.compactLayout ? 170 : 260);
        int minHeight = UiStyle.dpToPx(ctx, minDp);
        int maxHeight = UiStyle.dpToPx(ctx, maxDp);
        int height = Math.max(minHeight, Math.min(maxHeight, proportionalHeight));
        this.setMeasuredDimension(width, height);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The old bitmap was fitted to the previous size, so it is dropped.
        this.bitmap = null;
        if (width > 0 && height > 0) {
            AppPickerPanel panel = this.panel;
            ArrayDeque<PreviewView> queue = panel.pendingViews;
            // Queued at most once; the task is removed before posting so only one run is pending.
            if (!queue.contains(this)) {
                queue.add(this);
                OverlayRenderTask task = panel.dismissTask;
                panel.removeCallbacks(task);
                panel.postOnAnimation(task);
            }
        }
    }
}
