package launcher.ui;

/** An app being dragged in the picker grid: onto another app it makes a folder, onto a folder it joins it. */
public final class DragState {
    public final String key;
    /** The folder or app cell under the finger, or null. */
    public TileItem target;
    /** -1 or 1 while the finger rests near the top or bottom edge of the grid, else 0. */
    public int direction;
    /**
     * Finger position, first set from the point where the drag starts.
     */
    public float x, y;

    public DragState(String key, float x, float y) {
        this.key = key;
        this.x = x;
        this.y = y;
    }
}
