package launcher.ui;

/** Called whenever the sheet is shown or hidden. */
public interface VisibilityListener {
    /**
     * Gets true just before the sheet becomes visible and false after it hides; repeated show or
     * hide calls do not fire it again.
     */
    void onVisibilityChanged(boolean opened);
}
