/*
 * Runnable that refreshes a LyricsSettingsPage. Kind 0 only refreshes; any other kind first shows
 * a message that the lyric cache has been cleared.
 */
package app.settings;

public final class ClearCacheRunnable implements Runnable {
    public final int kind;
    public final LyricsSettingsPage owner;
    public ClearCacheRunnable(LyricsSettingsPage owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override public final void run() {
        switch (kind) {
            case 0: owner.refreshActivity();
                return;
            default:
                owner.showMessage("已清空歌词缓存（「这首不显示」的记录保留）");
                owner.refreshActivity();
                return;
        }
    }
}
