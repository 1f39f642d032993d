/*
 * Starts playback inside a folder that has been opened. It plays the first playable child by media
 * id, and if no child is playable, including when the list is empty, it plays the folder's own
 * media id instead.
 */
package app.voice;

import android.media.browse.MediaBrowser;
import android.media.session.MediaController;

import java.util.List;

/** 播放子目录里第一个可播放的条目，没有就直接播放该子目录。 */
public final class PlayFirstCallback extends MediaBrowser.SubscriptionCallback {
    public final MusicSearchLauncher player; public final MediaController mc;
    public final MediaBrowser.MediaItem subItem;
    public PlayFirstCallback(MusicSearchLauncher p, MediaController mc, MediaBrowser.MediaItem subItem) {
        this.player = p; this.mc = mc; this.subItem = subItem;
    }
    @Override public final void onChildrenLoaded(String pid, List<MediaBrowser.MediaItem> children) {
        player.browser.unsubscribe(pid);
        for (MediaBrowser.MediaItem x : children) {
            // The loop stops at the first playable child, so later children are never tried.
            if (x.isPlayable()) { mc.getTransportControls().playFromMediaId(x.getMediaId(), null); return; }
        }
        mc.getTransportControls().playFromMediaId(subItem.getMediaId(), null);
    }
}
