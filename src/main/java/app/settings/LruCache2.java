package app.settings;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small least-recently-used map that keeps at most its initial capacity of entries: mode 0
 * holds rendered wallpaper thumbnails, mode 1 the files of the cloud voice cache, whose file is
 * deleted when its entry drops out.
 */
public final class LruCache2 extends LinkedHashMap {
    public final int maxEntries;
    public final int mode;

    public LruCache2(int maxEntries, float loadFactor, boolean accessOrder, int mode) {
        super(maxEntries, loadFactor, accessOrder);
        this.maxEntries = maxEntries;
        this.mode = mode;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // This runs after each insert, so the map briefly holds maxEntries + 1 entries before the
        // eldest is dropped.
        if (size() <= maxEntries) return false;
        // Only in mode 1 is the evicted File deleted from disk. Mode 0 just drops the entry.
        if (mode == 1 && eldest.getValue() instanceof File) ((File) eldest.getValue()).delete();
        return true;
    }
}
