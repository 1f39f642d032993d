/*
 * Dismiss handler whose mode picks the action: mode 0 clears a pet settings panel's dialog
 * reference, and any other mode turns off suppression on a float map manager. The target must have
 * the matching type, or the cast fails.
 */
package app.settings;

public final class DismissListener implements android.content.DialogInterface.OnDismissListener {
    public final Object target;
    public final int mode;
    public DismissListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override public final void onDismiss(android.content.DialogInterface dialog) {
        switch (mode) {
            case 0:
                PetSettingsPanel p = (PetSettingsPanel) target;
                // Cleared only while the panel still holds this same dialog, so a newer dialog
                // already stored there is kept.
                if (p.dialog == dialog) {
                    p.dialog = null;
                }
                break;
            default:
                ((app.engine.FloatMapManager) target).changeSuppress(false);
                break;
        }
    }
}
