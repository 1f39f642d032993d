/*
 * Performs one of three actions on a keymap page, chosen by kind: reopening the keymap page,
 * opening key capture for the page's pending edit, or refreshing the activity.
 */
package app.settings;

import app.desktop.KeyBinding;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final KeymapTaskPage page;

    public DeferredAction(KeymapTaskPage keymapTaskPage, int i) {
        this.kind = i;
        this.page = keymapTaskPage;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.page.openPage("keymap");
                return;
            case 1:
                KeymapTaskPage keymapTaskPage = this.page;
                // The pending edit is cast to a key binding, so when this kind runs it must hold a
                // KeyBinding or null, or the cast throws.
                keymapTaskPage.captureKeyDialog((KeyBinding) keymapTaskPage.pendingEdit);
                return;
            default:
                this.page.refreshActivity();
                return;
        }
    }
}
