/*
 * Recognises a split tree made of one leaf main window beside a row or column of two or three leaf
 * windows, optionally wrapped once more with an outer leaf, and records the slots and orientation.
 * It also fills a LayoutState with slot geometry for a packed or spread arrangement, and can
 * reflect that geometry in place. parse recurses at most once, through its first child, for the
 * outer wrap. childIndices validates the group of small windows for both parse branches.
 */
package layout;

import java.util.Arrays;
import java.util.List;

/**
 * 子图排布：将二/三叉分割树解析为"一个主窗 + 一列/一排 2~3 个小窗"，
 * 并计算对应的槽位几何（{@link LayoutState}）。
 */
public final class Arrangement {

    /** 主窗槽号 */
    public final int offset;
    /** 外层主窗槽号，无外层时为 -1 */
    public final int span;
    /** 外层分割中第二子所占比例 */
    public final float scale;
    /** 小窗槽号，按子节点顺序 */
    public final int[] positions;

    /** true=根节点不是横向(isRow)分割 */
    public final boolean ordered;
    /** true=主窗(槽号 0)在第二子，小窗在第一子 */
    public final boolean mirrored;

    /**
     * positions is stored by reference, so later changes to the caller's array show through
     * indexOf.
     */
    public Arrangement(int offset, int span, float scale, int[] positions,
                       boolean ordered, boolean mirrored) {
        this.offset = offset;
        this.span = span;
        this.scale = scale;
        this.positions = positions;
        this.ordered = ordered;
        this.mirrored = mirrored;
    }

    /**
     * 给定分割树，若命中上述结构则解析为 Arrangement，否则返回 null。
     */
    public static Arrangement parse(SplitNode root) {
        // Only a two-way split qualifies; a null root, a leaf or a three-way split gives null.
        if (root == null || root.isLeaf() || root.children.size() != 2) return null;
        SplitNode first = root.children.get(0);
        SplitNode second = root.children.get(1);
        // For a non-row root the small windows must form a row child, and the result records
        // ordered=true.
        if (!root.isRow()) {
            // 主窗在前，小窗成一排
            if (first.isLeaf() && !second.isLeaf() && second.isRow()) {
                int[] idx = childIndices(second);
                return idx != null ? new Arrangement(first.slot, -1, 0f, idx, true, false) : null;
            }
            // 镜像：小窗在前，主窗(槽号 0)在后
            if (second.isLeaf() && second.slot == 0 && !first.isLeaf() && first.isRow()) {
                int[] idx = childIndices(first);
                if (idx != null) return new Arrangement(second.slot, -1, 0f, idx, true, true);
            }
            // An outer wrap needs a leaf second child, which becomes span, and the inner
            // arrangement comes from parsing the first child.
            if (!second.isLeaf()) return null;
            // 外层再套一个主窗：按权重取第二子所占比例
            Arrangement sub = parse(first);
            // An inner result that already has a span is rejected, so only one level of wrapping
            // is recognised.
            if (sub == null || sub.span >= 0) return null;
            float[] w = root.weights;
            float total = w[0] + w[1];
            // Weights 3 and 1 give 1/4 = 0.25 for the second child; a zero total falls back to
            // 0.25.
            float mainRatio = total > 0 ? w[1] / total : 0.25f;
            return new Arrangement(sub.offset, second.slot, mainRatio, sub.positions, sub.ordered, sub.mirrored);
        }
        // 根为横向分割：主窗在前，小窗成一列
        if (first.isLeaf() && !second.isLeaf() && !second.isRow()) {
            int[] idx = childIndices(second);
            return idx != null ? new Arrangement(first.slot, -1, 0f, idx, false, false) : null;
        }
        // 镜像：小窗在前，主窗(槽号 0)在后
        if (second.isLeaf() && second.slot == 0 && !first.isLeaf() && !first.isRow()) {
            int[] idx = childIndices(first);
            if (idx != null) return new Arrangement(second.slot, -1, 0f, idx, false, true);
        }
        return null;
    }

