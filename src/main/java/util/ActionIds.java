package util;

public abstract class ActionIds {
    /** The action id that means "do nothing" (ActionCatalog's noneAction). */
    public static final String NONE = "none";
}
