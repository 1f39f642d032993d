/*
 * Immutable record of one split preset's display data, with every field set once in the
 * constructor.
 */
package layout;

import app.launcher.LayoutPresets;

/** 一个分窗预设的展示信息。 */
public final class SegmentInfo {
    public final String name;
    public final String label;
    public final String description;
    public final int count;
    public final boolean enabled;
    public final LayoutPresets range;
    /** The widget-bar slot that the settings code gives a default stack. */
    public final int slotIndex;

    public SegmentInfo(String name, String label, String description, int count, boolean enabled, LayoutPresets range) {
        this.name = name;
        this.label = label;
        this.description = description;
        this.count = count;
        this.enabled = enabled;
        this.range = range;
        // slotIndex always equals count, so a preset with count 3 reports slot 3.
        this.slotIndex = count;
    }
}