    /** positions 中槽号的下标，找不到返回 -1 */
    public final int indexOf(int slot) {
        // Linear scan that returns the first matching index.
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] == slot) return i;
        }
        return -1;
    }

    /**
     * 取孩子的叶槽号（按子节点顺序）；2~3 个孩子且全为 leaf 才认，否则 null。
     */
    public static int[] childIndices(SplitNode row) {
        List<SplitNode> ch = row.children;
        // One child or four or more give null, and so does any non-leaf child met inside the loop.
        if (ch.size() < 2 || ch.size() > 3) return null;
        int[] out = new int[ch.size()];
        for (int i = 0; i < out.length; i++) {
            SplitNode child = ch.get(i);
            if (!child.isLeaf()) return null;
            out[i] = child.slot;
        }
        return out;
    }

    /**
     * 将排布沿交叉轴(vertical=true)或主轴镜像翻转。
     */
    public static void mirror(LayoutState lan, int totalW, int totalH, boolean vertical) {
        // Item sizes are rounded to whole units so the reflected positions use the same extents
        // the positions were laid out with.
        int itemMain = Math.round(lan.mainItemSize);
        int itemCross = Math.round(lan.crossItemSize);
        if (vertical) {
            // Reflection across totalH is new = totalH - size - old; with totalH 100, item 20 and
            // position 10 the result is 70. The main axis and firstPos stay untouched.
            lan.crossOffset = totalH - lan.crossSize - lan.crossOffset;
            for (int i = 0; i < lan.crossPositions.length; i++)
                lan.crossPositions[i] = totalH - lan.crossPositions[i] - itemCross;
            return;
        }
        lan.mainOffset = totalW - lan.mainSize - lan.mainOffset;
        for (int i = 0; i < lan.mainPositions.length; i++)
            lan.mainPositions[i] = totalW - lan.mainPositions[i] - itemMain;
        // firstPos is resynced to the first reflected main position, and is kept as it was when
        // there are no positions.
        lan.firstPos = lan.mainPositions.length > 0 ? lan.mainPositions[0] : lan.firstPos;
    }

    /**
     * 紧凑排布：主窗占主轴前段（约为可用长度的 0.74~0.8），
     * 小窗按主窗比例缩小后放在其后，沿交叉轴排开。
     */
    public static LayoutState layoutPacked(int totalW, int totalH, int itemH, int count, int gap) {
        LayoutState lan = new LayoutState();
        // count and itemH are clamped to at least 1 so the later divisions never divide by zero.
        int n = Math.max(1, count);
        int crossUnits = Math.max(1, itemH);
        // avail is the main-axis length shared by the main window and the small windows, minus the
        // one gap between them.
        int avail = totalW - gap;
        float availF = avail;
        float lengthF = totalH;
        float crossF = crossUnits;
        float gapF = gap;
        // The main width is avail/(slot aspect + 1), clamped into [0.74, 0.8] of avail. With avail
        // 1000 and a slot aspect of 0.25, 1000/1.25 = 800, which stays 800; it becomes 0 when
        // avail ≤ 0 and is then raised to 1.
        int mainW = Math.max(1,
                (int) (availF <= 0.0f ? 0.0f
                : !(crossF <= 0.0f) && n > 0
                ? Math.max(0.74f * availF, Math.min(availF * 0.8f, availF / (Math.max(0.0f, (lengthF - (n - 1) * gapF) / n / crossF) + 1.0f)))
                : availF * 0.8f));
        lan.mainSize = mainW;
        float rest = avail - mainW;
        // maxScale is the largest shrink factor for which a small window's main extent
        // (mainSize*scale) still fits in rest.
        float maxScale = rest / mainW;
        float nF = n;
        float slotLen = (lengthF - (nF - 1.0f) * gapF) / nF;
        lan.crossPositions = new int[n];
        // When equal slots fit, they fill the cross length end to end; for totalH 600, slot 200
        // and n 3 the positions are 0, 200 and 400.
        if (slotLen / crossF <= maxScale)
        {
	        int slot = (int) slotLen;
	        lan.scale = slot / crossF;
	        for (int i = 0; i < n; i++)
		        lan.crossPositions[i] = n > 1 ? Math.round((float) ((totalH - slot) * i) / (n - 1)) : 0;
        }
        else
        {
	        lan.scale = maxScale;
	        float itemLen = maxScale * crossF;
	        // Otherwise the scale is capped and the shorter items are centred. For length 600,
	        // item 150, n 3 and gap 10, the margin is (600-470)/2 = 65 and the positions are 65,
	        // 225 and 385.
	        float margin = Math.max(0.0f, (lengthF - (nF * itemLen + (n - 1) * gap)) / 2.0f);
	        for (int i = 0; i < n; i++)
		        lan.crossPositions[i] = Math.round((itemLen + gapF) * i + margin);
        }
        lan.mainItemSize = lan.mainSize * lan.scale;
        lan.crossItemSize = crossF * lan.scale;
        // Centres the small windows within rest after the main window and the gap.
        lan.firstPos = Math.round((rest - lan.mainItemSize) / 2.0f + (lan.mainSize + gap));
        lan.crossSize = crossUnits;
        lan.mainPositions = new int[n];
        // Every small window shares one main-axis position because they stack along the cross
        // axis.
        Arrays.fill(lan.mainPositions, lan.firstPos);
        return lan;
    }


    /** 主窗占满主轴，小窗按主窗比例缩小后在其后沿主轴均匀排开 */
    public static LayoutState layoutSpread(int totalW, int totalH, int cand, int gap) {
        LayoutState lan = new LayoutState();
        int n = Math.max(1, cand);
        int mainSize = Math.max(1, totalW);
        // For totalW 1000, gap 10 and n 3, each item is (1000-20)/3 = 326.
        int mainItem = Math.max(1, (int)((mainSize - gap * (n - 1)) / (float)n));
        lan.mainSize = mainSize;
        // crossSize is chosen so that crossSize + gap + crossSize*scale ≈ totalH; for totalH 800
        // and scale 0.326 it is 790/1.326 ≈ 595.
        lan.crossSize = Math.max(1, (int)((totalH - gap) / (1 + mainItem / (float)mainSize)));
        lan.scale = mainItem / (float)mainSize;
        lan.mainItemSize = mainItem;
        lan.crossItemSize = lan.crossSize * lan.scale;
        lan.mainPositions = new int[n];
        lan.crossPositions = new int[n];
        int crossStep = lan.crossSize + gap;
        for (int i = 0; i < n; i++) {
            // The first item starts at 0 and the last ends at mainSize; a single item is centred.
            lan.mainPositions[i] = Math.round(n > 1 ? (float) ((mainSize - mainItem) * i) / (n - 1) : (mainSize - mainItem) / 2f);
            // Every item sits one gap below the main window's cross extent.
            lan.crossPositions[i] = crossStep;
        }
        lan.firstPos = lan.mainPositions[0];
        return lan;
    }


}
