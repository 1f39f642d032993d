/*
 * Runnable posted for a PetSettingsPanel. Kind 0 refreshes the balance. Other kinds act only while
 * the generation panel is attached: they rebuild the whole page if the pet count differs from
 * itemCount, and otherwise refresh just the sync panel.
 */
package app.settings;

public final class DeferredAction2 implements Runnable {
    public final int kind;
    public final PetSettingsPanel target;

    public DeferredAction2(PetSettingsPanel panel, int mode) {
        this.kind = mode;
        this.target = panel;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 0:
            target.refreshBalance();
            break;
        default:
            PetSettingsPanel self = this.target;
            if (!self.isGenPanelAttached()) return;
            
            if (self.countAllPets() != self.itemCount) {
                self.refreshActivity();
            } else {
                self.refreshSyncPanel();
            }
        }
    }
}
