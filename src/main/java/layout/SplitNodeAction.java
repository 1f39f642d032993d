package layout;

/**
 * A long press on a split handle: when it fires (TaskRunner kind 5) the node gets its collapsed
 * children and base weights back, and applied keeps the press from also ending as a drag.
 */
public final class SplitNodeAction {
    public final SplitLayout layout;
    public final SplitNode node;
    /**
     * Set when the long press fires; the handle then ignores moves and releases without resizing.
     */
    public boolean applied;

    public SplitNodeAction(SplitLayout layout, SplitNode node) {
        this.layout = layout;
        this.node = node;
    }
}
