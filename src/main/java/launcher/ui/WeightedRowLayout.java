/*
 * Shrinks oversized rows of the nine-cell grid when the dashboard is not in custom layout. After
 * the normal FrameLayout measure, each row of three cells (left, centre, right) is checked against
 * the content width. The cells of a row that does not fit are measured again with their visible
 * widths scaled down.
 */
package launcher.ui;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 非自定义布局时，若一行三个格子放不下，按可用宽度等比缩小各格子的测量宽度。
 */
public final class WeightedRowLayout extends FrameLayout {
    public final DashboardView mapView;
    public WeightedRowLayout(DashboardView mapView, cn.elrerex.launcher.HomeActivity context) {
        super(context);
        this.mapView = mapView;
    }
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        DashboardView mapView = this.mapView;
        if (mapView.customLayout) return;
        int contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if (contentWidth <= 0 || contentHeight <= 0) return;
        float gap = app.ui.UiStyle.dpToPx(mapView.getContext(), 16f);
        for (int groupIdx = 0; groupIdx < 3; groupIdx++) {
            int base = groupIdx * 3;
            LinearLayout[] cells = mapView.gridCells;
            float leftWidth = DashboardView.visibleWidth(cells[base]);
            float centerWidth = DashboardView.visibleWidth(cells[base + 1]);
            float rightWidth = DashboardView.visibleWidth(cells[base + 2]);
            float scale;
            // With a centre cell, both sides count at the wider width so the centre stays in the
            // middle. For example, content 1000px, gap 48px, centre 400 and sides 300 and 200 need
            // 1096px, so the scale is 904/1000 = 0.904.
            if (centerWidth > 0f && (leftWidth > 0f || rightWidth > 0f)) {
                float sideSpan = Math.max(leftWidth, rightWidth);
                if (centerWidth + sideSpan * 2f + gap * 2f <= contentWidth) continue;
                scale = (contentWidth - gap * 2f) / (centerWidth + sideSpan * 2f);
            } else if (leftWidth > 0f && rightWidth > 0f) {
                if (leftWidth + rightWidth + gap <= contentWidth) continue;
                scale = (contentWidth - gap) / (leftWidth + rightWidth);
            } else {
                // A row with one visible cell or none stays as measured, even if it overflows.
                continue;
            }
            int col = 0;
            while (col < 3) {
                LinearLayout cell = mapView.gridCells[base + col];
                float visible = DashboardView.visibleWidth(cell);
                if (!(visible <= 0f)) {
                    // Each cell is limited to its scaled width, at least 1px, and to the content
                    // height. This layout's own measured size stays as super.onMeasure set it.
                    cell.measure(
                            MeasureSpec.makeMeasureSpec(Math.max(1, (int) (visible * scale)), MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
                }
                col++;
            }
        }
    }
}
