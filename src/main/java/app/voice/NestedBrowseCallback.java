/*
 * Handles one browsable child's listing during the walk that BrowseChildrenCallback starts. A
 * matching item goes to playOrBrowse. Otherwise the same items list is passed back to
 * browseChildAt with depth + 1, following on from the 0 that BrowseChildrenCallback starts with.
 */
package app.voice;

import android.media.browse.MediaBrowser;
import android.media.session.MediaController;

import java.util.ArrayList;
import java.util.List;

/** 子目录加载完：有匹配项就播，否则试下一个子目录。 */
public final class NestedBrowseCallback extends MediaBrowser.SubscriptionCallback {
    public final MusicSearchLauncher player; public final MediaController mc;
    public final ArrayList<MediaBrowser.MediaItem> items; public final int depth;
    public NestedBrowseCallback(MusicSearchLauncher p, MediaController mc, ArrayList<MediaBrowser.MediaItem> items, int depth) {
        this.player = p; this.mc = mc; this.items = items; this.depth = depth;
    }
    @Override public final void onChildrenLoaded(String pid, List<MediaBrowser.MediaItem> children) {
        // Dropping the subscription first keeps a reload of this folder from repeating the search.
        player.browser.unsubscribe(pid);
        MediaBrowser.MediaItem h = MusicSearchLauncher.findMatchingItem(player, children);
        if (h != null) { MusicSearchLauncher.playOrBrowse(player, mc, h); return; }
        MusicSearchLauncher.browseChildAt(player, mc, items, depth + 1);
    }
}
