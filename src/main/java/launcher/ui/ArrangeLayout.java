/*
 * Positions the dashboard's slot containers freely and draws snap guide lines over them. onMeasure
 * gives every visible child the full size as an upper bound. onLayout takes each slot's container,
 * its fraction pair from state.slotBounds and its inner view from state.slotViews, and turns the
 * fractions into pixel offsets with MathUtil.clampOffset before shifting back by the view's scaled
 * padding. showGuides, guideX and guideY are set from outside and read on every draw.
 */
package launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;

import app.ui.UiStyle;
import input.MathUtil;

/**
 * Free layout of the dashboard: each slot container sits where its slotBounds fractions put its
 * content (0 = start edge, 1 = end edge). While a slot is dragged, the snap guides are drawn.
 */
public final class ArrangeLayout extends FrameLayout {
    public final DashboardView state;
    public boolean showGuides;
    public float guideX = Float.NaN, guideY = Float.NaN;
    public final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ArrangeLayout(DashboardView state, Context context) {
        super(context);
        this.state = state;
        setWillNotDraw(false);
        guidePaint.setColor(0xB3FFFFFF);
        // The stroke is at least 1 px even where 1 dp rounds down to 0.
        guidePaint.setStrokeWidth(Math.max(1, UiStyle.dpToPx(context, 1f)));
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec), h = MeasureSpec.getSize(hSpec);
        setMeasuredDimension(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            // Children may be smaller than the layout but never larger; where they sit is decided
            // only in onLayout.
            if (c.getVisibility() != GONE) c.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        for (Map.Entry<String, ScaledContainer> e : state.slotContainers.entrySet()) {
            ScaledContainer c = e.getValue();
            // Containers held by another parent, or gone, are skipped.
            if (c.getParent() != this || c.getVisibility() == GONE) continue;
            float[] f = state.slotBounds.get(e.getKey());
            View v = state.slotViews.get(e.getKey());
            // The fractions place the slot's content, so the padding added while editing sits outside it.
            float padL = v.getPaddingLeft() * c.scale, padT = v.getPaddingTop() * c.scale;
            float contentW = c.getMeasuredWidth() - padL - v.getPaddingRight() * c.scale;
            float contentH = c.getMeasuredHeight() - padT - v.getPaddingBottom() * c.scale;
            // With no stored bounds the content starts at 0: padding 10 at scale 0.5 gives padL 5,
            // so the container sits at x = -5 and its content at 0.
            int x = Math.round((f == null ? 0f : MathUtil.clampOffset(f[0], contentW, w)) - padL);
            int y = Math.round((f == null ? 0f : MathUtil.clampOffset(f[1], contentH, h)) - padT);
            c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!showGuides) return;
        // NaN means no guide on that axis; the lines come after the children, so they lie on top.
        if (!Float.isNaN(guideX)) canvas.drawLine(guideX, 0, guideX, getHeight(), guidePaint);
        if (!Float.isNaN(guideY)) canvas.drawLine(0, guideY, getWidth(), guideY, guidePaint);
    }
}
