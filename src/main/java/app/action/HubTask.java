package app.action;

import app.widget.WidgetUtils;

/**
 * Kind 0: the kept lyric session has been stale for too long, so it is let go. Kind 1: the layout
 * changed, so the bound music app is read again and the sessions re-ranked when it moved.
 */
public final class HubTask implements Runnable {
    public final MediaSessionHub hub;
    public final int kind;

    public HubTask(MediaSessionHub hub, int kind) {
        this.hub = hub;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            String bound = WidgetUtils.currentWidgetKey();
            if (java.util.Objects.equals(bound, hub.ownPackage)) return;
            hub.ownPackage = bound;
        } else {
            hub.releaseLyricSession();
        }
        hub.refreshActiveSession();
        hub.notifyListeners();
    }
}
