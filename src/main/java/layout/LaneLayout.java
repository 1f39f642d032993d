/*
 * Models pushing one boundary. Each box is normalised into a forward frame of start and length
 * along the drag axis plus cross start and span, and negative drags are mirrored into that frame.
 * simulate moves the pinned windows' ends and cascades pushes in sort order, and computeExtent
 * bisects over simulate for the largest valid push. tryPack handles windows pushed past the canvas
 * end; toRects and buildGroup turn a result back into a CanvasLayout.
 */
package layout;

import app.launcher.LyricCache;
import app.net.Quat;
import app.net.SortComparator;
import input.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 一个共线组的拖动布局（竖向/横向复用：方向取负时整体镜像）。
 *
 * <p>负向时取反转坐标(extentLimit-x-w)做同一前向算法，结果再经 {@link #toRect} 转回主坐标系。</p>
 */
public final class LaneLayout {

	public final CanvasLayout input;
	public final int extentLimit;
	public final LyricCache owner;
	public final boolean vertical;
	public final double[] starts;
	/** The starts again, under the name the sort order reads them by. */
	public final double[] weights;
	public final double[] ends;
	public final double[] offsets;
	public final double[] spans;
	public final int[] ids;
	public final boolean[] pinned;
	public final double limit;
	public final int count;
	public final double minStart;
	public final double maxEnd;
	public final Integer[] order;
	public final int direction;
	public final boolean unbounded;

	public double cachedExtent = -1;
	public double cachedMin = -1;

	/**
	 * @param unbounded true 时 {@link #tryPack} 始终返回 null
	 */
	public LaneLayout(int keys, LyricCache context, LaneGroup group, CanvasLayout input, boolean unbounded) {
		this.input = input;
		this.vertical = group.vertical;
		this.direction = keys;
		this.owner = context;
		this.unbounded = unbounded;
		// extentLimit is columns for a vertical boundary and rows otherwise.
		this.extentLimit = vertical ? input.cols : input.rows;
		this.count = input.boxes.size();
		this.ids = new int[count];
		starts = new double[count];
		// weights is the same array as starts, not a copy.
		weights = starts;
		ends = new double[count];
		offsets = new double[count];
		spans = new double[count];
		pinned = new boolean[count];
		ArrayList<Integer> excluded = keys > 0 ? group.items : group.overflow;
		for (int i = 0; i < count; i++) {
			Box winPtr = this.input.boxes.get(i);
			double w = MathUtil.startOf(winPtr, vertical);
			int f = MathUtil.endOf(winPtr, vertical);
			double fill = f - (vertical ? winPtr.x : winPtr.y);
			// Mirrors the start for negative drags; with extentLimit 100, start 30 and length 20
			// the new start is 50.
			if (keys < 0)
				w = extentLimit - w - fill;
			starts[i] = w;
			offsets[i] = fill;
			ends[i] = vertical ? winPtr.y : winPtr.x;
			spans[i] = MathUtil.crossEnd(winPtr, vertical) - (vertical ? winPtr.y : winPtr.x);
			ids[i] = winPtr.id;
			pinned[i] = excluded.contains(winPtr.id);
		}

		this.minStart = group.from;
		this.maxEnd = group.to;
		int edge = group.index;
		// The boundary in the forward frame; for a negative drag with limit 100 and edge 40 it is
		// 60.
		this.limit = keys > 0 ? edge : extentLimit - edge;
		order = new Integer[count];
		for (int k = 0; k < count; k++) order[k] = k;
		// simulate walks windows in this order and reads ends already updated for earlier windows,
		// so the order decides how pushes cascade.
		Arrays.sort(order, new SortComparator(this, 1));
	}

	/**
	 * 基坐标 -> canvas 主坐标(vertical=false 时交换 x/y；负向时反转)。
	 */
	public double[] toRect(double base, double cross, double fill, double span) {
		// Undoes the negative-drag mirroring, then swaps axes for horizontal boundaries.
		if (direction < 0)
			base = extentLimit - base - fill;
		return vertical ? new double[]{base, cross, fill, span} : new double[]{cross, base, span, fill};
	}

	/**
	 * 由各窗矩形(rects[i]，null 表示略过)构建 CanvasLayout；主槽不在其中时置 -1，不合规时返回 null。
	 */
	public CanvasLayout buildGroup(double[][] rects) {
		CanvasLayout out = new CanvasLayout(input.cols, input.rows);
		out.mainSlot = input.mainSlot;
		for (int i = 0; i < count; i++) {
			double[] r = rects[i];
			if (r == null) continue;
			int x = (int) Math.round(r[0]);
			int y = (int) Math.round(r[1]);
			// Rounding both edges before subtracting keeps neighbours that share an edge flush
			// after conversion.
			int w = (int) Math.round(r[0] + r[2]) - x;
			int h = (int) Math.round(r[1] + r[3]) - y;
			out.boxes.add(new Box(ids[i], x, y, w, h));
		}
		// The main slot is cleared when its box is not among the output boxes.
		if (out.mainSlot >= 0 && !out.hasSlot(out.mainSlot)) out.mainSlot = -1;
		return MathUtil.isConsistent(out) ? out : null;
	}

	/**
	 * 把越界的窗整体挤出后，其余窗随之平移；越界窗须起点一致且越界不超过自身一半。
	 * 越界、低于行数下限或互相重叠时返回 null。
	 */
	public double[][] tryPack(Quat tp) {
		// Acts only when the layout is bounded, the push is not cancelled and some window ended
		// past extentLimit.
		if (!unbounded && !tp.cancelled) {
			if (!tp.scene.isEmpty()) {
				int first = tp.scene.get(0);
				double[] client = tp.client;
				double base = client[first];
				for (int idx : tp.scene) {
					// Every overflowing window must start at the same position, within 1e-6.
					if (Math.abs(client[idx] - base) > 1e-06)
						return null;
					double end = tp.handler[idx];
					// Rejects an overflowing window whose overshoot is less than half its length;
					// length 20 ending at 110 with limit 100 passes.
					if (end - extentLimit < (end - client[idx]) * 0.5 - 1e-06)
						return null;
				}
				double bound = extentLimit;
				// Shifting by bound - base puts the overflowing windows' common start at
				// extentLimit, which removes them entirely; they stay null in rects.
				double shift = bound - base;
				double[][] rects = new double[count][];
				for (int i = 0; i < count; i++) {
					if (tp.scene.contains(i)) continue;
					double start;
					double end;
					// Pinned windows keep their start and have their end shifted, unmoved windows
					// keep their original span, and moved windows shift at both ends.
					if (pinned[i]) {
						start = starts[i];
						end = tp.handler[i] + shift;
					} else if (!tp.viewRef[i]) {
						start = starts[i];
						end = offsets[i] + start;
					} else {
						start = client[i] + shift;
						end = tp.handler[i] + shift;
					}
					if (start < -1e-06 || end > bound + 1e-06)
						return null;
					double size = end - start;
					// computeLineCount is treated as the minimum length along the drag axis.
					if (size < owner.computeLineCount(ids[i], vertical) - 1e-06)
						return null;
					// Entries are in the forward frame as start, cross start, length and span.
					rects[i] = new double[]{start, ends[i], size, spans[i]};
				}
				// Pairwise check that rejects any positive-area overlap between two kept
				// rectangles.
				for (int i = 0; i < count; i++)
					if (rects[i] != null)
						for (int j = i + 1; j < count; j++)
							if (rects[j] != null && Math.min(rects[i][0] + rects[i][2], rects[j][0] + rects[j][2]) - Math.max(rects[i][0],
									rects[j][0]) > 1e-06 && Math.min(rects[i][1] + rects[i][3], rects[j][1] + rects[j][3]) - Math.max(rects[i][1],
									rects[j][1]) > 1e-06) return null;
				return rects;
			}
		}
		return null;
	}

	/** 模拟结果转为 canvas 主坐标矩形；qrMoved=true 时终点裁到 extentLimit 以内。 */
	public double[][] toRects(Quat tp, boolean qrMoved) {
		double[][] clientHeight = new double[count][];
		for (int i = 0; i < count; i++) {
			double w = tp.client[i];
			double f = tp.handler[i];
			// Clamping the end keeps a moved window inside the canvas.
			if (qrMoved) f = Math.min(f, extentLimit);
			clientHeight[i] = toRect(w, ends[i], f - w, spans[i]);
		}
		return clientHeight;
	}

	/**
	 * 推量模拟(只读)：跟随边界的窗终点移到 limit+totalHeight，其余窗按 order 依次被前方窗顶推后移；
	 * 后移量可由窗自身多出当前显示尺寸(不低于行数下限)的长度抵消。终点越过 extentLimit 的窗记入 scene。
	 */
	public Quat simulate(double totalHeight) {
		// client holds starts, handler ends, viewRef moved flags and scene the indices of
		// overflowing windows.
		Quat result = new Quat(count);
		for (int i = 0; i < count; i++) {
			result.client[i] = starts[i];
			result.handler[i] = starts[i] + offsets[i];
			if (pinned[i]) {
				// Pinned ends move to the boundary plus the push, and are marked moved only for a
				// positive push.
				result.handler[i] = limit + totalHeight;
				result.viewRef[i] = totalHeight > 1e-06;
			}
		}
		for (int o : order) {
			if (pinned[o]) continue;
			// Only windows starting at or beyond the boundary can be pushed.
			if (starts[o] < limit - 1e-06) continue;
			double extent = Double.NEGATIVE_INFINITY;
			for (int j = 0; j < count; j++) {
				if (j == o) continue;
				// A blocker must overlap o on the cross axis and have originally ended at or
				// before o's start.
				if (Math.min(ends[o] + spans[o], ends[j] + spans[j]) - Math.max(ends[o], ends[j]) <= 1e-06) continue;
				if (starts[j] + offsets[j] > starts[o] + 1e-06) continue;
				// Reads the blockers' current simulated ends, including ones already pushed
				// earlier in this loop.
				extent = Math.max(extent, result.handler[j]);
			}
			if (extent <= starts[o] + 1e-06) continue;
			// Pushing a window that lies outside the group's cross range marks the whole result
			// cancelled.
			if (ends[o] < minStart - 1e-06 || ends[o] + spans[o] > maxEnd + 1e-06)
				result.cancelled = true;
			double add = extent - starts[o];
			double msg = starts[o] + offsets[o];
			double left = 0;
			// Slack applies only to windows not already reaching the canvas end. It is the length
			// minus max(shown size, line minimum): with length 50, shown 30 and minimum 20 the
			// slack is 20, so a push of 25 moves the start 25 and the end 5.
			if (msg < extentLimit - 1e-06) {
				// owner.state is cast to SplitLayout to read the layout currently shown.
				CanvasLayout shown = ((SplitLayout) owner.state).layoutState;
				Box box = shown != null ? shown.findBySlot(ids[o]) : null;
				int currentShownSize = box == null ? -1 : vertical ? box.width : box.height;
				if (currentShownSize > 0) {
					double minSize = Math.max(currentShownSize, owner.computeLineCount(ids[o], vertical));
					left = Math.max(0, offsets[o] - minSize);
				}
			}
			double extra = Math.min(add, left);
			result.client[o] = extent;
			result.handler[o] = starts[o] + offsets[o] + add - extra;
			result.viewRef[o] = true;
		}
		for (int i = 0; i < count; i++)
			if (result.handler[i] > extentLimit + 1e-06)
				result.scene.add(i);
		return result;
	}

	/**
	 * 该组可行的最大推量(缓存,懒算)。
	 */
	public double getExtent() {
		// -1 marks the value as not yet computed, so computeExtent(false) runs once.
		if (cachedMin < 0) cachedMin = computeExtent(false);
		return cachedMin;
	}

	/**
	 * 二分求可行的最大推量(上限 extentLimit，40 次迭代)。
	 * @param fit true=同时要求越界窗剩余长度不低于行数下限
	 */
	public double computeExtent(boolean fit) {
		// The full extent is tried first; after that, bisection keeps l valid and h invalid, and
		// 40 halvings narrow the gap to extentLimit/2^40.
		double h = extentLimit, l = 0;
		{
			Quat tr = simulate(h);
			if (isValid(tr) && (!fit || fitsWithin(tr))) return h;
		}

		for (int it = 0; it < 40; it++) {
			double v = (l + h) / 2;
			Quat tr = simulate(v);
			if (isValid(tr) && (!fit || fitsWithin(tr))) l = v;
			else h = v;
		}
		return l;
	}

	/** 越界窗在 extentLimit 内的剩余长度是否都不低于行数下限。 */
	public boolean fitsWithin(Quat tr) {
		for (int idx : tr.scene)
			if (extentLimit - tr.client[idx] < owner.computeLineCount(ids[idx], vertical) - 1e-06)
				return false;
		return true;
	}

	/**
	 * A result is invalid when cancelled or when any start lies past extentLimit; ends past it
	 * only land in scene.
	 */
	public boolean isValid(Quat tr) {
		if (tr.cancelled) return false;
		for (int i = 0; i < count; i++)
			if (tr.client[i] > extentLimit + 1e-06) return false;
		return true;
	}
}
