/*
 * Immutable menu entry with an icon resource, label and click action, which BottomSheet.addActions
 * turns into a row, or into a divider when label is null.
 */
package launcher.ui;

public final class ActionItem {
    public final int iconRes;
    public final String label;
    public final Runnable action;
    public final boolean dismiss;

    public ActionItem(int iconRes, Runnable action, String label, boolean dismiss) {
        this.iconRes = iconRes;
        this.label = label;
        this.action = action;
        this.dismiss = dismiss;
    }

    /**
     * Shorthand that sets dismiss to true, which BottomSheet draws in the danger colour.
     */
    public static ActionItem of(int iconRes, String label, Runnable action) {
        return new ActionItem(iconRes, action, label, true);
    }
}
