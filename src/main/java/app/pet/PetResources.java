package app.pet;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Pet covers (idle frames decoded at thumbnail size) kept for the pet lists, key id@maxEdge. */
public abstract class PetResources {
    /**
     * Bitmaps stay here until removed, so every cover adds to totalBitmapBytes.
     */
    public static final Map<String, Bitmap> accessoryCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Sums the allocated bytes of every cached bitmap. This can exceed the pixel bytes of a reused
     * bitmap. An empty cache gives 0.
     */
    public static long totalBitmapBytes() {
        long total = 0;
        // A synchronized map's views must be iterated under its own lock, or a concurrent put can
        // break the loop.
        synchronized (accessoryCache) {
            for (Bitmap b : accessoryCache.values()) total += b.getAllocationByteCount();
        }
        return total;
    }
}
