/*
 * Runs on behalf of a LyricController. Type 0 just refreshes its state. Any other type checks
 * whether a title captured earlier from Bluetooth really marks a new song, and if it does, bumps a
 * counter and schedules a refresh.
 */
package app.action;

public final class LyricSyncRunnable implements Runnable
{
    public final int type;
    public final LyricController player;

    public LyricSyncRunnable(LyricController c, int t)
    {
        this.type = t;
        this.player = c;
    }

    @Override
    public final void run()
    {
        switch (type)
        {
            default:
                String candidate;
                LyricController controller = this.player;
                // The candidate is read and cleared at once, so each captured title is checked
                // only once.
                candidate = controller.btTitleCandidate;
                controller.btTitleCandidate = null;
                MediaSessionHub hub = controller.mediaState;
                String current = hub.getCurrentTitle();
                // Nothing is done while a refresh is already pending.
                if (controller.refreshPending) break;
                // The player's title must still equal the captured candidate, meaning it has not
                // changed since capture.
                if (current == null || !current.equals(candidate)) break;
                // A known song title that differs from the current one is required, since an equal
                // title means no song change.
                if (controller.songTitle == null || current.equals(controller.songTitle)) break;
                // The title cached for the player package must agree with the current title after
                // trimming, which confirms that title on a second path.
                String cached = controller.playerPackage != null ? (String) hub.titleCache.get(controller.playerPackage) : null;
                if (cached == null || !cached.trim().equals(current.trim())) break;
                // If the normalized title matches the shown line, or any line of the loaded
                // lyrics, the title is taken to be a lyric line and not a new song. An empty
                // normalized title skips these checks.
                String norm = LyricController.normalizeTitle(current);
                if (!norm.isEmpty())
                {
                    if (controller.lineText != null && !"车载蓝牙歌词".equals(controller.lineSource)
                            && LyricController.normalizeTitle(controller.lineText).equals(norm))
                        break;
                    if (controller.hasLyrics())
                    {
                        String[] titles = controller.currentLyric.texts;
                        for (String lyricTitle : titles)
                        {
                            if (LyricController.normalizeTitle(lyricTitle).equals(norm)) return;
                        }
                    }
                }
                // counter is raised before scheduling, so the refresh sees the new value.
                controller.counter++;
                controller.scheduleRefresh();
                break;
            case 0:
                this.player.refreshState();
                break;
        }
    }
}
