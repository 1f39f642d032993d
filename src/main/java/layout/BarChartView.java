/*
 * Draws a small preview of a bottom-bar layout inside a rounded background sized by onMeasure.
 * onDraw paints the background, insets it by 4dp, then takes one of three paths: grid boxes from a
 * CanvasLayout, Arrangement positions when stage is set and parsing succeeds, or weighted
 * recursive splitting in drawSegments. Every path asks colorFor for each slot's color and
 * isOutlined for whether to stroke it, both reading the items array. setChosen and setStage change
 * state and call invalidate so the preview repaints. The one shared Paint is switched to stroke
 * for outlines and back to fill afterwards, so each later shape is filled by default.
 */
package layout;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import cn.elrerex.launcher.SettingsActivity;

import app.action.MapLaunchHelper;
import app.desktop.WidgetSpec;
import app.engine.FloatMapManager;
import app.ui.ThemeColors;
import app.ui.UiStyle;

import java.util.List;

/** 底栏布局的迷你预览。两种画法：
 *  1) 有 CanvasLayout → 按格坐标铺；
 *  2) 无 CanvasLayout → 阶段模式下先试 Arrangement 排布，否则按 SplitNode 递归行/列拆分画。
 *  配色：描边槽用 hint 色；已放应用用占用色（选中时高亮）；其余填块与空位各用其色。 */
public final class BarChartView extends View {
    /**
     * Shared by every shape drawn; any branch that sets STROKE or a dash effect resets it before
     * the next fill.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF barRect = new RectF();
    public final RectF innerRect = new RectF();
    /* 两种预览数据二选一 */
    public final SplitNode segment;
    public final CanvasLayout layout;
    public final WidgetSpec[] items;
    public final boolean vertical;     // 竖向：底栏宽度受限，测量比例更高
    public boolean chosen;             // 选中态：占用格改用高亮色
    public boolean stage;              // 阶段预览：尝试按 Arrangement 排布画

    /**
     * Split-tree constructor: layout stays null, so onDraw takes either the Arrangement path or
     * drawSegments.
     */
    public BarChartView(SettingsActivity context, SplitNode segment, WidgetSpec[] items, boolean vertical) {
        super(context);
        this.segment = segment;
        this.layout = null;
        this.items = items;
        this.vertical = vertical;
    }

    /** 按格坐标预览。layout==null 按朝向现算。 */
    public BarChartView(SettingsActivity context, CanvasLayout layout, WidgetSpec[] items, boolean vertical) {
        super(context);
        this.segment = null;
        this.layout = layout == null ? CanvasLayout.forOrientation(vertical) : layout;
        this.items = items;
        this.vertical = vertical;
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /* 宽度铺满；竖向高为宽的 3/4，横向为 3/8 */
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 400 gives height 300 when vertical and 150 when horizontal.
        setMeasuredDimension(width, vertical ? width * 3 / 4 : width * 3 / 8);
    }

