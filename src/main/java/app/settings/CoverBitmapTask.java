/*
 * Background job that builds a preview Bitmap by one of two recipes, chosen by which constructor
 * made it. Kind 0 renders a lyric-style preview for a LyricStyleSection. In "immerse" mode it
 * returns a dimmed wallpaper thumbnail or a coarse or solid fallback. Other modes use style to
 * crop the lyric region out of a half-screen background or to return a gradient. Kind 1 decodes a
 * wallpaper file, or makes a preset when the file is null, and overlays a scrim in the theme
 * colour. The generic fields mean different things per kind, so run() casts them to match the
 * constructor.
 */
package app.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import app.desktop.LayoutConfig;
import app.net.BackgroundTask;
import app.ui.MediaItem;
import app.ui.ThemeColors;
import app.ui.UiStyle;
import app.ui.WallpaperRenderer;
import app.ui.WallpaperUtils;
import input.MathUtil;

import cn.elrerex.launcher.SettingsActivity;

import java.io.File;
import java.util.Map;

public final class CoverBitmapTask implements BackgroundTask {
    public final int kind;
    public final Object source;
    public final Object extra;
    public final Object data;
    public final String key;
    public final int width;
    public final int height;
    public final int style;

    /**
     * Kind 0 constructor: mode goes to key, config to data and the background bitmap to extra, and
     * width/height are the output size.
     */
    public CoverBitmapTask(LyricStyleSection target, String mode, LayoutConfig config,
                    Bitmap bg, int width, int height, int style) {
        this.kind = 0;
        this.source = target;
        this.key = mode;
        this.data = config;
        this.extra = bg;
        this.width = width;
        this.height = height;
        this.style = style;
    }

    /**
     * Kind 1 constructor. The slots are shifted: nightDim is stored in width, fullW in height and
     * fullH in style. The MediaItem in data is used by run() only as a null check for the sample
     * size.
     */
    public CoverBitmapTask(File source, MediaItem item, int nightDim, ThemeColors local,
                    String idPath, int fullW, int fullH) {
        this.kind = 1;
        this.source = source;
        this.data = item;
        this.width = nightDim;
        this.extra = local;
        this.key = idPath;
        this.height = fullW;
        this.style = fullH;
    }

