package launcher.ui;

import android.content.Context;
import android.widget.FrameLayout;

/** Popup of item cells whose taps and long presses go to listener; see ControlPanel. */
public abstract class ItemPopup extends FrameLayout {
    /**
     * Cleared by hide(), so a callback can't reach a listener from an earlier show.
     */
    public StatusListener listener;

    public ItemPopup(Context context) {
        super(context);
    }
}
