package launcher.ui;

/**
 * What the app picker panel (AppPickerPanel.pageCallback) reports to the page that opened it.
 * onPick is the pick itself; the other members are optional parts of a page.
 */
public interface PanelListener {
    /** An item was picked: an app's package or the value the page offers. */
    void onPick(String value);

    /** A long press on an app: its menu. */
    default void onAppMenu(String pkg) {
    }

    /** The app itself (not a widget of it) was chosen. */
    default void onAppSelected(String pkg) {
    }

    /**
     * Every optional member defaults to off (false, null or nothing done). A page that implements
     * only onPick offers no folders, bar, default, removal or flag.
     */
    default boolean supportsFolders() {
        return false;
    }

    default void onFolderSelected(String folder) {
    }

    default boolean supportsBar() {
        return false;
    }

    default void onBarSelected() {
    }

    /** Cells {columns, rows} of the slot the pick goes to, or null. */
    default int[] getCellSize() {
        return null;
    }

    default boolean hasDefault() {
        return false;
    }

    default void applyDefault() {
    }

    /** Why pkg can't be picked here, or null. */
    default String rejectReason(String pkg) {
        return null;
    }

    default boolean canRemove() {
        return false;
    }

    default boolean isFlagged() {
        return false;
    }

    default void onRemove() {
    }
}
