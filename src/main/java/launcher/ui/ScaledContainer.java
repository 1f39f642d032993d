/*
 * Shrinks its single child to fit the space offered and never enlarges it. onMeasure measures the
 * child at its natural size and keeps the smaller width or height ratio, capped at 1, for onLayout
 * to apply.
 */
package launcher.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 按可用空间等比缩小唯一的子视图（不放大）。
 */
public final class ScaledContainer extends ViewGroup {
    public ScaledContainer(Context c) { super(c); }
    public float scale;
    public int childWidth, childHeight;

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        // The child keeps its natural size and is scaled about its top-left corner, so its drawn
        // size matches this container's measured size.
        child.layout(0, 0, childWidth, childHeight);
        child.setPivotX(0f); child.setPivotY(0f);
        child.setScaleX(scale); child.setScaleY(scale);
    }

    @Override
    public final void onMeasure(int wSpec, int hSpec) {
        View child = getChildAt(0);
        if (child.getVisibility() == GONE) { setMeasuredDimension(0, 0); return; }
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        childWidth = child.getMeasuredWidth();
        childHeight = child.getMeasuredHeight();
        // An unspecified dimension counts as unlimited, so the cap at 1 wins. A child of 400x200
        // in 300x400 gives ratios 0.75 and 2, so the scale is 0.75 and the size 300x150.
        float availW = MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED
                ? Float.MAX_VALUE : MeasureSpec.getSize(wSpec);
        float availH = MeasureSpec.getMode(hSpec) == MeasureSpec.UNSPECIFIED
                ? Float.MAX_VALUE : MeasureSpec.getSize(hSpec);
        float s1 = childWidth > 0 ? availW / childWidth : 1f;
        float s2 = childHeight > 0 ? availH / childHeight : 1f;
        scale = Math.min(1.0f, Math.min(s1, s2));
        setMeasuredDimension(Math.round(childWidth * scale), Math.round(childHeight * scale));
    }
}
