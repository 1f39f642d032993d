/*
 * Handles the root listing of a media browse service. It asks the launcher for a matching child
 * and passes any hit to playOrBrowse; otherwise it collects the browsable children and hands them
 * to browseChildAt starting at index 0.
 */
package app.voice;

import android.media.browse.MediaBrowser;
import android.media.session.MediaController;

import java.util.ArrayList;
import java.util.List;

/** 根目录加载完：有匹配项就播，否则逐个进入可浏览的子目录找。 */

public final class BrowseChildrenCallback extends MediaBrowser.SubscriptionCallback {
    public final MusicSearchLauncher player; public final MediaController mc;
    public BrowseChildrenCallback(MusicSearchLauncher p, MediaController mc) { this.player = p; this.mc = mc; }
    @Override public final void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
        // Unsubscribing first means a later reload of the root does not run this search again.
        player.browser.unsubscribe(parentId);
        MediaBrowser.MediaItem hit = MusicSearchLauncher.findMatchingItem(player, children);
        if (hit == null) {
            //没匹配上 → 从第一个可浏览的子目录开始找
            ArrayList<MediaBrowser.MediaItem> browsable = new ArrayList<>();
            // List order is kept, so the first browsable child is tried first. An empty list is
            // still passed on with index 0.
            for (MediaBrowser.MediaItem x : children) if (x.isBrowsable()) browsable.add(x);
            MusicSearchLauncher.browseChildAt(player, mc, browsable, 0); return;
        }
        MusicSearchLauncher.playOrBrowse(player, mc, hit);
    }
}
