/*
 * Loads a pet's body frames at a size bucket, with blink, m1, m2 and mo falling back to idle or
 * m1. It reads optional ground, exhaust and shield values from pet.json. On construction it scans
 * the idle bitmap's alpha to find the head band and the top content row as image fractions. Loaded
 * sets live in a 28 MB cache keyed "<id>@<bucket>", and evict clears one pet from this cache, the
 * MouthFrames cache and the accessory cache after its files change.
 */
package app.pet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 宠物精灵一组帧：idle/blink/m1/m2 是身体帧，mo 是张嘴帧；
    另从 idle 图量出头顶位置与内容顶行。*/
public final class PetSprites {
    // 强引用 LRU 内存池（28MB），key = 宠物id@尺寸桶
    public static final BitmapCache cache = new BitmapCache(28 * 1024 * 1024, 0);
    /**
     * The same object as cache.
     */
    public static final BitmapCache spriteCache = cache;

    public final Bitmap idle, blink, mouth1, mouth2, mouthOpen;
    /**
     * A fraction of image height read from pet.json, clamped to [0.5, 1] and 0.94 by default.
     */
    public final float ground;
    // idle 图头顶带：[水平中心, 顶行 y, 宽]，皆占图比例
    public final float[] headBox;
    // 内容顶行（首行 ≥ max(2, w/200) 个不透明像素）的 y 比例
    public final float contentTop;
    public float[] exhaust;  // 排气管中点 [fx,fy]（图内比例）；没标 = null
    public float[] shield;   // 盾口 [cx,cy,rx,ry]（图内比例）；没标 = null
    public String petId;     // 由 load 回填
    public boolean cloud;    // 由 load 回填：CarStore 判定

    public PetSprites(Bitmap idle, Bitmap blink, Bitmap mouth1, Bitmap mouth2, Bitmap mouthOpen, float ground) {
        this.idle = idle;
        this.blink = blink != null ? blink : idle;
        this.mouth1 = mouth1 != null ? mouth1 : this.idle;
        this.mouth2 = mouth2 != null ? mouth2 : this.mouth1;
        this.mouthOpen = mouthOpen != null ? mouthOpen : this.mouth1;
        this.ground = ground;
        // Counts the opaque pixels (alpha > 128) in each row and keeps the largest count.
        int w = idle.getWidth(), h = idle.getHeight();
        int[] px = new int[w * h];
        idle.getPixels(px, 0, w, 0, 0, w, h);
        int[] row = new int[h];
        int rowMax = 0;
        for (int y = 0; y < h; y++) {
            int c = 0;
            for (int x = 0; x < w; x++) if ((px[y * w + x] >>> 24) > 128) c++;
            row[y] = c;
            rowMax = Math.max(rowMax, c);
        }
        int top = 0;
        if (rowMax != 0) {
            // 头顶行：第一条像素数达到 rowMax 30% 的行；只取其下 8% 图高的带算水平中心与头宽。
            while (top < h - 1 && row[top] < rowMax * 0.3f) top++;
            // The band covers 8% of the height; with h = 200, top..top+16 inclusive.
            int headBot = Math.min(h - 1, top + h * 8 / 100);
            int hl = w, hr = -1;
            for (int y = top; y <= headBot; y++) for (int x = 0; x < w; x++)
                if ((px[y * w + x] >>> 24) > 128) { if (x < hl) hl = x; if (x > hr) hr = x; }
            // Example: hl = 40, hr = 59 and w = 100 give center 0.5 and width 0.2.
            headBox = new float[]{(hl + hr + 1) / 2f / w, top / (float) h, (hr - hl + 1) / (float) w};
        } else {
            headBox = new float[]{0.5f, 0.1f, 0.5f}; // 全透明占位图防 NaN
        }
        // The threshold is 2 up to w = 599 and 5 at w = 1000. The inner loop stops as soon as the
        // threshold is reached.
        int thr = Math.max(2, w / 200), tr = 0;
        while (tr < h) {
            int c2 = 0;
            for (int x = 0; x < w && c2 < thr; x++) if ((px[tr * w + x] >>> 24) > 128) c2++;
            if (c2 >= thr) break;
            tr++;
        }
        // 0.1 is used when no row reaches the threshold.
        contentTop = tr < h ? tr / (float) h : 0.1f;
    }

    /** 像素尺寸 → 解码尺寸桶（160/256/384/512/768）。 */
    public static int sizeBucket(int px) {
        if (px <= 160) return 160;
        if (px <= 256) return 256;
        if (px <= 384) return 384;
        if (px <= 512) return 512;
        return 768;
    }

