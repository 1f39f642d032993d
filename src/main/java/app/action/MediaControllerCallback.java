/*
 * Watches one media controller for the session hub. It keeps a stale timer armed while playback is
 * not playing, refreshes the hub on changes, and reloads sessions when the session goes away.
 */
package app.action;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.SystemClock;

/**
 * 媒体控制器回调。
 * 作为MediaSessionHub的控制器回调，监听会话的播放状态和元数据变化。
 * 当播放状态变为播放中时停止超时定时器，
 * 变为非播放状态时启动超时定时器。
 * 会话销毁时释放歌词会话并重新加载活跃会话。
 */
public final class MediaControllerCallback extends MediaController.Callback {

    public final MediaSessionHub hub;

    public MediaControllerCallback(MediaSessionHub mediaSessionHub) {
        this.hub = mediaSessionHub;
    }

    @Override
    public final void onMetadataChanged(MediaMetadata metadata) {
        // Listeners are notified only when containsController reports false for
        // fallbackController.
        if (!this.hub.containsController(this.hub.fallbackController)) {
            this.hub.notifyListeners();
        }
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState state) {
        if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
            this.hub.staleSince = 0;
            this.hub.mainHandler.removeCallbacks(this.hub.timeoutTask);
        } else if (this.hub.staleSince == 0) {
            this.hub.staleSince = SystemClock.elapsedRealtime();
            this.hub.mainHandler.removeCallbacks(this.hub.timeoutTask);
            this.hub.mainHandler.postDelayed(this.hub.timeoutTask, 1801000L);
        }
        if (!this.hub.containsController(this.hub.fallbackController)) {
            this.hub.refreshActiveSession();
            this.hub.notifyListeners();
        }
    }

    @Override
    public final void onSessionDestroyed() {
        // The lyric session is released before sessions are reloaded.
        this.hub.releaseLyricSession();
        this.hub.loadActiveSessions();
    }
}
