/*
 * Draws the edit-mode overlay for the immersive view's card parts: a dashed outline, a name chip
 * and two handles for each visible part, plus vertical and horizontal guide lines. Nothing is
 * drawn outside edit mode. Sizes are written in dp and multiplied by the display density taken
 * once in the constructor. The owner's selection, scale mode, vinyl mode and guide positions are
 * read on each draw, so this view must be invalidated when they change.
 */
package launcher.ui;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import cn.elrerex.launcher.HomeActivity;

import app.desktop.LayoutConfig;
import app.ui.UiStyle;

public final class OverlayView extends View {
    public final ImmersiveView owner;
    /**
     * Paint(1) sets the anti-alias flag; the paints are configured once here and reused on every
     * draw.
     */
    public final Paint outlinePaint = new Paint(1);
    public final Paint whitePaint = new Paint(1);
    public final Paint strokePaint = new Paint(1);
    public final Paint fillPaint = new Paint(1);
    public final Paint capPaint = new Paint(1);
    public final Paint guidePaint = new Paint(1);
    public final Paint textPaint = new Paint(1);
    public final Paint shadowPaint = new Paint(1);
    public final float density;

    public OverlayView(ImmersiveView immersiveView, HomeActivity activity) {
        super(activity);
        this.owner = immersiveView;
        this.density = activity.getResources().getDisplayMetrics().density;
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setStrokeWidth(1.5f * this.density);
        this.outlinePaint.setColor(-855638017);
        // Dashes of 6dp separated by 5dp gaps.
        this.outlinePaint.setPathEffect(new DashPathEffect(new float[]{density * 6.0f, density * 5.0f}, 0.0f));
        this.whitePaint.setColor(-1);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(2.0f * this.density);
        this.strokePaint.setColor(-13672159);
        this.fillPaint.setColor(-652204512);
        this.capPaint.setStyle(Paint.Style.STROKE);
        this.capPaint.setStrokeWidth(2.0f * this.density);
        this.capPaint.setStrokeCap(Paint.Cap.ROUND);
        this.capPaint.setColor(-1);
        this.guidePaint.setStrokeWidth(1.5f * this.density);
        this.guidePaint.setColor(-3151176);
        this.textPaint.setColor(-1);
        // Label text also follows the app-wide UI scale.
        this.textPaint.setTextSize(13.0f * this.density * UiStyle.uiScale);
        this.shadowPaint.setColor(-1728053248);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        ImmersiveView owner = this.owner;
        if (!owner.editMode) {
            return;
        }
        String[] strArr = LayoutConfig.CARD_PARTS;
        for (String key : strArr) {
            View view = owner.viewFor(key);
            if (view.getVisibility() == View.VISIBLE) {
                RectF bounds = ImmersiveView.boundsOf(view);
                // The selected part's outline uses the guide color; the others use the default
                // outline color.
                this.outlinePaint.setColor(key.equals(owner.selectedKey) ? -3151176 : -855638017);
                canvas.drawRoundRect(bounds, 8.0f * this.density, 8.0f * this.density, this.outlinePaint);
                StringBuilder sb = new StringBuilder();
                String label;
                // Each part gets a fixed label; the disc label depends on vinyl mode, and any key
                // other than disc, title or controls uses the default label.
                switch (key) {
                    case "disc":
                        label = owner.vinylMode ? "\u5531\u7247" : "\u5c01\u9762";
                        break;
                    case "title":
                        label = "\u6b4c\u540d";
                        break;
                    case "controls":
                        label = "\u6309\u952e";
                        break;
                    default:
                        label = "\u6b4c\u8bcd";
                        break;
                }
                StringBuilder append = sb.append(label);
                // The percentage appears when the scale is more than 1% from 100%, or for the
                // selected part while dragMode is 2; e.g. scaleX 1.254 shows " 125%".
                String pct = (Math.abs(view.getScaleX() - 1.0f) > 0.01f || (key.equals(owner.selectedKey) && owner.dragMode == 2)) ? " " + Math.round(view.getScaleX() * 100.0f) + "%" : "";
                String text = append.append(pct).toString();
                float textWidth = this.textPaint.measureText(text);
                float textHeight = this.textPaint.getTextSize();
                // The chip sits 8dp inside the part's top-left corner but no closer than 4dp to
                // the overlay's edge.
                float left = Math.max(4.0f * this.density, bounds.left + 8.0f * this.density);
                float top = Math.max(4.0f * this.density, bounds.top + 8.0f * this.density);
                float radius = 6.0f * this.density;
                // The shadow chip extends 6dp past the text on each side, 3dp above it and 5dp
                // below it; the baseline sits 1dp above the text's bottom.
                canvas.drawRoundRect(left - radius, top - 3.0f * this.density, left + textWidth + radius, top + textHeight + 5.0f * this.density, radius, radius, this.shadowPaint);
                canvas.drawText(text, left, (top + textHeight) - (1.0f * this.density), this.textPaint);
                // The true handle is drawn as a filled circle with an X, the false one as a white
                // circle with a colored ring.
                float[] rp = owner.getHandlePoint(bounds, true);
                float[] tp = owner.getHandlePoint(bounds, false);
                canvas.drawCircle(rp[0], rp[1], 12.0f * this.density, this.fillPaint);
                float s = 4.5f * this.density;
                canvas.drawLine(rp[0] - s, rp[1] - s, rp[0] + s, rp[1] + s, this.capPaint);
                canvas.drawLine(rp[0] - s, rp[1] + s, rp[0] + s, rp[1] - s, this.capPaint);
                canvas.drawCircle(tp[0], tp[1], 9.0f * this.density, this.whitePaint);
                canvas.drawCircle(tp[0], tp[1], 9.0f * this.density, this.strokePaint);
            }
        }
        // NaN means no guide on that axis.
        if (!Float.isNaN(owner.guideX)) {
            canvas.drawLine(owner.guideX, 0.0f, owner.guideX, getHeight(), this.guidePaint);
        }
        if (!Float.isNaN(owner.guideY)) {
            canvas.drawLine(0.0f, owner.guideY, getWidth(), owner.guideY, this.guidePaint);
        }
    }
}
