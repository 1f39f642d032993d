/*
 * Plots up to 30 percentage samples as a stroked line across the view; other code fills samples
 * and count and then invalidates the view.
 */
package app.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import app.ui.ScaledContext;
import app.ui.UiStyle;

public final class Sparkline extends View {
    /**
     * Values 0..100 map from the bottom of the view to the top; entries at index count and above
     * are not drawn.
     */
    public final int[] samples;
    public int count;
    public final Paint paint;
    public final Path path;

    public Sparkline(ScaledContext context) {
        super(context);
        this.samples = new int[30];
        this.paint = new Paint(1);
        this.path = new Path();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(UiStyle.dpToPx(context, 1.5f));
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // A line needs at least two points, and a view with zero width has nowhere to draw.
        if (this.count < 2 || this.getWidth() <= 0) {
            return;
        }
        Paint p = this.paint;
        // Uses the highlight colour's RGB with alpha 0x99.
        p.setColor(0x99000000 | (UiStyle.highlightColor & 0xFFFFFF));
        Path path = this.path;
        path.reset();
        int width = this.getWidth();
        int height = this.getHeight();
        for (int i = 0; i < this.count; ++i) {
            // Dividing by 29 spreads a full set of 30 samples across the whole width; with fewer
            // the line covers only the left part, so 10 samples reach 9/29 of the width.
            float x = (float)i * width / 29.0f;
            float y = (float)height - (float)this.samples[i] * (float)height / 100.0f;
            if (i == 0) {
                path.moveTo(x, y);
                continue;
            }
            path.lineTo(x, y);
        }
        canvas.drawPath(path, p);
    }
}
