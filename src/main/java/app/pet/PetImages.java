/*
 * Static helpers behind generated pet images. fetchPetState reads the current generation job and
 * quota into a ClockSlot. exportFrames downloads each ready layer through loadScaledPixels, which
 * keys out the colored screen with recolorPixels. It then matches every layer's colors to the
 * first layer inside faceRegion, crops all layers to one unionBounds square, and saves 768-pixel
 * PNGs through writeFrameImages. Pixel arrays are packed ARGB ints in row-major order, and
 * alphaBounds and faceRegion boxes use exclusive right and bottom edges. The class also renames
 * pets in pet.json and checks a short music window kept in static timestamps.
 */
package app.pet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.YecaiApp;

import app.net.ApiClient;
import app.net.ApiException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PetImages {
    public static final String[] FRAME_NAMES = {"idle", "blink", "m1", "m2"};
    public static long lastSeenMillis;
    public static long lastCheckMillis;
    public static long lastChangeMillis;
    public static boolean musicActive;
    // 音乐开始时的 elapsedRealtime, 之后 8 秒内算在放
    public static long musicStartMillis;

    /**
     * Picks the color-matching patch. The box of pixels with alpha above 229 (0.9 × 255,
     * truncated) is cut to its 30–70% span horizontally and its 62–82% span vertically. Example:
     * opaque box {100, 50, 300, 450} gives {160, 298, 240, 378}. The Math.max calls keep the patch
     * at least one pixel wide and tall, and null means no pixel is that opaque.
     */
    public static int[] faceRegion(int w, int h, int[] sampled) {
        int[] opaque = alphaBounds(sampled, w, h, 0.9F);
        if (opaque == null) return null;
        int left0 = opaque[0], top0 = opaque[1];
        int rw = opaque[2] - left0, rh = opaque[3] - top0;
        // 取不透明轮廓中下部的一块, 各层按这一块对色
        return new int[]{
                (int) (left0 + rw * 0.30F), (int) (top0 + rh * 0.62F),
                Math.max((int) (left0 + rw * 0.70F), (int) (left0 + rw * 0.30F) + 1),
                Math.max((int) (top0 + rh * 0.82F), (int) (top0 + rh * 0.62F) + 1)
        };
    }

    // 透明度高于 keep 的像素的外框 {左, 上, 右+1, 下+1}, 没有就返回 null
    public static int[] alphaBounds(int[] px, int w, int h, float keep) {
        // minX and minY start past the image and maxX and maxY at -1, so each passing pixel pulls
        // them in; cut is truncated, so keep 0.1 means alpha above 25.
        int minX = w, minY = h, maxX = -1, maxY = -1, cut = (int) (keep * 255);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((px[y * w + x] >>> 24 & 0xFF) > cut) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
        // maxX still at -1 means no pixel passed, which includes a zero width or height.
        if (maxX < 0) return null;
        return new int[]{minX, minY, maxX + 1, maxY + 1};
    }

    /**
     * Rounds a channel value and clamps it to 0–255 so it fits one byte of a packed ARGB int.
     */
    public static int toByte(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
    }

    public static float clamp01(float v) {
        return v < 0F ? 0F : v > 1F ? 1F : v;
    }

    // 优先用起的名字(去掉空白, 最多 8 个字), 留空了就按种类兜底
    public static String resolvePetName(String name, String species) {
        // The regex removes whitespace and control characters anywhere in the name, not only at
        // the ends, so " Mi mi " becomes "Mimi".
        String clean = name == null ? "" : name.replaceAll("[\\s\\p{Cntrl}]+", "").trim();
        // The limit counts code points and cuts with offsetByCodePoints, so a character outside
        // the BMP is never split in half.
        if (clean.codePointCount(0, clean.length()) > 8) clean = clean.substring(0, clean.offsetByCodePoints(0, 8));
        if (!clean.isEmpty()) return clean;
        // A missing, empty or 其他 species falls back to 我的宠物; any other species is appended, so 猫
        // gives 我的猫.
        if ("人物".equals(species)) return "我的形象";
        return species == null || species.isEmpty() || "其他".equals(species) ? "我的宠物" : "我的" + species;
    }

    // 所有层合起来的方形裁剪框: {左, 上, 边长, 底边在边长里的千分比}
    public static int[] unionBounds(int[][] layers, int w, int h) {
        // Each layer adds its alpha-above-25 box, and layers with no such pixel are skipped, so
        // null comes back only when every layer is empty.
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int[] p : layers) {
            int[] b = alphaBounds(p, w, h, 0.1F);
            if (b == null) continue;
            if (b[0] < minX) minX = b[0];
            if (b[1] < minY) minY = b[1];
            if (b[2] - 1 > maxX) maxX = b[2] - 1;
            if (b[3] - 1 > maxY) maxY = b[3] - 1;
        }
        if (maxX < 0) return null;
        // The side is 8% larger than the longer union side and the square is centered
        // horizontally; it runs from top to top + size, ending 3% of the side below the content's
        // bottom. Example: union x 100–299, y 50–299 gives size 270, cx 200, bottom 300, top 300 −
        // 270 + 8 = 38, result {65, 38, 270, 970}. Left or top can go negative.
        int size = (int) Math.ceil(Math.max(maxY - minY + 1, maxX - minX + 1) * 1.08F);
        int cx = (minX + maxX + 1) / 2, bottom = maxY + 1, top = bottom - size + Math.round(size * 0.03F);
        return new int[]{cx - size / 2, top, size, Math.round((bottom - top) * 1000F / size)};
    }

    public static ClockSlot fetchPetState(String apiKey) {
        // One GET for the current job. A missing job object leaves slot.pet null, while the plan
        // is always filled, with built-in prices and SKUs that quota fields override only when
        // present.
        JSONObject result = ApiClient.getJson("/pet/gen/current", apiKey);
        ClockSlot slot = new ClockSlot();
        JSONObject curr = result.optJSONObject("job");
        if (curr == null) {
            slot.pet = null;
        } else {
            PetState state = new PetState();
            // The job id is kept in level; downloadImage and notifyGenDone build their URLs from
            // it.
            state.level = curr.optInt("id");
            state.status = curr.optString("status");
            state.message = curr.optString("reason");
            state.petType = curr.optString("species");
            curr.optString("via");
            state.exp = curr.optInt("cands");
            state.selectedIndex = curr.optInt("picked", -1);
            // Only the first character of screen is kept, and an empty string falls back to 'g'.
            // It is the theme recolorPixels keys on: 'm', 'b', or green for anything else.
            String screen = curr.optString("screen", "g");
            state.petKind = screen.isEmpty() ? 'g' : screen.charAt(0);
            // petType ends up holding kind, defaulting to pet, and dirty is true only for anime or
            // group.
            state.petType = curr.optString("kind", "pet");
            state.dirty = "anime".equals(state.petType) || "group".equals(state.petType);
            final JSONObject payload = curr.optJSONObject("meta");
            if (payload != null) state.payload = payload;
            state.hidden = curr.optBoolean("can_redo");
            JSONArray frames = curr.optJSONArray("ready");
            // These are the names of the layers the server has ready, and exportFrames only uses
            // frame names found here.
            if (frames != null)
                for (int i = 0; i < frames.length(); i++) state.unlockedItems.add(frames.optString(i));
            slot.pet = state;
        }
        JSONObject quota = result.optJSONObject("quota");
        PetPlan detail = new PetPlan();
        detail.singlePrice = 299;
        detail.genSku = "PET_GEN_1";
        detail.firstCarPrice = 299;
        detail.mergePrice = 199;
        detail.carSku = "CAR_GEN_1";
        detail.mergeSku = "CAR_COMBINE_1";
        // -1 marks no override. When quota is present, this becomes free_left clamped at 0, or
        // stays -1 if that key is absent.
        detail.monthlyLeftOverride = -1;
        if (quota != null) {
            detail.monthlyUsed = quota.optInt("used");
            detail.monthlyQuota = quota.optInt("limit", 1);
            detail.monthlyLeftOverride = quota.has("free_left") ? Math.max(0, quota.optInt("free_left")) : -1;
            detail.boughtLeft = quota.optInt("credits");
            detail.monthlyPaused = quota.optBoolean("paid_member", true);
            detail.singlePrice = quota.optInt("price_fen", detail.singlePrice);
            detail.genSku = quota.optString("product", detail.genSku);
            detail.expiresAt = quota.optLong("suspended_until", 0);
            detail.carsLeft = quota.optInt("car_credits");
            detail.firstCarPrice = quota.optInt("car_price_fen", detail.firstCarPrice);
            detail.carSku = quota.optString("car_product", detail.carSku);
            detail.mergesLeft = quota.optInt("combine_credits");
            detail.mergePrice = quota.optInt("combine_price_fen", detail.mergePrice);
            detail.mergeSku = quota.optString("combine_product", detail.mergeSku);
            detail.freeRedraw = quota.optBoolean("car_redo");
        }
        slot.detail = detail;
        return slot;
    }

    /**
     * dims is shared across the calls for one pet. The first call, where dims[0] is 0, records its
     * decoded size, and later layers are rescaled to that size, so every returned array has
     * dims[0] × dims[1] pixels.
     */
    public static int[] loadScaledPixels(String apiKey, PetState pet, String layerId, int[] dims) throws IOException {
        byte[] data = downloadImage(pet.level, apiKey, layerId);
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, probe);
        int sample = 1;
        while (Math.max(probe.outWidth, probe.outHeight) / (sample * 2) >= 1024) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        // Undecodable bytes end here as IOException, which exportFrames catches.
        if (decoded == null) throw new IOException("图坏了");
        if (dims[0] == 0) {
            dims[0] = decoded.getWidth();
            dims[1] = decoded.getHeight();
        } else if (decoded.getWidth() != dims[0] || decoded.getHeight() != dims[1]) {
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, dims[0], dims[1], true);
            // createScaledBitmap may return its input, so the original is recycled only when a new
            // bitmap came back.
            if (scaled != decoded) decoded.recycle();
            decoded = scaled;
        }
        int[] px = new int[dims[0] * dims[1]];
        decoded.getPixels(px, 0, dims[0], 0, 0, dims[0], dims[1]);
        decoded.recycle();
        // Pixels are keyed by the pet's screen theme before they are returned, so their alpha
        // comes from the matte, not from the file.
        return recolorPixels(px, pet.petKind);
    }

    public static byte[] encodeJpeg(Bitmap image) {
        // Scale is capped at 1, so only images whose longer side exceeds 768 are shrunk; for
        // example, 1536×1024 becomes 768×512. Each side stays at least 1.
        float scale = Math.min(1F, 768F / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, Math.round(image.getWidth() * scale));
        int h = Math.max(1, Math.round(image.getHeight() * scale));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Transparent areas of the input come out light gray in the JPEG.
        canvas.drawColor(0xFFEEEEEE);
        canvas.drawBitmap(image, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        // The input bitmap is recycled here, so callers must not use it afterwards.
        image.recycle();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        out.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        out.recycle();
        return bos.toByteArray();
    }

    /**
     * Fetches one layer image of a job by the job id and frame name; 30000 is passed straight to
     * ApiClient.downloadBytes.
     */
    public static byte[] downloadImage(int jobId, String apiKey, String frame) {
        return ApiClient.downloadBytes(30000, "/pet/gen/" + jobId + "/img/" + frame, apiKey);
    }

    // 第一层是 umb 时才处理; 出错就删掉这些层的图
    public static void exportFrames(String apiKey, PetState pet, File outDir) {
        // Layer order follows MouthFrames.frameNames, filtered to the ready names, so frames[0] is
        // umb and serves as the face and color reference for the rest.
        ArrayList<String> layers = new ArrayList<>();
        for (String l : MouthFrames.frameNames) if (pet.unlockedItems.contains(l)) layers.add(l);
        if (layers.isEmpty() || !"umb".equals(layers.get(0))) return;
        try {
            int[][] frames = new int[layers.size()][];
            int[] dims = new int[2];
            // All layers share dims, so they come back at one size.
            for (int i = 0; i < frames.length; i++)
                frames[i] = loadScaledPixels(apiKey, pet, layers.get(i), dims);
            int w = dims[0], h = dims[1];
            int[] face = faceRegion(w, h, frames[0]);
            int[] box = face == null ? null : unionBounds(frames, w, h);
            // If there is no opaque face patch or the union is empty, the export ends without
            // writing or deleting any file.
            if (box == null) return;
            // Layer 0 is the reference and stays unchanged; each later layer is rescaled channel
            // by channel to match it.
            for (int i = 1; i < frames.length; i++) matchColor(frames[0], frames[i], w, face);
            writeFrameImages(frames, w, h, box, layers.toArray(new String[0]), outDir);
        } catch (Exception e) {
            Log.w("YecaiPet", "举伞那组没装上，下雨照旧画伞：" + e);
            // Cleanup deletes name.png for every name in MouthFrames.frameNames, not just the
            // layers that were loaded.
            final String[] fallbackLayers = MouthFrames.frameNames;
            for (int i = 0; i < fallbackLayers.length; i++) {
                final String layer = fallbackLayers[i];
                new File(outDir, (layer + ".png")).delete();
            }
        }
    }

    // 按主题色 ('m' 品红, 'b' 蓝, 其余绿) 抠掉色幕背景
    public static int[] recolorPixels(int[] sampled, char theme) {
        // Two passes over the pixels: the first estimates the real screen color, and the second
        // turns each pixel's distance from that color into alpha and a foreground color.
        boolean magenta = theme == 'm';
        boolean blue = theme == 'b';
        int n = sampled.length;
        double dr = theme == 'm' ? 1.0 : 0.0;
        double dg = theme == 'm' ? 0.0 : theme == 'b' ? 0.0 : 1.0;
        double db = theme == 'm' ? 1.0 : theme == 'b' ? 1.0 : 0.0;
        // The first pass averages pixels whose key channel leads the others by more than 0.3. If
        // none qualify, the pure key color set just above, such as (0, 1, 0) for green, is used.
        double fr = 0.0, fg = 0.0, fb = 0.0;
        int fit = 0;
        for (int i = 0; i < n; i++) {
            int p = sampled[i];
            float r = (p >> 16 & 0xFF) / 255F;
            float g = (p >> 8 & 0xFF) / 255F;
            float b = (p & 0xFF) / 255F;
            // over is how far the key channel stands above the rest: for magenta, the smaller of
            // red and blue minus green; for blue, blue minus the larger of red and green; for
            // green, green minus the larger of red and blue.
            float over = theme == 'm' ? Math.min(r, b) - g : theme == 'b' ? b - Math.max(r, g) : g - Math.max(r, b);
            if (over > 0.3F) {
                fr += r;
                fg += g;
                fb += b;
                fit++;
            }
        }
        if (fit > 0) {
            dr = fr / fit;
            dg = fg / fit;
            db = fb / fit;
        }
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            int p = sampled[i];
            float r = (p >> 16 & 0xFF) / 255F;
            float g = (p >> 8 & 0xFF) / 255F;
            float b = (p & 0xFF) / 255F;
            float over = theme == 'm' ? Math.min(r, b) - g : theme == 'b' ? b - Math.max(r, g) : g - Math.max(r, b);
            // matte is 1 for over up to 0.06 and falls linearly to 0 at over 0.30. Example in
            // green mode: gray (0.5, 0.5, 0.5) has over 0 and stays opaque and unchanged, while
            // pure green (0, 1, 0) has over 1, so matte 0 and alpha 0.
            float matte = 1F - clamp01((over - 0.06F) / 0.24000001F);
            float keep = 1F - matte;
            // Removes the screen color blended in by keep, then divides by matte to recover the
            // foreground color; the 0.05 floor stops the division from blowing up near full
            // background.
            r = clamp01((r - keep * (float) dr) / Math.max(matte, 0.05F));
            g = clamp01((g - keep * (float) dg) / Math.max(matte, 0.05F));
            b = clamp01((b - keep * (float) db) / Math.max(matte, 0.05F));
            // Spill removal. Green and blue cap the key channel at 1.03× the strongest other
            // channel. Magenta instead caps red and blue to just above green, and only on pixels
            // where matte is below 0.98.
            if (blue) {
                b = Math.min(b, Math.max(r, g) * 1.03F);
            } else if (!magenta) {
                g = Math.min(g, Math.max(r, b) * 1.03F);
            } else if (matte < 0.98F) {
                float cap = g * 1.15F + 0.05F;
                r = Math.min(r, cap);
                b = Math.min(b, cap);
            }
            // Alpha reaches 0 at matte 0.12 and 1 at matte 1. The input alpha is ignored, so the
            // result depends only on color.
            float alpha = clamp01((matte - 0.12F) / 0.88F);
            out[i] = toByte(alpha * 255F) << 24 | toByte(r * 255F) << 16 | toByte(g * 255F) << 8 | toByte(b * 255F);
        }
        return out;
    }

    /**
     * Recycles source after reading its pixels and returns a new ARGB_8888 bitmap, or null for
     * null input.
     */
    public static Bitmap recolorBitmap(Bitmap source, char theme) {
        if (source == null) return null;
        int w = source.getWidth(), h = source.getHeight();
        int[] px = new int[w * h];
        source.getPixels(px, 0, w, 0, 0, w, h);
        source.recycle();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(recolorPixels(px, theme), 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Multiplies each non-transparent target pixel by the per-channel ratio of the reference
     * average to the target's own average inside region, keeping alpha. Example: red averages of
     * 0.6 versus 0.5 give sr 1.2, so red 200 becomes 240, and results clamp at 255. The 0.001
     * floor avoids a zero divisor, and nothing changes if either image has no pixel in region with
     * alpha of at least 200.
     */
    public static void matchColor(int[] refPixels, int[] targetPixels, int w, int[] region) {
        float[] ref = averageOpaqueColor(refPixels, w, region);
        float[] target = averageOpaqueColor(targetPixels, w, region);
        if (ref == null || target == null) return;
        float sr = ref[0] / Math.max(target[0], 0.001F);
        float sg = ref[1] / Math.max(target[1], 0.001F);
        float sb = ref[2] / Math.max(target[2], 0.001F);
        for (int i = 0; i < targetPixels.length; i++) {
            int color = targetPixels[i];
            int alpha = color >>> 24 & 0xFF;
            // Fully transparent pixels keep their value untouched.
            if (alpha == 0) continue;
            int r = toByte((color >> 16 & 0xFF) * sr);
            int g = toByte((color >> 8 & 0xFF) * sg);
            int b = toByte((color & 0xFF) * sb);
            targetPixels[i] = alpha << 24 | r << 16 | g << 8 | b;
        }
    }

    /**
     * region is {left, top, right, bottom} with exclusive right and bottom, as faceRegion returns,
     * and must lie inside a w-wide array. Averages come back in the 0–1 range, or null when no
     * pixel counted.
     */
    public static float[] averageOpaqueColor(int[] pixels, int w, int[] region) {
        double r = 0, g = 0, b = 0;
        int n = 0;
        for (int y = region[1]; y < region[3]; y++)
            for (int x = region[0]; x < region[2]; x++) {
                int col = pixels[y * w + x];
                if ((col >>> 24 & 0xFF) < 200) continue;  // 只算基本不透明的像素
                r += (col >> 16 & 0xFF) / 255.0;
                g += (col >> 8 & 0xFF) / 255.0;
                b += (col & 0xFF) / 255.0;
                n++;
            }
        return n == 0 ? null : new float[]{(float) (r / n), (float) (g / n), (float) (b / n)};
    }

    // 改名写进 pet.json (先写临时文件再换名)
    public static void savePetName(SettingsActivity activity, String petId, String name) throws IOException {
        // Ids that are not generated pet ids are ignored without error.
        if (!PetRegistry.isPetId(petId)) return;
        // Other keys already in pet.json are kept, and the stored species drives the fallback for
        // a blank name. A missing file starts from an empty object, so its fallback is 我的宠物.
        File file = new File(AppFiles.petDir(activity, petId), "pet.json");
        try {
            JSONObject json;
            if (file.isFile()) {
                json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } else {
                json = new JSONObject();
            }
            json.put("name", resolvePetName(name, json.optString("species")));
            File tmp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A failed rename surfaces as IOException, so the cache is left untouched.
            if (!tmp.renameTo(file)) throw new IOException("存不上");
        } catch (JSONException e) {
            // Malformed JSON is rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(e);
        }
        // Runs only after a successful write and drops the cached entry for this id.
        PetRegistry.petCache.remove(petId);
    }

    public static void writeFrameImages(int[][] frames, int w, int h, int[] box, String[] names, File outDir) throws IOException {
        // box[2] is the square side. Each layer is copied into an out × out array starting at
        // (box[0], box[1]), and positions outside the source image stay 0, which is fully
        // transparent.
        int out = box[2];
        for (int idx = 0; idx < names.length; idx++) {
            int[] src = frames[idx];
            int x0 = box[0], y0 = box[1];
            int[] region = new int[out * out];
            for (int y = 0; y < out; y++) {
                int sy = y0 + y;
                if (sy < 0 || sy >= h) continue;
                for (int x = 0; x < out; x++) {
                    int sx = x0 + x;
                    if (sx < 0 || sx >= w) continue;
                    region[y * out + x] = src[sy * w + sx];
                }
            }
            // The layer's slot in frames is set to null once it is copied, so frames cannot be
            // reused after this call.
            frames[idx] = null;
            Bitmap raw = Bitmap.createBitmap(out, out, Bitmap.Config.ARGB_8888);
            raw.setPixels(region, 0, out, 0, 0, out, out);
            // Every PNG is 768×768; the crop is scaled unless its side is already 768.
            Bitmap fit = out == 768 ? raw : Bitmap.createScaledBitmap(raw, 768, 768, true);
            if (fit != raw) raw.recycle();
            // names and frames are parallel arrays: layer idx is written as names[idx].png in
            // outDir, replacing any existing file.
            try (OutputStream fo = new FileOutputStream(new File(outDir, names[idx] + ".png"))) {
                fit.compress(Bitmap.CompressFormat.PNG, 100, fo);
            }
            fit.recycle();
        }
    }

    // 音乐开始后 8 秒内, 且布局开关打开时才算
    public static boolean isMusicActive() {
        // A musicStartMillis of 0 means no start was recorded. The window is measured with
        // elapsedRealtime, so the stored start must come from that clock too.
        if (musicStartMillis > 0 && SystemClock.elapsedRealtime() - musicStartMillis < 8_000) {
            boolean growl = true;
            try {
                // Inside the window, the answer is the recipe's fatigue flag, and any Throwable
                // while reading it leaves the answer true.
                growl = YecaiApp.instance.ruleEngine.getRecipe().fatigue;
            } catch (Throwable ignored) {
            }
            return growl;
        }
        return false;
    }

    /**
     * Tells the server the job with this id is done. ApiException is swallowed, so API errors
     * never reach the caller.
     */
    public static void notifyGenDone(String apiKey, PetState pet) {
        try {
            ApiClient.postJson("/pet/gen/" + pet.level + "/done", apiKey, null);
        } catch (ApiException ignored) {
        }
    }
}
