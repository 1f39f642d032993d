package layout;

/**
 * Geometry of an Arrangement: the main window (offset and size along both axes) and the small
 * windows scaled from it (one position per window on each axis, all of one item size).
 */
public final class LayoutState {
    public int mainOffset;
    public int crossOffset;
    public int mainSize;
    public int crossSize;
    /**
     * One factor for all small windows, which share a single item size.
     */
    public float scale;
    public float mainItemSize;
    public float crossItemSize;
    /**
     * One entry per small window; both position arrays use the same window order.
     */
    public int[] mainPositions;
    public int[] crossPositions;
    /** Main-axis position of the first small window. */
    public int firstPos;
}
