package app.drag;

import app.widget.WidgetHost;

public abstract class DragState {
    /** While a lane is dragged or previewed, widget contents keep their layout; ending it relays them out. */
    public static void setActive(boolean active) {
        // The flag goes straight to WidgetHost; nothing is tracked or counted here.
        WidgetHost.setLayoutPaused(active);
    }
}
