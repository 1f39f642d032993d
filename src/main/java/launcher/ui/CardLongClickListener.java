/*
 * On a long click, removes the frame's slot through the activity's controller, reading the slot at
 * that moment. It returns true so the long click is consumed. Both branches do the same thing, so
 * kind makes no difference.
 */
package launcher.ui;

import android.view.View;

import app.launcher.HomeActions;

public final class CardLongClickListener implements View.OnLongClickListener {
    public final WindowFrame home;
    public final int kind;

    public CardLongClickListener(WindowFrame home, int kind) {
        this.kind = kind;
        this.home = home;
    }

    @Override
    public final boolean onLongClick(View v) {
        if (kind == 0) {
            WindowFrame f = home;
            int slot = f.slot;
            f.callbacks.activity.controller.removeAt(slot);
            return true;
        }
        WindowFrame f2 = home;
        HomeActions p = f2.callbacks;
        int slot2 = f2.slot;
        p.activity.controller.removeAt(slot2);
        return true;
    }
}
