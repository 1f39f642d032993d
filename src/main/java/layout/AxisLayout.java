/*
 * Collects candidate snap levels for one boundary group and lazily builds one LaneLayout per drag
 * direction. The levels are the thirds and half of the canvas extent, an optional total, and each
 * box edge strictly inside the canvas other than the group's own boundary; snapToLevel picks the
 * closest one within a tolerance.
 */
package layout;

import app.launcher.LyricCache;
import input.MathUtil;

import java.util.ArrayList;

/**
 * 单轴（横向或纵向）的拖动布局：吸附水平面与两个拖动方向布局的惰性缓存。
 */
public final class AxisLayout {

	public final CanvasLayout input;
	public final LaneGroup group;
	public final LyricCache context;
	public final boolean reversed;
	public final double[] levels;
	public LaneLayout positiveLayout;
	public LaneLayout negativeLayout;

	public AxisLayout(int total, LyricCache context, LaneGroup group, CanvasLayout input, boolean reversed) {
		this.input = input;
		this.group = group;
		this.context = context;
		this.reversed = reversed;
		// The extent perpendicular to the boundary: columns for a vertical boundary, rows
		// otherwise.
		int limit = group.vertical ? input.cols : input.rows;
		ArrayList<Double> list = new ArrayList<>();
		list.add((double)limit / 3);
		list.add((double)limit / 2);
		list.add((double)limit * 2 / 3);
		if (total > 0 && total < limit)
			list.add((double)total);
		for (Box pxy : input.boxes) {
			int[] edges = {MathUtil.startOf(pxy, group.vertical), MathUtil.endOf(pxy, group.vertical)};
			for (int v : edges) {
				// Canvas borders, the group's current coordinate and repeated edges are skipped.
				if (v > 0 && v < limit && v != group.index && !list.contains((double)v)) {
					list.add((double)v);
				}
			}
		}
		this.levels = new double[list.size()];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = list.get(i);
		}
	}

	public LaneLayout layoutFor(int extent) {
		// Only the sign of extent matters, and zero counts as negative; each layout is built once
		// and then reused.
		if (extent > 0) {
			if (this.positiveLayout == null) {
				// reversed is passed to LaneLayout as its unbounded flag.
				this.positiveLayout = new LaneLayout(1, context, group, input, reversed);
			}
			return this.positiveLayout;
		} else {
			if (this.negativeLayout == null) {
				this.negativeLayout = new LaneLayout(-1, context, group, input, reversed);
			}
			return this.negativeLayout;
		}
	}

	/** 吸附到距离小于 size 的最近水平面；返回 {吸附后的拖量, 水平面下标(-1=未吸附)} */
	public double[] snapToLevel(double total, double size) {
		int aligned = -1;
		// C is the prospective boundary coordinate. Because size shrinks to the best distance
		// found, ties keep the earlier level. With index 40, total 9 and level 50 at size 5, C is
		// 49 and the call returns {10, 0}.
		double C = group.index + total;
		for (int i = 0; i < levels.length; i++) {
			double extent = Math.abs(C - levels[i]);
			if (extent < size) {
				size = extent;
				aligned = i;
			}
		}
		total = aligned >= 0 ? levels[aligned] - group.index : total;
		return new double[]{total, aligned};
	}
}
