package app.pet;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Strong LRU pool measured in bytes. kind 0 holds PetSprites, 1 MouthFrames, 2 plain Bitmaps;
 * a frame shared by several fields of one entry counts once.
 */
public final class BitmapCache extends LruCache {
    public final int kind;

    public BitmapCache(int maxBytes, int kind) {
        // maxBytes is the LruCache limit, since sizeOf returns a size in bytes.
        super(maxBytes);
        this.kind = kind;
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        switch (kind) {
            case 0: {
                PetSprites s = (PetSprites) value;
                return bytes(s.idle, s.blink, s.mouth1, s.mouth2, s.mouthOpen);
            }
            case 1: {
                MouthFrames f = (MouthFrames) value;
                return bytes(f.idle, f.blink, f.mouth1, f.mouth2);
            }
            default:
                return bytes((Bitmap) value);
        }
    }

    /**
     * Sums the allocation sizes of the distinct non-null frames: frames A, A, B count A once.
     */
    public static int bytes(Bitmap... frames) {
        int total = 0;
        for (int i = 0; i < frames.length; i++) {
            Bitmap b = frames[i];
            // A null frame counts nothing. The inner loop compares identity with earlier frames
            // only, at most 10 checks for 5 frames.
            boolean seen = b == null;
            for (int j = 0; j < i && !seen; j++) seen = frames[j] == b;
            if (!seen) total += b.getAllocationByteCount();
        }
        // LruCache needs a positive size for every entry.
        return Math.max(1, total);
    }
}