    /** 解码一张帧（优先 webp，回退 png），按 maxEdge 以 2 的幂采样解码；
        长边仍超过目标 1.25 倍时再缩到 maxEdge。失败返 null。 */
    public static Bitmap decodeFrame(File dir, String name, int maxEdge) {
        File f = new File(dir, name + ".webp");
        if (!f.isFile()) f = new File(dir, name + ".png");
        if (!f.isFile()) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            int src = Math.max(o.outWidth, o.outHeight);
            if (src <= 0) return null;
            int s = 1;
            while (src / (s * 2) >= maxEdge) s *= 2;  // 只在 2 的幂上采样
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = s;
            Bitmap b = BitmapFactory.decodeFile(f.getPath(), o2);
            if (b == null) return null;
            int big = Math.max(b.getWidth(), b.getHeight());
            // Example: a 1000 px source and maxEdge 384 give s = 2, so the decode is 500 px. That
            // is over 480, so it is scaled by 0.768 down to 384.
            if (big > maxEdge * 1.25f) {
                float k = maxEdge / (float) big;
                int nw = Math.round(b.getWidth() * k), nh = Math.round(b.getHeight() * k);
                Bitmap scaled = Bitmap.createScaledBitmap(b, nw, nh, true);
                // createScaledBitmap can return its input unchanged; the source is recycled only
                // when a new bitmap was made.
                if (scaled != b) b.recycle();
                b = scaled;
            }
            return b;
        } catch (Throwable ignored) { return null; }
    }

    /** 清掉这只宠物在两个内存池里的全部尺寸条目（资源被覆盖后调用）。 */
    public static void evict(String id) {
        // The loops iterate over snapshots while removing from the live caches. The "@" in the
        // prefix keeps an id like "cat" from matching "cat2@...".
        for (String k : (Set<String>) cache.snapshot().keySet()) if (k.startsWith(id + "@")) cache.remove(k);
        for (String k : (Set<String>) MouthFrames.cache.snapshot().keySet()) if (k.startsWith(id + "@")) MouthFrames.cache.remove(k);
        // The accessory map is locked while its matching keys are removed.
        synchronized (PetResources.accessoryCache) { PetResources.accessoryCache.keySet().removeIf(k -> k.startsWith(id + "@")); }
    }

    /** 按尺寸桶取宠物精灵：先查内存池，miss 才解码；没有 idle 帧返 null。 */
    public static PetSprites load(File dir, String petId, int sizePx) {
        // Sizes share an entry per bucket; for example, 200 and 250 both use "<id>@256".
        int bucket = sizeBucket(sizePx);
        String key = petId + "@" + bucket;
        PetSprites cached = (PetSprites) cache.get(key);
        if (cached != null) return cached;
        Bitmap idle = decodeFrame(dir, "idle", bucket);
        // A missing idle frame is not cached, so each call checks the files again.
        if (idle == null) return null;
        float ground = 0.94f;
        float[] exhaust = null, shield = null;
        try {   // pet.json 可选：ground / exhaust / shield；损坏不影响加载
            File cfg = new File(dir, "pet.json");
            if (cfg.isFile()) {
                JSONObject j = new JSONObject(new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8));
                ground = (float) Math.max(0.5, Math.min(1.0, j.optDouble("ground", 0.94)));
                exhaust = parseUnitFloats(j.optJSONArray("exhaust"), 2);
                shield = parseUnitFloats(j.optJSONArray("shield"), 4);
            }
        } catch (Throwable ignored) {   // 损坏/读不了都不影响加载
        }
        // The other frames are decoded at the same bucket; any that are missing come back null and
        // the constructor falls back.
        PetSprites s = new PetSprites(idle, decodeFrame(dir, "blink", bucket), decodeFrame(dir, "m1", bucket),
                decodeFrame(dir, "m2", bucket), decodeFrame(dir, "mo", bucket), ground);
        s.exhaust = exhaust; s.shield = shield;
        s.petId = petId; s.cloud = CarStore.isParsableCarKey(petId);
        cache.put(key, s);
        return s;
    }

    /** 长度恰为 n 且每项都在 [0,1] 的数组 → float[]；否则 null。 */
    public static float[] parseUnitFloats(JSONArray arr, int n) {
        if (arr == null || arr.length() != n) return null;
        double[] v = new double[n];
        // Items that are not numbers read as -1, which the range check rejects.
        for (int i = 0; i < n; i++) v[i] = arr.optDouble(i, -1.0);
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            // The negated comparisons also reject NaN.
            if (!(v[i] >= 0.0) || !(v[i] <= 1.0)) return null;
            out[i] = (float) v[i];
        }
        return out;
    }
}
