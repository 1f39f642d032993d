package app.settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.desktop.LayoutConfig;
import app.net.BackgroundTask;
import app.ui.ThemeColors;
import app.ui.WallpaperRenderer;

/**
 * Renders the day or night card of the wallpaper page off the main thread: the wallpaper that key
 * names (the blurred cover for "music"), 640 px wide and height tall, under the page's dim mask.
 * The system wallpaper gives no picture: the card shows its mark on the theme colour.
 */
public final class PreviewRenderTask implements BackgroundTask {
    public final WallpaperPanel panel;
    public final LayoutConfig config;
    public final boolean dark;
    public final String key;
    public final Bitmap art;
    public final int height;

    public PreviewRenderTask(WallpaperPanel panel, LayoutConfig config, boolean dark, String key, Bitmap art, int height) {
        this.panel = panel;
        this.config = config;
        this.dark = dark;
        this.key = key;
        this.art = art;
        this.height = height;
    }

    @Override
    public Object run() {
        // The system wallpaper returns null here. The card draws its own mark on the theme colour.
        if ("system".equals(key)) return null;
        Bitmap bitmap = "music".equals(key) && art != null
                ? WallpaperRenderer.createBlurredBitmap(art, 640, height, config.wallMusicFit)
                : ImagePicker.decodeThumbnail(panel.activity, key, ThemeColors.fromSeed(config.accent, dark), 640, height);
        // When there is no picture or no dim mask, the bitmap is returned untouched.
        if (bitmap == null || config.wallpaperDim <= 0) return bitmap;
        // Canvas can only draw onto a mutable bitmap, so decoded or blurred results that are
        // immutable are copied first.
        if (!bitmap.isMutable()) bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // wallpaperDim is the mask in percent (0, 20, 40 or 60).
        new Canvas(bitmap).drawColor(Math.round(config.wallpaperDim * 2.55f) << 24);
        return bitmap;
    }
}
