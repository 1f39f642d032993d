/*
 * Holds one boundary group: its orientation, the boundary coordinate, its cross-axis range and
 * lists of window ids that other code fills. LaneLayout pins items for positive drags and overflow
 * for negative ones, and uses from and to to cancel pushes outside the range.
 */
package layout;

import java.util.ArrayList;

/**
 * 共线邻窗组：沿同一条边界（vertical=true 为竖边，否则为横边）相连的窗。
 *
 * <p>index 为边界所在坐标，from~to 为组在交叉轴上的区间。</p>
 */
public final class LaneGroup {

	/** 正向拖动时跟随边界的窗号 */
	public final ArrayList<Integer> items = new ArrayList<>();
	
	/** 反向拖动时跟随边界的窗号 */
	public final ArrayList<Integer> overflow = new ArrayList<>();

	public final ArrayList<Integer> leftovers = new ArrayList<>();

	public final boolean vertical;
	public final int index;
	public final int from;
	public final int to;

	public LaneGroup(boolean vertical, int index, int from, int to) {
		this.vertical = vertical;
		this.index = index;
		this.from = from;
		this.to = to;
	}

	@Override
	public String toString() {
		// The vertical label is 竖 and the horizontal one 横; leftovers are not printed.
		return (vertical ? "竖" : "横") + index + " " + from + "-" + to
				+ " " + items + "|" + overflow;
	}
}