    @Override public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float inset = UiStyle.dpToPx(getContext(), 4f);
        // When vertical, the bar is capped at 10/16 of the height and centred: for 400x300,
        // barWidth = min(400, 187.5) = 187.5 and barLeft = 106.25.
        float barWidth = vertical ? Math.min(width, height * 10f / 16f) : width;
        float barLeft = (width - barWidth) / 2f;
        /* 底色按深/浅色取；与占用色对比度不足 1.8 时改用备用色 */
        int barColor = UiStyle.themeConfig.isDark
                ? UiStyle.primaryColor
                : UiStyle.inactiveTextColor;
        // Written as a negated >= so a NaN ratio also falls back to the spare color.
        if (!(Math.min(ThemeColors.contrastRatio(barColor, UiStyle.highlightColor),
                ThemeColors.contrastRatio(barColor, UiStyle.pressedColor)) >= 1.8)) {
            barColor = UiStyle.themeConfig.isDark
                    ? UiStyle.fallbackDarkColor
                    : UiStyle.fallbackLightColor;
        }
        paint.setColor(barColor);
        barRect.set(barLeft, 0, barLeft + barWidth, height);
        canvas.drawRoundRect(barRect, UiStyle.dpToPx(getContext(), 6f), UiStyle.dpToPx(getContext(), 6f), paint);
        // All cells below are positioned relative to this rect, 4dp inside the bar on each side.
        innerRect.set(barLeft + inset, inset, barLeft + barWidth - inset, height - inset);
        if (layout != null) {            // 按格坐标铺
            int gap = UiStyle.dpToPx(getContext(), 3f);
            float corner = UiStyle.dpToPx(getContext(), 3f);
            int innerWidth = Math.round(innerRect.width());
            int innerHeight = Math.round(innerRect.height());
            if (layout.boxes.isEmpty()) {  // 空布局：画两个虚线示意框
                float dash = UiStyle.dpToPx(getContext(), 1.5f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dash);
                paint.setPathEffect(new DashPathEffect(new float[]{
                        UiStyle.dpToPx(getContext(), 4f), UiStyle.dpToPx(getContext(), 3f)}, 0));
                paint.setColor(UiStyle.hintColor);
                // The two sample boxes are sized as fractions of cols and rows with integer
                // division, so they scale with whatever grid the layout has.
                for (Box tai : new Box[]{
                        new Box(0, 1, 1, layout.cols * 5 / 12, layout.rows * 7 / 12),
                        new Box(1, layout.cols * 7 / 12, layout.rows / 4, layout.cols * 4 / 12, layout.rows * 5 / 12)}) {
                    // scaledBounds yields left, top, right, bottom offsets within the inner rect,
                    // which are then shifted by its origin.
                    int[] taiScaled = layout.scaledBounds(tai, innerWidth, innerHeight, gap);
                    RectF taiRect = new RectF(innerRect.left + taiScaled[0], innerRect.top + taiScaled[1],
                            innerRect.left + taiScaled[2], innerRect.top + taiScaled[3]);
                    canvas.drawRoundRect(taiRect, corner, corner, paint);
                }
                // Clearing the dash and restoring FILL keeps these settings from leaking into
                // later draws on the shared paint.
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
                return;
            }
            for (Box box : layout.boxes) {
                int[] scaled = layout.scaledBounds(box, innerWidth, innerHeight, gap);
                RectF cell = new RectF(innerRect.left + scaled[0], innerRect.top + scaled[1],
                        innerRect.left + scaled[2], innerRect.top + scaled[3]);
                // colorFor returns the hint color for outlined slots, so these strokes are always
                // hint-colored.
                if (isOutlined(box.id)) {                  // 描边框
                    float strokeWidth = UiStyle.dpToPx(getContext(), 1.5f);
                    paint.setColor(colorFor(box.id));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(strokeWidth);
                    canvas.drawRoundRect(cell, corner, corner, paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    paint.setColor(colorFor(box.id));
                    canvas.drawRoundRect(cell, corner, corner, paint);
                }
            }
            return;
        }
        /* 阶段预览：Arrangement 能解析时按其排布画，否则按 SplitNode 递归画 */
        Arrangement proto = stage ? Arrangement.parse(segment) : null;
        if (proto != null) {
            int gap = UiStyle.dpToPx(getContext(), 3f);
            float corner = UiStyle.dpToPx(getContext(), 3f);
            int cellW = Math.max(1, Math.round(innerRect.width()));
            int cellH = Math.max(1, Math.round(innerRect.height()));
            // Example: inner height 100, gap 3, scale 0.25 gives cellH = round(0.75 × 97) = 73;
            // the span slot later fills from top + 76 to the bottom.
            if (proto.span >= 0) cellH = Math.round((1f - proto.scale) * (cellH - gap));   // 给底部 span 槽让出高度
            int[] others = proto.positions;
            int N = others.length;
            // ordered picks the spread layout; otherwise the packed layout is used with cellH
            // passed for both height arguments.
            LayoutState after = proto.ordered
                    ? Arrangement.layoutSpread(cellW, cellH, N, gap)
                    : Arrangement.layoutPacked(cellW, cellH, cellH, N, gap);
            // Mirroring is applied to the computed state before any drawing, so both the main
            // block and the cells are flipped.
            if (proto.mirrored) Arrangement.mirror(after, cellW, cellH, proto.ordered);
            // The main block at mainOffset/crossOffset is colored by the slot in proto.offset,
            // separate from the slots in positions.
            paint.setColor(colorFor(proto.offset));
            canvas.drawRoundRect(new RectF(innerRect.left + after.mainOffset, innerRect.top + after.crossOffset,
                    innerRect.left + after.mainOffset + after.mainSize, innerRect.top + after.crossOffset + after.crossSize), corner, corner, paint);
            /* 格宽高先取整，其余各格按同一尺寸画 */
            float cellFloatW = Math.round(after.mainItemSize);
            float cellFloatH = Math.round(after.crossItemSize);
            for (int i = 0; i < N; i++) {
                float px = innerRect.left + after.mainPositions[i];
                float py = innerRect.top + after.crossPositions[i];
                paint.setColor(colorFor(others[i]));
                canvas.drawRoundRect(new RectF(px, py, px + cellFloatW, py + cellFloatH), corner, corner, paint);
            }
            if (proto.span >= 0) {                          // span 槽铺在底部
                paint.setColor(colorFor(proto.span));
                canvas.drawRoundRect(new RectF(innerRect.left, innerRect.top + cellH + gap,
                        innerRect.right, innerRect.bottom), corner, corner, paint);
            }
        } else {
            drawSegments(canvas, segment, innerRect);
        }
    }

