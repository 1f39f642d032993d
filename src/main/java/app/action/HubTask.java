package app.action;

/** Kind 0: the kept lyric session has been stale for too long, so it is let go. */
public final class HubTask implements Runnable {
    public final MediaSessionHub hub;
    public final int kind;

    public HubTask(MediaSessionHub hub, int kind) {
        this.hub = hub;
        this.kind = kind;
    }

    @Override
    public void run() {
        hub.releaseLyricSession();
        hub.refreshActiveSession();
        hub.notifyListeners();
    }
}
