package app.action;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.SystemClock;

/**
 * 挂在留着的那个会话上：它不放了或没了就开始计时，过期由 timeoutTask 放掉；又放起来就停表。
 */
public final class PlaybackCallback extends MediaController.Callback {
    public final MediaSessionHub hub;

    public PlaybackCallback(MediaSessionHub hub) {
        this.hub = hub;
    }

    public void markStale(boolean stale) {
        if (!stale) {
            hub.staleSince = 0;
            hub.mainHandler.removeCallbacks(hub.timeoutTask);
        } else if (hub.staleSince == 0) {
            hub.staleSince = SystemClock.elapsedRealtime();
            hub.mainHandler.postDelayed(hub.timeoutTask, MediaSessionHub.STALE_LYRIC_MS);
        }
        hub.refreshActiveSession();
        hub.notifyListeners();
    }

    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
        MediaController kept = hub.fallbackController;
        if (kept != null) markStale(!hub.isPlaying(kept));
    }

    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
        hub.refreshActiveSession();
        hub.notifyListeners();
    }

    @Override
    public void onSessionDestroyed() {
        markStale(true);
    }
}
