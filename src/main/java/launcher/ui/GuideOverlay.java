package launcher.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A layer over the desktop that points at one control; a tap on the control dismisses it first. */
public final class GuideOverlay extends FrameLayout {
    public GuideOverlay(Context context) {
        super(context);
    }

    public final void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        // Does nothing if the overlay is already detached, so it can be called twice.
        if (parent != null) parent.removeView(this);
    }
}
