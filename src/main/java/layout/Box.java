/*
 * Integer rectangle with an id, together with adjacency and overlap tests; right and bottom are
 * exclusive edges.
 */
package layout;

public final class Box {

	public int id;
	public int x;
	public int y;
	public int width;
	public int height;

	public Box(int id, int x, int y, int width, int height) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}


	/**
	 * 是否与另一窗共享一条水平邻边（上下贴边且横向重叠）。
	 */
	public boolean isAbove(Box o) {
		// The strict inequalities demand overlap of positive length, so boxes that only touch at a
		// corner are not adjacent.
		return bottom() == o.y && this.x < o.right() && o.x < right();
	}

	/**
	 * 是否与另一窗共享一条垂直邻边（左右贴边且纵向重叠）。
	 */
	public boolean isLeftOf(Box o) {
		return right() == o.x && this.y < o.bottom() && o.y < bottom();
	}

	/* 与矩形是否有正面积重叠(端点贴边不算,共边不算重叠) */
	public boolean intersects(int cx, int cy, int cw, int ch) {
		// Half-open intervals on both axes, so rectangles that only share an edge do not
		// intersect.
		return x < cx + cw && cx < x + width && y < cy + ch && cy < y + height;
	}

	public int right() {
		return x + width;
	}

	public int bottom() {
		return y + height;
	}

	@Override
	public String toString() {
		return id + "@" + x + "," + y + " " + width + "x" + height;
	}
}
