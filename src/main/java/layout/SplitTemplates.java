package layout;

/** The split-tree templates of LayoutPresets, under the name that the preset suppliers use. */
public abstract class SplitTemplates extends LayoutPresets {
}
