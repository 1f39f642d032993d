/*
 * Lays children out left to right and wraps them into rows when the next one would not fit inside
 * the padding. With stretch on and a bounded width, onMeasure gives every visible child one shared
 * column width so they form an even grid; otherwise it measures children at their own widths and
 * sums the row heights. onLayout then places the measured children row by row and, when center is
 * on, shifts each finished row right by half its unused width. GONE children are skipped
 * throughout, and changing either flag through its setter requests a new measure and layout.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class FlowLayout extends ViewGroup {
    public final int horizontalSpacing;
    public boolean center;
    public boolean stretch;
    public final int verticalSpacing;

    public FlowLayout(Context context, int horizontal, int vertical) {
        super(context);
        this.horizontalSpacing = horizontal;
        this.verticalSpacing = vertical;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // maxWidth still includes the right padding, which is subtracted as usableWidth below.
        int maxWidth = (right - left) - getPaddingLeft();
        int paddingRight = getPaddingRight();
        int y = 0;
        int x = 0;
        int runStartIndex = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                int usableWidth = maxWidth - paddingRight;
                // The x > 0 test places the first child of a row even when it is wider than the
                // row, so an oversized child gets its own row instead of leaving an empty row
                // above it.
                if (x > 0 && x + childWidth > usableWidth) {
                    if (center) {
                        // x carries a trailing spacing after the last child, which is removed here
                        // to get the row's width. With a usable width of 300, two 80 px children
                        // and spacing 10, x is 180, the row is 170 wide and each child moves 65 px
                        // right.
                        int spare = (usableWidth - (x - horizontalSpacing)) / 2;
                        if (spare > 0) {
                            for (int j = runStartIndex; j < i; j++) {
                                View runChild = getChildAt(j);
                                if (runChild.getVisibility() != GONE) {
                                    runChild.offsetLeftAndRight(spare);
                                }
                            }
                        }
                    }
                    y += rowHeight + verticalSpacing;
                    x = 0;
                    rowHeight = 0;
                    runStartIndex = i;
                }
                // Positions are relative to this view, so padding is added. Centring is applied
                // afterwards by offsetting children that are already laid out.
                child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + childWidth, getPaddingTop() + y + childHeight);
                x += childWidth + horizontalSpacing;
                rowHeight = Math.max(rowHeight, childHeight);
            }
        }
        // The loop centres a row only when the next child wraps, so the last row is centred here;
        // x > 0 means at least one visible child was placed.
        if (center && x > 0) {
            int childCount = getChildCount();
            int usableWidth = maxWidth - getPaddingRight();
            int spare = (usableWidth - (x - horizontalSpacing)) / 2;
            if (spare > 0) {
                for (int k = runStartIndex; k < childCount; k++) {
                    View runChild = getChildAt(k);
                    if (runChild.getVisibility() != GONE) {
                        runChild.offsetLeftAndRight(spare);
                    }
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int exactlyOne = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft();
        int exactlyTwo = getPaddingRight();
        int maxAvailableWidth = exactlyOne - exactlyTwo;
        // This is true for both EXACTLY and AT_MOST; only UNSPECIFIED lets rows grow without
        // wrapping.
        boolean exactWidth = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        if (stretch && exactWidth && maxAvailableWidth > 0) {
            int contentWidth = 0;
            int visibleCount = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    // The first pass only finds the widest visible child, measured against the
                    // full available width.
                    measureChild(child, MeasureSpec.makeMeasureSpec(maxAvailableWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    contentWidth = Math.max(contentWidth, child.getMeasuredWidth());
                    visibleCount++;
                }
            }
            // With no visible children the method falls through to the flow path below.
            if (visibleCount != 0) {
                // The column count is how many of the widest child fit with spacing, capped at the
                // child count. A width of 320, spacing 8 and a widest child of 96 give 328 / 104 =
                // 3 columns of (320 - 16) / 3 = 101 px.
                int cols = Math.max(1, Math.min(visibleCount, (horizontalSpacing + maxAvailableWidth) / (contentWidth + horizontalSpacing)));
                int colWidth = (maxAvailableWidth - ((cols - 1) * horizontalSpacing)) / cols;
                int rowHeight = 0;
                for (int i2 = 0; i2 < getChildCount(); i2++) {
                    View child = getChildAt(i2);
                    if (child.getVisibility() != GONE) {
                        child.measure(MeasureSpec.makeMeasureSpec(colWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                    }
                }
                // Ceiling division, so 7 children in 3 columns need 3 rows; every row is counted
                // at the tallest child's height.
                int rows = (visibleCount + cols - 1) / cols;
                int width = getPaddingLeft() + maxAvailableWidth + getPaddingRight();
                setMeasuredDimension(width, resolveSize(getPaddingTop() + ((rows - 1) * verticalSpacing) + (rowHeight * rows) + getPaddingBottom(), heightMeasureSpec));
                return;
            }
        }
        int maxLineWidth = 0;
        int totalHeight = 0;
        int lineHeight = 0;
        int lineWidth = 0;
        for (int i3 = 0; i3 < getChildCount(); i3++) {
            View child = getChildAt(i3);
            if (child.getVisibility() != GONE) {
                // Without a width bound, children are measured unconstrained and never wrap.
                int childWidthSpec = MeasureSpec.makeMeasureSpec(maxAvailableWidth, exactWidth ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);
                measureChild(child, childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                if (exactWidth && lineWidth > 0 && lineWidth + childWidth > maxAvailableWidth) {
                    totalHeight += lineHeight + verticalSpacing;
                    lineWidth = 0;
                    lineHeight = 0;
                }
                // lineWidth keeps a trailing spacing, which maxLineWidth subtracts. The last row's
                // height is added only after the loop.
                lineWidth += childWidth + horizontalSpacing;
                lineHeight = Math.max(lineHeight, childHeight);
                maxLineWidth = Math.max(maxLineWidth, lineWidth - horizontalSpacing);
            }
        }
        // An unbounded width reports the widest row; otherwise the view claims the whole available
        // width.
        int measuredWidth = getPaddingLeft() + (!exactWidth ? maxLineWidth : maxAvailableWidth) + getPaddingRight();
        setMeasuredDimension(measuredWidth, resolveSize(getPaddingTop() + totalHeight + lineHeight + getPaddingBottom(), heightMeasureSpec));
    }

    public void setCenter(boolean center) {
        // An unchanged value returns early, so no needless layout pass is requested.
        if (center == this.center) return;
        this.center = center;
        requestLayout();
    }

    public void setStretch(boolean stretch) {
        if (stretch == this.stretch) return;
        this.stretch = stretch;
        requestLayout();
    }
}
