package layout;

import java.util.HashSet;

/**
 * A split node's collapsed children (by child index) and the weights used while they stay
 * collapsed; the node's own weights are left untouched.
 */
public final class SelectionState {
    /**
     * SwipeDismissView.restore drops the whole state once this set becomes empty.
     */
    public final HashSet<Integer> ids = new HashSet<>();
    /**
     * Used instead of the node's weights only while ids is non-empty.
     */
    public float[] weights;
}
