package layout;

import java.util.HashSet;

/**
 * Slots of the canvas that are pushed off one edge (0 left, 1 top, 2 right, 3 bottom); start and
 * end give the grid range along that edge where its bar sits.
 */
public final class SplitSlot {
    /**
     * Restoring drops this whole entry from the layout's splitLeaves.
     */
    public final HashSet<Integer> slots = new HashSet<>();
    public int edge;
    public int start;
    public int end;
}
