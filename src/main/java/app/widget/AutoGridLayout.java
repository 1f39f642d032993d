/*
 * Lays out children as a grid of equal cells that fill the offered space. onMeasure tries every
 * column count and keeps the one whose cells are largest for a 2.2:1 width-to-height shape. It
 * stores columns, cellWidth and cellHeight, fits each TextView's single line of text into its
 * cell, and measures every child to exactly one cell. onLayout reads only those stored fields, so
 * it depends on a prior measure, and it places nothing while cellWidth is not positive.
 */
package app.widget;

import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.ScaledContext;
import app.ui.UiStyle;

public final class AutoGridLayout extends ViewGroup {
    /**
     * columns starts at 1 so the divisions in onLayout never divide by zero before the first
     * measure.
     */
    public int columns = 1, cellWidth, cellHeight;
    public final int spacing;

    public AutoGridLayout(ScaledContext context, int spacing) {
        super(context);
        this.spacing = spacing;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        if (childCount == 0 || cellWidth <= 0) {
            return;
        }
        int columnCount = columns;
        // Ceiling division: 7 children in 3 columns give 3 rows.
        int rows = (childCount + columnCount - 1) / columnCount;
        int width = getWidth();
        for (int index = 0; index < childCount; index++) {
            int row = index / columns;
            int column = index % columns;
            // The last row may be shorter; each row is centered horizontally
            int inRow = row == rows - 1 ? childCount - (columns * row) : columns;
            // Example: width 1000, cellWidth 200, spacing 10, 7 children in 3 columns. Full rows
            // start at (1000-620)/2 = 190. The last row holds one child, so it starts at
            // (1000-200)/2 = 400.
            int x = ((width - ((inRow * cellWidth) + ((inRow - 1) * spacing))) / 2) + ((cellWidth + spacing) * column);
            int y = (cellHeight + spacing) * row;
            getChildAt(index).layout(x, y, cellWidth + x, cellHeight + y);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availHeight = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();
        // The view always takes the whole offered size, whatever the spec mode, and the cells
        // divide that size.
        setMeasuredDimension(availWidth, availHeight);
        if (childCount == 0 || availWidth <= 0 || availHeight <= 0) {
            return;
        }
        // Pick the column count that gives the largest cells for a 2.2:1 cell shape
        float bestSize = -1;
        int bestColumns = 0;
        for (int cols = 1; cols <= childCount; cols++) {
            int rows = (childCount + cols - 1) / cols;
            int cellW = ((availWidth - ((cols - 1) * spacing)) / cols);
            int cellH = ((availHeight - ((rows - 1) * spacing)) / rows);
            if (cellW > 0 && cellH > 0) {
                // Example: 4 children in 1000x300 with spacing 10. One column gives 1000x67, score
                // 67. Two columns give 495x145, score 145. Three also score 145, but the strict
                // comparison keeps two. Four give 242x300, score 110. So two columns win.
                float min = Math.min(cellH, cellW / 2.2f);
                if (min > bestSize) {
                    bestColumns = cols;
                    bestSize = min;
                }
            }
        }
        // No count yields a positive cell when spacing eats all the space. The old cell sizes then
        // stay and the children are not measured.
        if (bestColumns <= 0) {
            return;
        }
        int rowCount = (childCount + bestColumns - 1) / bestColumns;
        this.columns = bestColumns;
        this.cellWidth = (availWidth - ((bestColumns - 1) * spacing)) / bestColumns;
        this.cellHeight = (availHeight - ((rowCount - 1) * spacing)) / rowCount;
        // Unit 2 is SP. This scaled 14 sp size is the floor for every TextView's text.
        float minTextSize = TypedValue.applyDimension(2, UiStyle.getScaledTextSize(getContext(), 14.0f), getResources().getDisplayMetrics());
        for (int index = 0; index < childCount; index++) {
            View childAt = getChildAt(index);
            if (childAt instanceof TextView) {
                TextView textView = (TextView) childAt;
                if (textView.getMaxLines() != 1) {
                    textView.setMaxLines(1);
                }
                textView.setEllipsize(TextUtils.TruncateAt.END);
                float textSize = 0.4f * this.cellHeight;
                TextPaint textPaint = new TextPaint(textView.getPaint());
                String text = textView.getText().toString();
                textPaint.setTextSize(minTextSize);
                // Padding centers the text as measured at the minimum size, clamped to between 4
                // and 18 dp per side.
                int padding = Math.max(UiStyle.dpToPx(getContext(), 4.0f), Math.min(UiStyle.dpToPx(getContext(), 18.0f), Math.round((this.cellWidth - textPaint.measureText(text)) / 2.0f)));
                if (textView.getPaddingLeft() != padding) {
                    textView.setPadding(padding, 0, padding, 0);
                }
                textPaint.setTextSize(textSize);
                float measureText = textPaint.measureText(text);
                int cellW = this.cellWidth;
                float available = cellW - (padding * 2);
                if (measureText > available && measureText > 0.0f) {
                    // Shrinks the size in proportion so the text just fills the width between the
                    // paddings. Example: 100 px of text in 80 px of room turns a 40 px size into
                    // 32 px.
                    textSize = (textSize * available) / measureText;
                }
                // Clamps to between the minimum and 40% of the cell height. When even the minimum
                // does not fit, the end ellipsis truncates the text.
                float finalSize = Math.max(minTextSize, Math.min(0.4f * this.cellHeight, textSize));
                // Changes under half a pixel are skipped, so repeated measure passes do not keep
                // resetting the text size.
                if (Math.abs(textView.getTextSize() - finalSize) > 0.5f) {
                    textView.setTextSize(0, finalSize);
                }
            }
            // 1073741824 is MeasureSpec.EXACTLY, which forces each child to exactly one cell.
            childAt.measure(MeasureSpec.makeMeasureSpec(this.cellWidth, 1073741824), MeasureSpec.makeMeasureSpec(this.cellHeight, 1073741824));
        }
    }
}