    @Override
    public final Object run() {
        switch (this.kind) {
        case 0:
            LyricStyleSection self = (LyricStyleSection) this.source;
            LayoutConfig live = (LayoutConfig) this.data;
            SettingsActivity act = self.activity;
            boolean immerse = "immerse".equals(this.key);
            int w = this.width;
            int h = this.height;
            Bitmap srcBg = (Bitmap) this.extra;

            Bitmap result = null;
            
            if (immerse) {
                // The thumbnail path runs when immerseBg is "home" or names an available
                // wallpaper. Otherwise, or when decoding yields null, control falls through to the
                // fallback fill below.
                if ("home".equals(live.immerseBg) || WallpaperRenderer.isWallpaperAvailable(act, live.immerseBg)) {
                    boolean night = UiStyle.themeConfig.dark;
                    ThemeColors accent = ThemeColors.fromSeed(live.accent, night);
                    boolean homeMode = "home".equals(live.immerseBg);

                    result = homeMode ? ImagePicker.loadWallpaperThumbnail(act, live, srcBg, w, h) : ImagePicker.decodeThumbnail(act, live.immerseBg, accent, w, h);
                    if (result != null) {
                        // Canvas needs a mutable bitmap, so an immutable result is replaced by a
                        // mutable ARGB_8888 copy before the scrim is drawn.
                        if (!result.isMutable()) result = result.copy(Bitmap.Config.ARGB_8888, true);
                        
                        float baseOpacity = homeMode ? 0.4509804f : 0.4f;
                        // In dark theme with a custom background, the opacity is raised to the
                        // brightness-based night alpha when that is larger. It never drops below
                        // the base value.
                        if (!homeMode && night) {
                            float avgLight = WallpaperRenderer.averageBrightness(result);
                            baseOpacity = Math.max(baseOpacity, WallpaperUtils.computeScrimAlpha(avgLight, 0f, live.wallpaperNightDim));
                        }
                        
                        // drawColor with only alpha bits set lays black over the image; e.g.
                        // opacity 0.4 gives round(102.0) = 102, shifted into the alpha byte.
                        int alpha = Math.round(baseOpacity * 255f);
                        new Canvas(result).drawColor(alpha << 24);
                        return result;
                    }
                }
                
                // Each size is clamped to at least 1 px because Bitmap.createBitmap throws on zero
                // or negative dimensions.
                int fw = Math.max(1, w);
                int fh = Math.max(1, h);
                result = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(result);

                if (srcBg != null) {
                    try {
                        Bitmap sample = srcBg;
                        // A HARDWARE bitmap cannot be drawn on a software Canvas, so a software
                        // ARGB_8888 copy is made first.
                        if (sample.getConfig() == Bitmap.Config.HARDWARE) {
                            sample = sample.copy(Bitmap.Config.ARGB_8888, false);
                        }
                        // Shrinking to 12x12 and stretching back with bitmap filtering gives a
                        // coarse colour wash of the background. Any failure here is caught and
                        // replaced by the solid fill.
                        Bitmap scaledSample = Bitmap.createScaledBitmap(sample, 12, 12, true);
                        Rect target = new Rect(0, 0, w, h);
                        c.drawBitmap(scaledSample, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
                        c.drawColor(0x8C000000);
                    } catch (Throwable err) {
                        c.drawColor(0xFF151B14);
                    }
                } else {
                    c.drawColor(0xFF151B14);
                }
                return result;
            }
            
            // Non-immerse modes: style 0 crops the lyric area from a real background, style 1 uses
            // the gradient with true, and any other style uses the gradient with false.
            switch (this.style) {
            case 0:
                DisplayMetrics dm = act.getResources().getDisplayMetrics();
                int screenW = dm.widthPixels;
                int screenH = dm.heightPixels;
                // The background thumbnail is half the screen per axis and at least 2 px; e.g. a
                // 1080x2400 screen gives 540x1200.
                int bmpW = Math.max(2, screenW / 2);
                int bmpH = Math.max(2, screenH / 2);
                
                boolean isDark = UiStyle.themeConfig.dark;
                ThemeColors colors = ThemeColors.fromSeed(live.accent, isDark);
                
                boolean isGarden = WallpaperRenderer.isWallpaperAvailable(act, live.gardenBg);
                Bitmap bgThumb = isGarden ? ImagePicker.decodeThumbnail(act, live.gardenBg, colors, bmpW, bmpH) : ImagePicker.loadWallpaperThumbnail(act, live, srcBg, bmpW, bmpH);

                if (bgThumb == null) {
                    result = null;
                } else {
                    // Orientation picks the position map. If that map lacks "lyric", the other
                    // orientation's entry is tried, so pos stays null only when neither map has
                    // one.
                    boolean portrait = screenH > screenW;
                    Map<String, float[]> locs = live.positions;
                    if (portrait) locs = live.positionsPortrait;
                    float[] pos = locs.get("lyric");
                    if (pos == null) {
                        pos = (portrait ? live.positions : live.positionsPortrait).get("lyric");
                    }
                    
                    float lyricScale = 0.62f;
                    // The crop is 62% of the thumbnail width and keeps the output's aspect ratio;
                    // e.g. bmpW 540, w 400, h 100 gives 334.8 wide and 334.8*100/400 = 83.7 high.
                    float actualWidth = Math.min(bmpW, bmpW * lyricScale);
                    float actualHeight = Math.min(bmpH, actualWidth * h / Math.max(1f, (float)w));
                    
                    // A saved position is clamped by MathUtil.clampOffset. Without one, the crop
                    // is centred horizontally and its middle is set at 60% of the height, kept
                    // within 0..bmpH-actualHeight.
                    float xPos = pos != null ? MathUtil.clampOffset(pos[0], actualWidth, bmpW) : (bmpW - actualWidth) / 2f;
                    float yPos = pos != null ? MathUtil.clampOffset(pos[1], actualHeight, bmpH) : Math.max(0f, Math.min(bmpH - actualHeight, bmpH * 0.6f - actualHeight / 2f));
                    
                    result = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(result);
                    
                    Rect srcR = new Rect(Math.round(xPos), Math.round(yPos), Math.round(xPos + actualWidth), Math.round(yPos + actualHeight));
                    Rect dstR = new Rect(0, 0, result.getWidth(), result.getHeight());
                    c.drawBitmap(bgThumb, srcR, dstR, new Paint(Paint.FILTER_BITMAP_FLAG));
                    
                    if (isGarden) {
                        // Garden backgrounds use dim, a percentage, as the base scrim. In dark
                        // theme it is raised to the brightness-based night alpha when that is
                        // larger, and nothing is drawn at 0.
                        float base = live.dim / 100f;
                        if (isDark) {
                            float avgLum = WallpaperRenderer.averageBrightness(bgThumb);
                            base = Math.max(base, WallpaperUtils.computeScrimAlpha(avgLum, 0f, live.wallpaperNightDim));
                        }
                        if (base > 0f) {
                            int a = Math.round(base * 255f);
                            c.drawColor(a << 24);
                        }
                    } else {
                        // The two dims combine multiplicatively; e.g. dim 20 and wallpaperDim 50
                        // give 1 - 0.8*0.5 = 0.6, or alpha 153. The scrim is skipped when the
                        // effective mode is "none".
                        float wallDim = 1f - live.wallpaperDim / 100.0f;
                        float combinedDim = 1f - (1f - live.dim / 100.0f) * wallDim;
                        if (!"none".equals(WallpaperRenderer.getEffectiveMode(live, isDark)) && combinedDim > 0f) {
                            c.drawColor(Math.round(combinedDim * 255f) << 24);
                        }
                    }
                }
                // When no background thumbnail could be loaded, the caller gets the plain gradient
                // instead of null.
                if (result == null) result = ImagePicker.createGradientBitmap(w, h, false);
                break;
            case 1:
                result = ImagePicker.createGradientBitmap(w, h, true);
                break;
            default:
                result = ImagePicker.createGradientBitmap(w, h, false);
            }
            return result;
        default:
            String idVal = this.key;
            File sourceFile = (File) this.source;
            ThemeColors localTheme = (ThemeColors) this.extra;
            
            Bitmap ret = null;
            int nightDim;
            
            // Without a file, the preset number is parsed from the text after the first ':' in
            // key, or the whole key when there is no ':'. A parse failure leaves 0.
            if (sourceFile == null) {
                nightDim = 0;
                try {
                    nightDim = Integer.parseInt(idVal.substring(idVal.indexOf(':') + 1));
                } catch (Exception ignored) {}
                
                ret = WallpaperRenderer.createPresetBitmap(nightDim, localTheme, this.height, this.style);
            } else if (sourceFile.exists()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The file is decoded at full resolution only when a MediaItem was supplied;
                // otherwise it is decoded at 1/8 scale per side for a cheap thumbnail.
                opts.inSampleSize = (this.data != null) ? 1 : 8;
                ret = BitmapFactory.decodeFile(sourceFile.getPath(), opts);
                
                // A negative nightDim (held in width) skips the scrim and returns the decoded
                // image as is.
                if (ret != null && this.width >= 0) {
                    int baseColor = localTheme.primaryColor;
                    float avgLum = WallpaperRenderer.averageBrightness(ret);
                    // Scrim strength comes from the image's average brightness, the primary
                    // colour's luminance and nightDim. The overlay uses the primary colour's RGB
                    // with that alpha.
                    float edgeAlpha = WallpaperUtils.computeScrimAlpha(avgLum, WallpaperUtils.luminance(baseColor), this.width);
                    
                    Bitmap mutableCopy = ret.copy(Bitmap.Config.ARGB_8888, true);
                    // If the mutable copy fails, ret keeps the decode without a scrim rather than
                    // becoming null.
                    if (mutableCopy != null) {
                        if (edgeAlpha > 0f) {
                            int alpha = Math.round(edgeAlpha * 255f);
                            int color = (baseColor & 0xFFFFFF) | (alpha << 24);
                            new Canvas(mutableCopy).drawColor(color);
                        }
                        ret = mutableCopy;
                    }
                }
            }
            return ret;
        }
    }
}
