package layout;

import android.graphics.Rect;

import java.util.ArrayList;

/** Pixel layout of one split node from the last layout pass. */
public final class LaneInfo {
    public final Rect bounds = new Rect();
    /** Pixels shared by the visible children, dividers taken off. */
    public int columnIndex;
    /** Pixel size of each child by child index; collapsed children get 0. */
    public int[] span;
    /** True when the node splits along x (a row). */
    public boolean hidden;
    /** Indexes of the visible children, in order. */
    public final ArrayList<Integer> children = new ArrayList<>();
}
