package launcher.ui;

import android.view.View;

/** Kind 0 is the scrim around the bubble, kind 1 the title; both close the panel. */
public final class ActionClickListener2 implements View.OnClickListener {
    public final ControlPanel panel;
    public final int kind;

    public ActionClickListener2(ControlPanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // Both kinds close the panel the same way; kind does not change the click.
        panel.hide();
    }
}
