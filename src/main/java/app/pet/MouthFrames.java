/*
 * Holds one set of umb frames, with missing frames falling back to idle, or to mouth1 for mouth2.
 * It converts a mask box on a 160×160 grid into image-fraction positions through the anchor. The
 * static helpers use that same grid: sampleMask builds the mask from a bitmap, bounds finds its
 * box, and centerX averages the opaque columns in a band of rows. Instances sit in a 12 MB
 * BitmapCache.
 */
package app.pet;

import android.graphics.Bitmap;

/** 伞层一组帧（umb/umb_blink/umb_m1/umb_mo），按锚点与 160×160 掩码边界换算图内位置。 */
public final class MouthFrames {
    public static final String[] frameNames = {"umb", "umb_blink", "umb_m1", "umb_mo"};
    /**
     * frameCache is the same object as cache; PetSprites.evict clears its "<id>@" entries.
     */
    public static final BitmapCache cache = new BitmapCache(12 * 1024 * 1024, 1);
    public static final BitmapCache frameCache = cache;
    public int frameIndex;
    public final Bitmap idle, blink, mouth1, mouth2;
    public final float[] anchor;
    public final float mouthTop, mouthLeft, mouthRight;
    // The umb mask box the frames were built from, and the sprite size bucket they were cut for.
    public final int[] bounds;
    public int size;

    public MouthFrames(Bitmap idle, Bitmap blink, Bitmap m1, Bitmap m2, float[] anchor, int[] box) {
        this.idle = idle;
        this.blink = blink != null ? blink : idle;
        this.mouth1 = m1 != null ? m1 : idle;
        this.mouth2 = m2 != null ? m2 : this.mouth1;
        this.anchor = anchor;
        this.bounds = box;
        // anchor[0] and anchor[1] are an origin and anchor[2] is a span, all as image fractions.
        // Example: anchor {0.2, 0.1, 0.5} with box left 40 gives k = 0.003125 and mouthLeft = 0.2
        // + 0.125 = 0.325.
        float k = anchor[2] / 160;  // 掩码一格对应的图内比例
        mouthTop = anchor[1] + k * box[1];
        mouthLeft = anchor[0] + k * box[0];
        mouthRight = anchor[0] + k * box[2];
    }

    /** 把位图取样成 160×160 的不透明掩码（alpha > 128 记 1）。 */
    public static int[] sampleMask(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int[] mask = new int[160 * 160];
        for (int y = 0; y < 160; y++) {
            // Each grid row samples the source row under its center; with h = 320, y = 0 maps to
            // row 1. min keeps the index inside the bitmap.
            int sy = Math.min(h - 1, (int) ((y + 0.5f) * h / 160f));
            for (int x = 0; x < 160; x++)
                mask[y * 160 + x] = (px[sy * w + Math.min(w - 1, (int) ((x + 0.5f) * w / 160f))] >>> 24) > 128 ? 1 : 0;
        }
        return mask;
    }

    /** 掩码的包围盒 [l, t, r, b)（右下不含）；全空返 null。 */
    public static int[] bounds(int[] mask) {
        int l = 160, t = 160, r = -1, b = -1;
        for (int y = 0; y < 160; y++) for (int x = 0; x < 160; x++)
            if (mask[y * 160 + x] != 0) { if (x < l) l = x; if (y < t) t = y; if (x > r) r = x; if (y > b) b = y; }
        // r stays -1 when no cell is set. The +1 makes right and bottom exclusive, so a single
        // cell at (5, 7) gives [5, 7, 6, 8].
        return r < 0 ? null : new int[]{l, t, r + 1, b + 1};
    }

    /** [top, bottom) 行内不透明格的平均 x（格中心）；没有则取中线。 */
    public static float centerX(int[] mask, float top, float bottom) {
        long count = 0L, sum = 0L;
        // The band is clipped to [0, 160): top is truncated and bottom is rounded up.
        for (int y = Math.max(0, (int) top); y < Math.min(160, (int) Math.ceil(bottom)); y++)
            for (int x = 0; x < 160; x++)
                if (mask[y * 160 + x] != 0) { sum += x; count++; }
        // The +0.5 turns a cell index into the cell's center; an empty band gives 80.
        return count == 0L ? 160 / 2.0f : (float) sum / count + 0.5f;
    }
}
