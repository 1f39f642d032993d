package layout;

/**
 * The live result of a canvas resize drag: the rect of every box in grid units (x, y, w, h, in
 * the order of the canvas boxes) and the grid position the dragged boundary has reached.
 */
public final class CrashReporter {
    public double[][] cells;
    /**
     * Boundary position in grid units: the handle's index plus the signed, clamped move, e.g.
     * index 4 moved back 1.5 gives 2.5.
     */
    public double factor;
}