    /**
     * Leaves draw one slot in the given rect; inner nodes split the rect along their axis by
     * weight and recurse, leaving a fixed 3dp gap between children.
     */
    public final void drawSegments(Canvas canvas, SplitNode node, RectF rect) {
        float gap = UiStyle.dpToPx(getContext(), 3f);   // 格间隙用固定 dp
        if (node.isLeaf()) {
            paint.setColor(colorFor(node.slot));
            float corner = UiStyle.dpToPx(getContext(), 3f);
            if (isOutlined(node.slot)) {          // 描边框
                float strokeWidth = UiStyle.dpToPx(getContext(), 1.5f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                // Insetting by half the stroke keeps the whole line inside rect, since strokes are
                // centred on the path.
                float half = strokeWidth / 2f;    // 描边内收半个线宽
                canvas.drawRoundRect(new RectF(rect.left + half, rect.top + half, rect.right - half, rect.bottom - half), corner, corner, paint);
                paint.setStyle(Paint.Style.FILL);
            } else {
                canvas.drawRoundRect(rect, corner, corner, paint);
            }
            return;
        }
        boolean horizontal = node.isRow();
        List<SplitNode> kids = node.children;
        int count = kids.size();
        // Example: a row 200 wide with 3 children leaves 194; weights 1, 1, 2 give shares 48.5,
        // 48.5 and 97, with the cursor advancing share plus 3 each time.
        float availableMain = (horizontal ? rect.width() : rect.height()) - (count - 1) * gap;
        float weightSum = 0;
        // weights[i] is read for every child, so weights must have at least as many entries as
        // children.
        for (float w : node.weights) weightSum += w;
        float cursor = horizontal ? rect.left : rect.top;
        for (int i = 0; i < count; i++) {
            float share = node.weights[i] * availableMain / weightSum;
            RectF childRect = horizontal
                    ? new RectF(cursor, rect.top, cursor + share, rect.bottom)
                    : new RectF(rect.left, cursor, rect.right, cursor + share);
            drawSegments(canvas, kids.get(i), childRect);
            cursor += share + gap;
        }
    }

    /**
     * Order of checks: outlined gives hint, occupied gives the pressed or highlight color, filled
     * gives the icon tint, anything else gives hint.
     */
    public final int colorFor(int slot) {
        if (isOutlined(slot)) return UiStyle.hintColor;        // 描边槽用 hint 色
        boolean occupied;
        boolean filled = true;
        WidgetSpec item;
        // With an item present, a package counts as occupied, and only widgets or bars count as
        // filled.
        if (items != null && slot >= 0 && slot < items.length && (item = items[slot]) != null) {
            occupied = item.isPackage();
            if (!item.isWidget() && !item.isBar()) filled = false;
        } else {
            /* 无槽位数据时：槽 0 视为已放应用，槽 3 视为填块 */
            occupied = slot == 0;
            if (slot != 3) filled = false;
        }
        if (occupied) return chosen ? UiStyle.highlightColor : UiStyle.pressedColor;   // 选中态用高亮，否则普通占用色
        if (filled) return UiStyle.iconTint;
        return UiStyle.hintColor;
    }

    /** 非系统 uid 时，放了应用且不是已知地图包的槽画描边框。 */
    public final boolean isOutlined(int slot) {
        // Out-of-range or missing items never outline, which lets colorFor fall through to its
        // default slot colors.
        if (items == null || slot < 0 || slot >= items.length) return false;
        // No slot is outlined unless isNotSystemUid returns true.
        if (!MapLaunchHelper.isNotSystemUid()) return false;
        WidgetSpec item = items[slot];
        return item != null && item.isPackage() && !FloatMapManager.isMapPackage(item.pkg);
    }

    /** 选中态：占用格改用高亮色。 */
    public void setChosen(boolean chosen) {
        this.chosen = chosen;
        // invalidate schedules onDraw so the new color choice shows.
        invalidate();
    }

    /** 是否走 Arrangement 阶段预览。 */
    public void setStage(boolean stage) {
        this.stage = stage;
        // Repaints so onDraw can switch between the Arrangement and split-tree paths.
        invalidate();
    }
}
