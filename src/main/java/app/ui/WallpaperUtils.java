/*
 * Manages a wallpaper library kept under the app's files directory: an index.json list of
 * MediaItem entries plus per-item files named from the item id (source, thumbnail, video poster
 * and extracted frame). loadItems parses the index once and caches the list in cachedItems;
 * saveItems writes the index through a temporary file and then replaces that cache, so updateItem
 * and importLegacyWallpaper copy the cached list, change it and hand it back. Import helpers
 * decode and downscale pictures from content URIs, apply EXIF rotation and save JPEGs. Geometry
 * helpers compute fit, cover and crop rectangles and scrim strength, and setImmersiveMode
 * configures the window's system bars.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import app.launcher.SystemServiceHelper;

import cn.elrerex.launcher.SettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WallpaperUtils {

    /**
     * Maximum number of library entries; checkCapacity refuses once the loaded list reaches this
     * count.
     */
    static final int INDEX_LIMIT = 24;
    /**
     * Byte budget for the whole library, 524,288,000 bytes, compared against the sum of each
     * item's recorded size.
     */
    static final long STORAGE_LIMIT = 500L * 1024 * 1024;

    /**
     * Target luminance per level, indexed 0 to 2 by computeScrimAlpha after clamping the level.
     */
    public static final float[] TARGET_LUMINANCE = {0.34f, 0.24f, 0.16f};

    /**
     * Shrinks so the longer side equals maxSize, never enlarges, and returns the same bitmap when
     * no shrink is needed. Example: 4000x3000 with maxSize 2560 gives scale 0.64 and 2560x1920.
     * Each side is kept at least 1 px so extreme aspect ratios still yield a valid bitmap.
     */
    public static Bitmap scaleBitmap(int maxSize, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) maxSize / Math.max(width, height);
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    public static File getSourceFile(Context context, MediaItem item) {
        // The extension follows the item type, so an image and a video with the same id map to
        // different source files.
        return new File(getWallpaperDir(context), item.sourcePath + ".src." + (item.isVideo() ? "mp4" : "jpg"));
    }

    // Images show their source; videos show the extracted frame, or the poster until a frame exists.
    public static File getPreviewFile(Context context, MediaItem item) {
        if (!item.isVideo()) {
            return getSourceFile(context, item);
        }
        File frame = getFrameFile(context, item);
        // Falls back to the poster while no frame file has been written by extractVideoPoster.
        return !frame.exists() ? posterFile(context, item) : frame;
    }

    public static File posterFile(Context context, MediaItem item) {
        return new File(getWallpaperDir(context), item.sourcePath + ".poster.jpg");
    }

    public static File getThumbFile(Context context, MediaItem item) {
        return new File(getWallpaperDir(context), item.sourcePath + ".thumb.jpg");
    }

    /**
     * Sums the per-item size that loadItems reads from the index key "bytes" into expiresAtMs;
     * that field holds a byte count here, not a time.
     */
    public static long getTotalBytes(SettingsActivity activity) {
        long total = 0L;
        for (MediaItem item : (List<MediaItem>) loadItems(activity)) {
            total += item.expiresAtMs;
        }
        return total;
    }

    public static void updateItem(SettingsActivity activity, String sourcePath, String scaleMode, float focusX, float focusY, float zoom) throws IOException {
        // loadItems returns the shared cached list, so it is copied before being handed to
        // saveItems, which then makes the copy the new cache.
        List source = WallpaperUtils.loadItems(activity);
        ArrayList<MediaItem> updated = new ArrayList<>(source);
        // Only the first entry with a matching id changes; if none matches, the unchanged list is
        // still saved. The MediaItem objects are shared with the cache, so the edits are visible
        // to other readers before the save finishes.
        for (MediaItem item : updated) {
            if (!item.sourcePath.equals(sourcePath)) continue;
            item.scaleMode = normalizeFit(scaleMode);
            item.focusX = clampUnit(focusX);
            item.focusY = clampUnit(focusY);
            // Zoom is kept between 1 and 3, the same range loadItems enforces when reading.
            item.zoom = Math.max(1f, Math.min(3f, zoom));
            break;
        }
        saveItems(activity, updated);
    }

    public static float clampUnit(float value) {
        // NaN would pass through Math.max and Math.min unchanged, so it is mapped to the centre
        // explicitly.
        if (Float.isNaN(value)) return 0.5f;
        return Math.max(0f, Math.min(1f, value));
    }

    // Returns a message explaining why another item of the given size can't be added, or null if it fits.
    public static String checkCapacity(SettingsActivity activity, long extraBytes) {
        // The count check runs first, so a full library reports the count limit even if the byte
        // budget is also exceeded.
        if (loadItems(activity).size() >= INDEX_LIMIT) {
            return "壁纸库最多存 24 项，先删掉几张再导。";
        }
        if (getTotalBytes(activity) + extraBytes > STORAGE_LIMIT) {
            // getTotalBytes is called again to build the message, reading the cached list a second
            // time.
            return "壁纸库已经用了 " + formatBytes(getTotalBytes(activity))
                    + "，再加这一个会超过 " + formatBytes(STORAGE_LIMIT)
                    + " 的上限，先删掉几张。";
        }
        return null;
    }

    public static void saveJpeg(Bitmap bitmap, File file, int quality) throws IOException {
        if (bitmap == null) {
            throw new IOException("没有画面可存");
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // The stream is closed by try-with-resources even if compress fails; compress's
            // boolean result is not checked.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    // Scrim alpha that brings a surface of the given luminance down to the level's target,
    // blending toward scrimLuminance; capped at 0.8.
    public static float computeScrimAlpha(float luminance, float scrimLuminance, int level) {
        // Out-of-range levels are clamped, so level 5 uses 0.16 and level -1 uses 0.34.
        float target = TARGET_LUMINANCE[Math.max(0, Math.min(2, level))];
        // No scrim when the surface is already dark enough, or when the scrim colour is no darker
        // than the surface and so could not lower it.
        if (luminance <= target || luminance <= scrimLuminance) {
            return 0f;
        }
        // Solving L*(1-a) + S*a = T for a gives (L - T)/(L - S). Example: L 0.7, S 0, level 1 (T
        // 0.24) gives 0.46/0.7, about 0.66, under the 0.8 cap.
        return Math.min(0.8f, (luminance - target) / (luminance - scrimLuminance));
    }

    public static void setImmersiveMode(Activity activity, boolean fullscreen, boolean hideBars) {
        boolean suppressImmersive;
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int sdk = Build.VERSION.SDK_INT;
        // Attributes are written back only when the cutout mode differs, avoiding a redundant
        // setAttributes call.
        if (layoutParams.layoutInDisplayCutoutMode != 1) {
            layoutParams.layoutInDisplayCutoutMode = 1;
            window.setAttributes(layoutParams);
        }
        if (fullscreen) {
            window.addFlags(1024);
        } else {
            window.clearFlags(1024);
            // The status bar colour is set only when it stays visible; likewise the navigation bar
            // colour below only when it is shown.
            window.setStatusBarColor(UiStyle.primaryColor);
        }
        if (!hideBars) {
            window.setNavigationBarColor(UiStyle.primaryColor);
        }
        window.getDecorView().requestApplyInsets();
        boolean darkBars = UiStyle.themeConfig.isDark;
        if (sdk >= 30) {
            // Decor fits system windows unless both bars are hidden, so content is drawn edge to
            // edge only in full immersive mode.
            suppressImmersive = !fullscreen || !hideBars;
            window.setDecorFitsSystemWindows(suppressImmersive);
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) {
                // Without a controller the method stops here, after the window flags and colours
                // above have already been applied.
                return;
            }
            // hideTypes and showTypes are built from the same two booleans, so each bar type lands
            // in exactly one of the two masks.
            int hideTypes = 0;
            if (fullscreen) {
                hideTypes = 0 | WindowInsets.Type.statusBars();
            }
            if (hideBars) {
                hideTypes |= WindowInsets.Type.navigationBars();
            }
            int showTypes = 0;
            if (!fullscreen) {
                showTypes = 0 | WindowInsets.Type.statusBars();
            }
            if (!hideBars) {
                showTypes |= WindowInsets.Type.navigationBars();
            }
            if (hideTypes != 0) {
                // Swipe behaviour is configured only when something is actually hidden.
                SystemServiceHelper.setSwipeBarsBehavior(controller);
            }
            if (!fullscreen) {
                // Bar appearance is chosen from the theme: value 0 for a dark theme, 8 otherwise.
                int appearance = darkBars ? 0 : 8;
                SystemServiceHelper.setSystemBarsAppearance(controller, appearance);
            }
            if (hideTypes != 0) {
                controller.hide(hideTypes);
            }
            if (showTypes != 0) {
                controller.show(showTypes);
            }
        } else {
            // Below API 30 the same choices are packed into a single legacy system UI visibility
            // bitmask.
            int flags = 0;
            if (fullscreen) {
                flags = 1284;
            } else {
                flags = darkBars ? 256 : 8448;
            }
            if (hideBars) {
                flags |= 514;
            }
            suppressImmersive = fullscreen || hideBars;
            if (suppressImmersive) {
                flags |= 4096;
            }
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    public static float clamp(float value, float min, float max) {
        // When the range is inverted the midpoint is returned instead of letting max and min pick
        // an arbitrary bound.
        if (min > max) {
            return (min + max) / 2f;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Clamps a horizontal focus fraction so a window of aspect dstAspect, cut from a source of
     * aspect srcAspect, stays inside the source.
     */
    public static float clampFocus(float center, float dstAspect, float srcAspect) {
        if (srcAspect <= 0f) {
            return 0.5f;
        }
        // Half of the visible fraction of the source width. Example: dstAspect 0.5, srcAspect 1.5
        // gives about 0.167, so the focus is clamped to the range 0.167 to 0.833.
        float halfWidth = dstAspect / 2f / srcAspect;
        // If the window covers the whole width, there is nothing to pan and the centre is
        // returned.
        if (halfWidth >= 0.5f) {
            return 0.5f;
        }
        return clamp(center, halfWidth, 1f - halfWidth);
    }

    /**
     * Contain-style fit: scales by the smaller ratio and centres the result, returning {left, top,
     * right, bottom}. Example: source 1000x500 into 400x400 uses scale 0.4, giving 400x200 and {0,
     * 100, 400, 300}.
     */
    public static float[] computeFitRect(float srcWidth, float srcHeight, float dstWidth, float dstHeight) {
        float scale = Math.min(dstWidth / srcWidth, dstHeight / srcHeight);
        float fitWidth = srcWidth * scale;
        float fitHeight = srcHeight * scale;
        float left = (dstWidth - fitWidth) / 2f;
        float top = (dstHeight - fitHeight) / 2f;
        return new float[] { left, top, left + fitWidth, top + fitHeight };
    }

    public static void copyUriToFile(SettingsActivity activity, Uri uri, File destination) throws Exception {
        // Both streams close on exit; the destination file is opened before the null check, so it
        // may exist empty when the URI cannot be read.
        try (InputStream input = activity.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(destination)) {
            if (input == null) {
                throw new Exception("这个文件读不了");
            }
            byte[] buffer = new byte[64 * 1024];
            int read;
            // Copies in 64 KiB chunks until the stream signals its end.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Returns 0 for identical aspect ratios and approaches 1 as they diverge. Example: 16:9
     * against 9:16 gives 1 - 0.5625/1.778, about 0.68. Any non-positive size returns 0.
     */
    public static float computeAspectDiff(float aw, float ah, float bw, float bh) {
        if (aw <= 0f || ah <= 0f || bw <= 0f || bh <= 0f) {
            return 0f;
        }
        float ra = aw / ah;
        float rb = bw / bh;
        return 1f - (Math.min(ra, rb) / Math.max(ra, rb));
    }

    public static float computeScale(float srcWidth, float srcHeight, float dstWidth, float dstHeight) {
        if (srcWidth <= 0f || srcHeight <= 0f) {
            return 1f;
        }
        // Cover-style scale: the larger ratio, so the destination is filled with no empty edges.
        return Math.max(dstWidth / srcWidth, dstHeight / srcHeight);
    }

    /**
     * Returns the source region {left, top, right, bottom} shown when covering the destination
     * with the given zoom, centred on the focus but kept inside the source.
     */
    public static float[] computeCropRect(float srcWidth, float srcHeight, float dstWidth, float dstHeight,
                                          float focusX, float focusY, float zoom) {
        // cropWidth is the total scale factor (cover scale times zoom, zoom at least 1), not a
        // width.
        float cropWidth = computeScale(srcWidth, srcHeight, dstWidth, dstHeight) * Math.max(1f, zoom);
        // Visible source size is the destination divided by that scale, capped at the source size.
        // Example: source 2000x1000, destination 1000x1000, zoom 1 gives scale 1 and a 1000x1000
        // window; zoom 2 gives 500x500.
        float visibleWidth = Math.min(srcWidth, dstWidth / cropWidth);
        float visibleHeight = Math.min(srcHeight, dstHeight / cropWidth);
        // The focus fraction is turned into source pixels and clamped so the window stays inside
        // the source. Continuing the example, focus 0.5 gives centre 1000 and the rect {500, 0,
        // 1500, 1000}.
        float centerX = clamp(focusX * srcWidth, visibleWidth / 2f, srcWidth - visibleWidth / 2f);
        float centerY = clamp(focusY * srcHeight, visibleHeight / 2f, srcHeight - visibleHeight / 2f);
        return new float[] {
                centerX - visibleWidth / 2f,
                centerY - visibleHeight / 2f,
                centerX + visibleWidth / 2f,
                centerY + visibleHeight / 2f
        };
    }

    public static Bitmap decodeScaledBitmap(SettingsActivity activity, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, options);
        }
        if (options.outWidth <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Doubles the sample size while halving again would still leave the longer side at least
        // 2560. Example: 6000 px gives 2 (3000), because 6000/4 is 1500.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= 2560) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
        }
        // The EXIF rotation is read through a third stream, since the decode streams have already
        // been consumed.
        int rotation = readExifRotation(activity, uri);
        if (bitmap != null && rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return the same object, so the source is recycled only when a new
            // bitmap was produced.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        // The final downscale brings the sampled result (for example 3000 px) to at most 2560 on
        // its longer side.
        return WallpaperUtils.scaleBitmap(2560, bitmap);
    }

    /**
     * Removes every per-item file regardless of media type and ignores whether each delete
     * succeeds; the index is not changed here.
     */
    public static void deleteFiles(SettingsActivity activity, MediaItem item) {
        new File(WallpaperUtils.getWallpaperDir(activity), item.sourcePath + ".src.jpg").delete();
        new File(WallpaperUtils.getWallpaperDir(activity), item.sourcePath + ".src.mp4").delete();
        new File(WallpaperUtils.getWallpaperDir(activity), item.sourcePath + ".poster.jpg").delete();
        new File(WallpaperUtils.getWallpaperDir(activity), item.sourcePath + ".frame.jpg").delete();
        new File(WallpaperUtils.getWallpaperDir(activity), item.sourcePath + ".thumb.jpg").delete();
    }

    public static File getWallpaperDir(Context context) {
        // Created on demand on every call; the result of mkdirs is not checked.
        File directory = new File(context.getFilesDir(), "wallpapers");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public static boolean extractVideoPoster(Context context, MediaItem item) {
        // Returns false without work for non-videos or when a frame file already exists.
        if (!WallpaperUtils.needsPosterFrame(context, item)) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(WallpaperUtils.getSourceFile(context, item).getPath());
            // Tries the sync frame nearest the start, then falls back to the retriever's default
            // frame.
            Bitmap frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                frame = retriever.getFrameAtTime();
            }
            if (frame != null) {
                // The frame is stored at most 1920 px on its longer side at JPEG quality 88, the
                // file getPreviewFile prefers over the poster.
                WallpaperUtils.saveJpeg(WallpaperUtils.scaleBitmap(1920, frame), WallpaperUtils.getFrameFile(context, item), 88);
                frame.recycle();
                return true;
            }
        } catch (Exception e) {
            // Any decode or write failure reports false; the finally block still releases the
            // retriever.
            return false;
        } finally {
            WallpaperUtils.releaseRetriever(retriever);
        }
        return false;
    }

    public static int readExifRotation(SettingsActivity activity, Uri uri) {
        try {
            try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                if (stream == null) return 0;
                int orientation = new ExifInterface(stream).getAttributeInt("Orientation", 1);
                int result = orientation;
                // Maps EXIF orientations 6, 3 and 8 to 90, 180 and 270 degrees; every other value,
                // including mirrored ones, gives 0.
                return result == 6 ? 90 : (result == 3 ? 180 : (result == 8 ? 270 : 0));
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Linear search of the cached list; a null id returns null without loading.
     */
    public static MediaItem findItem(Context context, String sourcePath) {
        if (sourcePath == null) return null;
        for (MediaItem item : (List<MediaItem>) WallpaperUtils.loadItems(context)) {
            if (!sourcePath.equals(item.sourcePath)) continue;
            return item;
        }
        return null;
    }

    public static String resolveFit(String saved, float photoWidth, float photoHeight, float screenWidth, float screenHeight) {
        String mode = normalizeFit(saved);
        if (!"auto".equals(mode)) {
            return mode;
        }
        float diff = computeAspectDiff(photoWidth, photoHeight, screenWidth, screenHeight);
        // An auto setting picks contain when the photo and screen aspect ratios differ by more
        // than 0.3, otherwise cover.
        return diff > 0.3f ? "contain" : "cover";
    }

    /**
     * Uses 1024-based units and Locale.US so the decimal point does not depend on the device
     * locale. Example: 5,242,880 gives "5.0 MB"; 1536 gives "2 KB".
     */
    public static String formatBytes(long bytes) {
        if (bytes >= 1073741824L) {
            return String.format(Locale.US, "%.1f GB", bytes / 1024f / 1024f / 1024f);
        }
        if (bytes >= 1048576L) {
            return String.format(Locale.US, "%.1f MB", bytes / 1024f / 1024f);
        }
        if (bytes >= 1024L) {
            return String.format(Locale.US, "%.0f KB", bytes / 1024f);
        }
        return bytes + " B";
    }

    public static File getFrameFile(Context context, MediaItem item) {
        return new File(getWallpaperDir(context), item.sourcePath + ".frame.jpg");
    }

    /**
     * Shared library list: null until the first loadItems call, then replaced by saveItems after
     * each successful write.
     */
    public static ArrayList cachedItems;

    public static synchronized List loadItems(Context context) {
        // Once cached, the index file is not read again; the same list object is returned to every
        // caller.
        if (cachedItems != null) {
            return cachedItems;
        }
        ArrayList<MediaItem> items = new ArrayList<>();
        File index = new File(WallpaperUtils.getWallpaperDir(context), "index.json");
        if (index.exists()) {
            try {
                JSONObject json = new JSONObject(WallpaperUtils.readText(index));
                JSONArray array = json.optJSONArray("items");
                for (int i = 0; array != null && i < array.length(); ++i) {
                    MediaItem item;
                    JSONObject object = array.optJSONObject(i);
                    if (object == null) continue;
                    item = new MediaItem();
                    item.sourcePath = object.optString("id");
                    // Any type other than "vid" is treated as an image.
                    item.mediaType = "vid".equals(object.optString("type")) ? "vid" : "img";
                    item.title = object.optString("name");
                    item.cacheTimeMs = object.optLong("addedAt");
                    item.width = object.optInt("w");
                    item.height = object.optInt("h");
                    item.durationMs = object.optLong("durMs");
                    item.expiresAtMs = object.optLong("bytes");
                    // A missing fit key defaults to auto for videos and cover for images; a
                    // present but unknown value becomes auto.
                    item.scaleMode = object.has("fit")
                            ? normalizeFit(object.optString("fit"))
                            : item.isVideo() ? "auto" : "cover";
                    item.focusX = clampUnit((float) object.optDouble("fx", 0.5));
                    item.focusY = clampUnit((float) object.optDouble("fy", 0.5));
                    item.zoom = Math.max(1f, Math.min(3f, (float) object.optDouble("zoom", 1)));
                    // Entries without an id, or whose source file is gone, are skipped here but
                    // stay in the file until the next save.
                    if (item.sourcePath == null || item.sourcePath.isEmpty()) continue;
                    if (!WallpaperUtils.getSourceFile(context, item).exists()) continue;
                    items.add(item);
                }
            } catch (Exception exception) {
            }
        }
        cachedItems = items;
        return cachedItems;
    }

    public static float luminance(int color) {
        // Weighted sum of 0 to 255 channels using the Rec. 709 luma weights, scaled to 0 to 1.
        // Example: pure green gives 0.7152, white gives 1.
        return ((0.2126f * Color.red(color) + 0.7152f * Color.green(color) + 0.0722f * Color.blue(color))) / 255f;
    }

    public static String importLegacyWallpaper(SettingsActivity activity, boolean night) {
        File legacy = new File(activity.getFilesDir(), night ? "wallpaper_night.jpg" : "wallpaper_day.jpg");
        if (!legacy.exists() || legacy.length() <= 0L) {
            return null;
        }
        try {
            MediaItem item = new MediaItem();
            // The id is built from the file's modification time in hex plus a day or night suffix,
            // so the same legacy file always yields the same id.
            item.sourcePath = "w" + Long.toHexString(legacy.lastModified()) + (night ? "n" : "d");
            item.mediaType = "img";
            item.title = night ? "旧壁纸（夜间）" : "旧壁纸（白天）";
            item.cacheTimeMs = legacy.lastModified();
            item.scaleMode = "cover";
            // Already imported: the existing entry is reported without decoding again.
            if (WallpaperUtils.findItem(activity, item.sourcePath) != null) {
                return "lib:" + item.sourcePath;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(legacy.getPath());
            if (bitmap == null) {
                return null;
            }
            item.width = bitmap.getWidth();
            item.height = bitmap.getHeight();
            WallpaperUtils.saveJpeg(bitmap, WallpaperUtils.getSourceFile(activity, item), 92);
            // The source is saved at quality 92 and a thumbnail of at most 360 px at quality 82,
            // before the bitmap is recycled.
            WallpaperUtils.saveJpeg(WallpaperUtils.scaleBitmap(360, bitmap), WallpaperUtils.getThumbFile(activity, item), 82);
            bitmap.recycle();
            // Recorded size is source plus thumbnail bytes, the value getTotalBytes and
            // checkCapacity sum.
            item.expiresAtMs = WallpaperUtils.getSourceFile(activity, item).length() + WallpaperUtils.getThumbFile(activity, item).length();
            List imported = WallpaperUtils.loadItems(activity);
            ArrayList<MediaItem> updated = new ArrayList<>(imported);
            // New imports go to the front of the list.
            updated.add(0, item);
            WallpaperUtils.saveItems(activity, updated);
            return "lib:" + item.sourcePath;
        } catch (Exception exception) {
            // Returns null on any failure, as for a missing, empty or undecodable legacy file.
            return null;
        }
    }

    public static boolean needsPosterFrame(Context context, MediaItem item) {
        return item != null && item.isVideo() && !getFrameFile(context, item).exists();
    }

    public static String normalizeFit(String value) {
        return "cover".equals(value) || "contain".equals(value) ? value : "auto";
    }

    public static String readText(File file) throws IOException {
        // Reads at most 1 MiB; longer files are cut at that size.
        int size = (int) Math.min(file.length(), 1024L * 1024L);
        byte[] bytes = new byte[size];
        FileInputStream stream = new FileInputStream(file);
        try {
            int offset = 0;
            while (offset < size) {
                int read = stream.read(bytes, offset, size - offset);
                // Stops early if the stream ends before the expected size, decoding only the bytes
                // read.
                if (read <= 0) break;
                offset += read;
            }
            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
        } finally {
            stream.close();
        }
    }

    public static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronized with loadItems so a reload cannot interleave with a write to the cache.
     */
    public static synchronized void saveItems(Context context, ArrayList items) throws IOException {
        JSONArray array = new JSONArray();
        for (MediaItem item : (ArrayList<MediaItem>) items) {
            try {
                JSONObject object = new JSONObject();
                object.put("id", item.sourcePath);
                object.put("type", item.mediaType);
                object.put("name", item.title);
                object.put("addedAt", item.cacheTimeMs);
                object.put("w", item.width);
                object.put("h", item.height);
                object.put("durMs", item.durationMs);
                object.put("bytes", item.expiresAtMs);
                object.put("fit", item.scaleMode);
                object.put("fx", item.focusX);
                object.put("fy", item.focusY);
                object.put("zoom", item.zoom);
                array.put(object);
            } catch (Exception ignored) {
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("items", array);
        } catch (Exception ignored) {
        }
        // Writes to a temporary file first so a failed write leaves the existing index in place.
        File temp = new File(getWallpaperDir(context), "index.json.tmp");
        try (OutputStream stream = new FileOutputStream(temp)) {
            stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        File target = new File(getWallpaperDir(context), "index.json");
        // If renaming over the target fails, the target is deleted and the rename retried; only a
        // second failure throws.
        if (!temp.renameTo(target)) {
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("清单写不进去");
            }
        }
        // The cache is replaced only after the file is in place, and with the caller's list object
        // itself.
        cachedItems = items;
    }

    // The names the settings pages and the wallpaper controller call the helpers above by.
    public static void copyUri(SettingsActivity activity, Uri uri, File destination) throws Exception { copyUriToFile(activity, uri, destination); }
    public static Bitmap decodeBitmap(SettingsActivity activity, Uri uri) throws IOException { return decodeScaledBitmap(activity, uri); }
    public static void saveBitmap(Bitmap bitmap, File file, int quality) throws IOException { saveJpeg(bitmap, file, quality); }
    public static void saveLibrary(Context context, ArrayList items) throws IOException { saveItems(context, items); }
}
