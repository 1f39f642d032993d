/*
 * Reacts to a MediaBrowser connection for a MusicSearchLauncher. On connect it builds a
 * MediaController from the session token: "song" requests go straight to searchAndPlay, and others
 * subscribe to the root with a BrowseChildrenCallback. On failure it moves to the next source, but
 * only while the current source is "browser".
 */
package app.voice;

import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.util.Log;

import java.util.List;

/** 媒体浏览服务的连接回调：连上后点歌直接搜索播放，否则从根目录浏览；连不上就换下一个源。 */

public final class BrowserConnectionCallback extends MediaBrowser.ConnectionCallback {
    public final MusicSearchLauncher player;
    public BrowserConnectionCallback(MusicSearchLauncher p) {
        this.player = p;
    }

    @Override
    public final void onConnected() {
        // A connection that arrives after the launcher has finished, or after it has dropped its
        // browser, is ignored.
        if (player.finished || player.browser == null) return;
        try {
            MediaController mc = new MediaController(player.context, player.browser.getSessionToken());
            if ("song".equals(player.request.type)) {
                //点的是歌 → 直接搜索播放
                player.searchAndPlay(mc.getTransportControls());
            } else {
                //否则从根目录开始浏览
                String root = player.browser.getRoot();
                player.browser.subscribe(root, new BrowseChildrenCallback(player, mc));
            }
        } catch (Throwable t) {
            Log.w("LarkSong", "点歌：" + player.packageName + " 媒体服务连上了但用不了", t);
        }
    }

    @Override
    public final void onConnectionFailed() {
        String pn = player.packageName;
        //当前源是 browser 时换下一个源
        if (!player.finished) {
            int index = player.sourceIndex;
            List sources = player.sources;
            // The size check keeps get() in range once sourceIndex has already run past the last
            // source.
            if (index < sources.size() && "browser".equals(sources.get(player.sourceIndex))) {
                player.tryNextSource();
            }
        }
    }
}
