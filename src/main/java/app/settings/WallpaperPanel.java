/*
 * Builds the wallpaper section of the settings screen. It has a main page with day and night
 * preview cards and tile grids for library, built-in and dynamic choices, plus sub-pages for
 * carousel picks, garden and immersive-page backgrounds, and a fit-and-crop adjuster for one
 * library item. onItemClick routes a page key to one of the page builders. Each builder appends
 * rows to the inherited container and wires its tiles to listener objects that call back into
 * public methods such as applyChoice, confirmDelete, showItemMenu or saveCrop. Settings are read
 * from pendingGroup's recipe and written through commitWallpaper or setWallpaper. Imports,
 * thumbnail renders and poster frames run through AppExecutors.runOnDownloadThread with result
 * callbacks, while the instance fields carry the chosen side and cached bitmaps from one page
 * build to the next.
 */
package app.settings;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.MapLaunchHelper;
import app.action.MediaSessionHub;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.launcher.DialogClickListener;
import app.launcher.LoadCallback;
import app.launcher.TaskCallback;
import app.net.AppExecutors;
import app.ui.MediaItem;
import app.ui.MediaMeta;
import app.ui.ThemeColors;
import app.ui.UiStyle;
import app.ui.WallpaperRenderer;
import app.ui.WallpaperUtils;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.qcom.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fields and helpers used here without qualification (activity, container, viewBuilder,
 * pendingGroup, compact, expandedKeys, themeHolder, addSettingRow, addToggleRow, showHint,
 * loadImage and others) come from SettingsRowBuilder, so every page builder appends to the same
 * shared container.
 */
public final class WallpaperPanel extends SettingsRowBuilder {

    /**
     * A selection handed in before the main page is built. buildWallPage reads it, clears it, and
     * posts a DeferredAction3 with it after the current layout pass, so each value is acted on at
     * most once. It is static and volatile, so a write made on any thread is visible to the thread
     * that builds the page.
     */
    public static volatile String pendingSelection;

    /**
     * Search index for the settings screen. Each row holds a display title, the page key it opens,
     * and a space-separated list of search terms. The first four rows open the main "wall" page
     * and the last row opens "wall_carousel".
     */
    public static final String[][] KEYWORDS = {
            {"壁纸", "wall",
                    "壁纸 换壁纸 白天壁纸 夜间壁纸 背景 图片 视频壁纸 壁纸库 我的图片 我的视频 添加壁纸 导入壁纸 内置壁纸 叶影 不用壁纸 音乐封面 专辑封面 系统壁纸 动态壁纸"},
            {"现在用的", "wall", "现在用的 跟随白天 调整显示 显示方式 放大 铺满 完整显示 尺寸 比例 变形 裁切 改名 删除壁纸 封面显示方式 模糊氛围 清晰封面 没在放歌时"},
            {"看得清", "wall", "遮罩 遮罩深浅 压暗 夜间调暗 深色壁纸 看不清"},
            {"菜园、沉浸页", "wall", "菜园背景 菜园壁纸 沉浸页背景 沉浸页壁纸 歌词页背景 封面虚化 跟导航页 单独背景 单独壁纸"},
            {"白天轮播哪几张", "wall_carousel",
                    "轮播 壁纸轮播 自动换壁纸 定时换壁纸 换着用 多久换一张 顺序 随机壁纸 按顺序 夜间轮播哪几张 用轮播"},
    };

    /**
     * Mask strengths in percent for the four-option mask toggle in buildWallPage. Position i here
     * pairs with label i there, so a stored 40 selects the third option. Both arrays must keep the
     * same length and order.
     */
    public static final int[] DIM_STEPS = { 0, 20, 40, 60 };

    /**
     * Thumbnail cache shared by every panel instance and keyed by the composite string built in
     * buildPreviewCard. On a hit the preview card shows the bitmap at once; on a miss the card
     * renders on the background thread.
     */
    public static final LruCache2 bitmapCache = new LruCache2(8, 0.75F, true, 0);

    /**
     * Wallpaper key to apply after an image import finishes. saveImport copies it and sets it to
     * null before the import starts, so it is used at most once; video imports pass null instead.
     */
    public String pendingKey;
    /**
     * The side the main page is choosing for: false is day, true is night. buildWallPage forces it
     * from the theme when the theme is fixed, and showItemMenu uses it to offer setting the item
     * on the opposite side.
     */
    public boolean darkMode;
    /**
     * Night flag for the carousel page. It decides whether that page reads and writes the night or
     * the day carousel settings, and saveImport snapshots it before starting the import.
     */
    public boolean nightActive;
    /**
     * Snapshotted by saveImport together with nightActive and darkMode, then handed to the
     * callback that applies the imported wallpaper.
     */
    public boolean dayMode;
    /**
     * Source path of the library item edited by the adjust page. showCrop looks it up with
     * WallpaperUtils.findItem and shows only a back button when the item is gone.
     */
    public String selectedLib;
    /**
     * Decoded and downscaled frame for the adjust page. showCrop reuses it only while
     * cachedPathKey still matches the file, so opening the page again does not decode the file
     * again.
     */
    public Bitmap cachedBitmap;
    /**
     * Holds "path|lastModified" of the file that cachedBitmap came from, so a replaced or
     * rewritten file no longer matches and is decoded again.
     */
    public String cachedPathKey;
    /**
     * Source path whose poster-frame task was last queued. Rebuilding the adjust page for the same
     * item therefore does not queue the task a second time.
     */
    public String lastAdjustKey;
    /**
     * Page that isHandled opens for "wall_adjust". It starts as the main wall page.
     */
    public String currentKey = "wall";
    /**
     * Last preview bitmap for each side, index 0 for day and 1 for night. While a new render runs,
     * buildPreviewCard shows this bitmap so the card does not flash empty.
     */
    public final Bitmap[] thumbnailCache = new Bitmap[2];

    public WallpaperPanel(SettingsActivity activity) {
        super(activity);
    }

    /**
     * Reads the number after the first ':' and accepts only 0 to 6. For example, "builtin:3" gives
     * 3, while "builtin:9" or "builtin:x" gives 0. A key with no colon is parsed whole, because
     * indexOf returns -1 and -1 + 1 is 0, so "5" gives 5. Any exception, including one from a null
     * key, also falls back to 0.
     */
    public static int parseIndex(String key) {
        try {
            int idx = Integer.parseInt(key.substring(key.indexOf(':') + 1));
            if (idx >= 0 && idx < 7) {
                return idx;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Shows a drawable as a centered icon tinted with the highlight color. It is used where a tile
     * has no picture to show.
     */
    public static void setIconResource(ImageView view, int resId) {
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setImageResource(resId);
        view.setImageTintList(ColorStateList.valueOf(UiStyle.highlightColor));
    }

    /**
     * Only the exact values "light" and "dark" count as a fixed theme. Any other value, including
     * null, is treated as automatic switching, and the pages then show separate day and night
     * choices.
     */
    public static boolean isFixedTheme(LayoutConfig config) {
        return "light".equals(config.theme) || "dark".equals(config.theme);
    }

    @Override
    public final String[] getOptions() {
        // The five page keys this panel serves: the main page and its four sub-pages. onItemClick
        // and isHandled switch on these same strings.
        return new String[] {
                "wall", "wall_adjust", "wall_carousel", "wall_garden", "wall_immerse"
        };
    }

    @Override
    public final String getSubtitle(String key) {
        // Header text for the sub-pages. The main "wall" page and any other key get null.
        if ("wall_adjust".equals(key)) return "调整显示";
        if ("wall_carousel".equals(key)) return "壁纸轮播";
        if ("wall_garden".equals(key)) return "菜园的背景";
        if ("wall_immerse".equals(key)) return "沉浸页的背景";
        return null;
    }

    /**
     * Builds the "add" tile with a tinted plus icon. On the carousel page it also shows a subtitle
     * saying images or videos are accepted; the listener receives the carousel flag with action
     * code 2.
     */
    public final LinearLayout buildAddTile(boolean carousel) {
        ImageView plus = new ImageView(activity);
        plus.setImageResource(R.drawable.ic_plus);
        plus.setImageTintList(ColorStateList.valueOf(UiStyle.highlightColor));
        plus.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return buildTile(plus, "添加", carousel ? "图片或视频" : null, false,
                new WallOptionClickListener(this, carousel, 2), null);
    }

    /**
     * WallpaperUtils.checkCapacity returns a message when the library cannot take more, and null
     * otherwise. A non-null message is shown in a dialog and stops the add; otherwise the source
     * picker opens with the image or video spec.
     */
    public final void onAddClick(boolean video) {
        String full = WallpaperUtils.checkCapacity(activity, 0L);
        if (full != null) {
            viewBuilder.createDialog()
                    .setTitle("壁纸库满了")
                    .setMessage(full)
                    .setPositiveButton("知道了", null)
                    .show();
            return;
        }
        ImagePicker.showPickSourceDialog(this, pickerSpec(video));
    }

    /**
     * Small white label on a translucent black rounded background, drawn over thumbnails. It is
     * used for a video's duration and for the ⋯ menu button.
     */
    public final TextView buildChip(String text) {
        TextView badge = UiStyle.createTextView(activity, text, 11, 0xFFFFFFFF);
        badge.setBackground(UiStyle.createRoundedDrawable(activity, 0x8C000000, 6));
        badge.setPadding(UiStyle.dpToPx(activity, 5), 0,
                UiStyle.dpToPx(activity, 5), 0);
        return badge;
    }

    /**
     * Builds the garden page (immerse false) or the immersive page (immerse true). The page has
     * follow tiles, the user's library images and the built-in textures. The key currently stored
     * for that page is compared with each tile's key to mark the selected tile.
     */
    public final void buildBackgroundPage(boolean immerse) {
        LayoutConfig config = pendingGroup.getRecipe();
        boolean dark = UiStyle.themeConfig.isDark;
        ThemeColors colors = ThemeColors.fromSeed(config.accent, dark);
        String current = immerse ? config.immerseBg : config.gardenBg;
        // True when the stored background is a picture of its own. If it is not, the page is
        // treated as following, either the cover blur or the home page.
        boolean ownPicture = WallpaperRenderer.isWallpaperAvailable(activity, current);
        addSettingRow(immerse ? "沉浸页的背景" : "菜园的背景",
                immerse
                        ? "默认是正在放的这首歌的封面糊开的颜色。也可以跟导航页用同一张，或者单独选一张图。"
                        : "默认跟导航页同一张。也可以单独选一张图，进菜园时淡过去。");
        // Thumbnails are loaded at 144x54 dp, matching the 54 dp image height that buildTile gives
        // every tile.
        int thumbW = UiStyle.dpToPx(activity, 144);
        int thumbH = UiStyle.dpToPx(activity, 54);
        ArrayList<View> followTiles = new ArrayList<>();
        if (immerse) {
            ImageView coverImg = new ImageView(activity);
            bindSpecial(coverImg, "music");
            // The cover-blur tile is selected only when the immersive page has neither its own
            // picture nor "home" stored.
            followTiles.add(buildTile(coverImg, "封面虚化", "跟着歌换",
                    !ownPicture && !"home".equals(current), new MenuClickListener(this, 11), null));
        }
        ImageView homeImg = new ImageView(activity);
        homeImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Resolved with null cover art, so a home wallpaper set to music previews its no-music
        // picture here. "system" and "music" keys are drawn by bindSpecial, and "none" becomes a
        // plain fill in the accent's primary color.
        String homeKey = resolveKey(null, config, dark);
        if (!bindSpecial(homeImg, homeKey)) {
            if ("none".equals(homeKey)) {
                homeImg.setBackgroundColor(colors.primaryColor);
            } else {
                loadImage(homeImg, homeKey, colors, thumbW, thumbH);
            }
        }
        // Selection differs by page. The immersive page marks this tile only for an explicit
        // "home", while the garden page marks it whenever no picture of its own is set.
        followTiles.add(buildTile(homeImg, "跟导航页", "和桌面同一张",
                immerse ? "home".equals(current) : !ownPicture,
                new WallOptionClickListener(this, immerse, 7), null));
        layoutGrid(followTiles);
        addSectionHeader(null, "我的图片");
        ArrayList<View> mineTiles = new ArrayList<>();
        ImageView plus = new ImageView(activity);
        plus.setImageResource(R.drawable.ic_plus);
        plus.setImageTintList(ColorStateList.valueOf(UiStyle.highlightColor));
        plus.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mineTiles.add(buildTile(plus, "添加图片", null, false,
                new WallOptionClickListener(this, immerse, 8), null));
        for (MediaItem item : (List<MediaItem>) WallpaperUtils.loadItems(activity)) {
            // Videos only play on the home page.
            if (item.isVideo()) {
                continue;
            }
            String key = "lib:" + item.sourcePath;
            ImageView img = new ImageView(activity);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            loadImage(img, key, colors, thumbW, thumbH);
            // Library images pass action code 1 and built-in textures pass code 0 to
            // ParamClickListener, along with the "lib:" or "builtin:" key that gets stored.
            mineTiles.add(buildTile(img, labelOf(key), null, key.equals(current),
                    new ParamClickListener(this, immerse, key, 1), null));
        }
        layoutGrid(mineTiles);
        addSectionHeader(null, "内置");
        ArrayList<View> builtinTiles = new ArrayList<>();
        int[] variantOrder = WallpaperRenderer.textureOrder;
        // Shows the first six entries of WallpaperRenderer.textureOrder, and labels each one by
        // its index into textureNames rather than by its position in the order.
        for (int order = 0; order < 6; order++) {
            int texIndex = variantOrder[order];
            String key = "builtin:" + texIndex;
            ImageView img = new ImageView(activity);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            loadImage(img, key, colors, thumbW, thumbH);
            builtinTiles.add(buildTile(img, WallpaperRenderer.textureNames[texIndex], null,
                    key.equals(current), new ParamClickListener(this, immerse, key, 0), null));
        }
        layoutGrid(builtinTiles);
        showHint(immerse
                ? "视频和轮播只给导航页用。单独选的图一张白天夜间都用，夜里按亮度自动压暗；上面会盖一层暗色，白字歌词看得清。"
                : "视频和轮播只给导航页用。单独选的图一张白天夜间都用，夜里按亮度自动压暗，再叠菜园页里的「壁纸压暗」。");
    }

    /**
     * Summary line for a carousel, such as the number of picks, how often it changes, and whether
     * order is random. Intervals of 1440 minutes or more are shown as daily. Otherwise the label
     * is looked up by the interval's index in REFRESH_MINUTES, and any negative index is clamped
     * to 0, so the first label is used.
     */
    public final String carouselSummary(LayoutConfig config, boolean dark) {
        int picks = WallpaperRenderer.getAvailableWallpapers(activity, config, dark).size();
        int minutes = dark ? config.carouselNightMin : config.carouselDayMin;
        String every = minutes >= 1440 ? "每天换"
                : "每 " + LayoutConfig.REFRESH_LABELS[
                        Math.max(0, indexOfValue(minutes, 1, LayoutConfig.REFRESH_MINUTES))] + "换";
        return "轮播 · " + picks + " 张 · " + every
                + ((dark ? config.carouselShuffleNight : config.carouselShuffleDay) ? "、随机" : "");
    }

    /**
     * Asks before deleting a library item. When the item is in use, the message says what each
     * side falls back to. When it is not in use, the message warns that the file is removed for
     * good. The confirm button passes the item and its key to DialogClickListener with action 14.
     */
    public final void confirmDelete(MediaItem item) {
        String key = "lib:" + item.sourcePath;
        LayoutConfig config = pendingGroup.getRecipe();
        boolean day = key.equals(config.wallpaperDay);
        boolean night = key.equals(config.wallpaperNight);
        // Three cases. If the day side uses the item, day reverts to the default built-in texture,
        // and night either reverts too (when it also uses the item), keeps following (when set to
        // follow) or is left alone. If only night uses it, night goes back to following day.
        String then = day
                ? "白天会换回内置的「叶影」"
                        + (night ? "，夜间改回「跟随白天」。"
                                : "follow".equals(config.wallpaperNight)
                                        ? "，夜间跟着用它的深色版。" : "。")
                : "夜间会改回「跟随白天」。";
        viewBuilder.createDialog()
                .setTitle("删掉「" + item.title + "」？")
                .setMessage(day || night
                        ? "它正在用。删掉之后" + then
                        : "文件会从这台机器上删掉，找不回来。")
                .setPositiveButton("删掉", new DialogClickListener(this, item, key, 14))
                .setNegativeButton("算了", null)
                .show();
    }

    /**
     * Starts copying a picked file into the wallpaper library on the background thread. The side
     * flags and pendingKey are captured first, so the completion callback applies the result to
     * the state at the time of the pick even if the fields change while the copy runs.
     */
    public final void saveImport(Uri uri, boolean isVideo, MediaMeta meta) {
        int[] size = screenSize();
        boolean dark = darkMode;
        boolean wasDayMode = dayMode;
        boolean wasNightActive = nightActive;
        // Only image imports carry a key to apply afterwards. The field is cleared either way so a
        // later import cannot reuse it.
        String key = isVideo ? null : pendingKey;
        pendingKey = null;
        showMessage("正在存进壁纸库…");
        AppExecutors.runOnDownloadThread(
                new BackgroundFetchTask(
                        this,
                        uri,
                        isVideo,
                        meta),
                new WallpaperAppliedCallback(this, key, wasDayMode, wasNightActive, dark, size), new SettingsCallback(this, 2));
    }

    /**
     * Shows a progress message and hands the picked Uri to MediaInfoLoader on the background
     * thread. A LoadCallback with code 3 receives the video flag for the failure path.
     */
    public final void processPicked(Uri uri, boolean isVideo) {
        showMessage(isVideo ? "正在检查视频…" : "正在处理图片…");
        MediaInfoLoader metadata =
                new MediaInfoLoader(this, uri, isVideo);
        MediaInfoLoader resultHandler =
                new MediaInfoLoader(this, isVideo, uri);
        LoadCallback errorHandler = new LoadCallback(this, isVideo, 3);
        AppExecutors.runOnDownloadThread(metadata, resultHandler, errorHandler);
    }

    /**
     * Builds one preview card. selected outlines it in the highlight color, and open makes it
     * clickable with a ripple that switches the page to that side. A rendered thumbnail is shown
     * when cached; otherwise a render is queued. Below the thumbnail sits a caption row with the
     * label and a summary of what that side shows.
     */
    public final LinearLayout buildPreviewCard(LayoutConfig config, boolean dark, String label,
            boolean selected, boolean open) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        // The padding shrinks by 1 dp when the stroke grows by 1 dp, so padding plus stroke stays
        // 9 dp and the thumbnail does not shift when selection changes.
        int inset = UiStyle.dpToPx(activity, selected ? 7 : 8);
        card.setPadding(inset, inset, inset, inset);
        Drawable plain = UiStyle.createStrokedDrawable(activity, selected ? UiStyle.selectedFillColor : 0,
                12, selected ? UiStyle.highlightColor : UiStyle.trackColor, selected ? 2 : 1);
        card.setBackground(open ? UiStyle.createRipple(activity, plain, 12) : plain);
        int[] size = screenSize();
        // The aspect ratio follows the screen's height/width but is capped at 1.25. A 1080x2400
        // portrait screen (2.22) gets 1.25, while a 2400x1080 landscape screen gets 0.45.
        ViewGroup frame = new AspectFrameLayout(activity,
                Math.min(1.25f, size[1] / (float) size[0]));
        ImageView preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setBackground(UiStyle.createRoundedDrawable(activity,
                ThemeColors.fromSeed(config.accent, dark).primaryColor, 8));
        preview.setClipToOutline(true);
        frame.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // When the effective mode is the system wallpaper, a tablet icon is laid over the center,
        // because the rendered preview is only a color for that mode.
        if ("system".equals(WallpaperRenderer.getEffectiveMode(config, dark))) {
            ImageView systemMark = new ImageView(activity);
            systemMark.setImageResource(R.drawable.ic_tablet_wall);
            systemMark.setImageTintList(ColorStateList.valueOf(0xCCFFFFFF));
            int markSize = UiStyle.dpToPx(activity, 28);
            frame.addView(systemMark, new FrameLayout.LayoutParams(markSize, markSize,
                    Gravity.CENTER));
        }
        card.addView(frame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        MediaSessionHub hub = themeHolder;
        // Live album art is used only when a media session exists. Otherwise art stays null, and
        // resolveKey then turns "music" into its no-music fallback.
        Bitmap hubArt = hub != null && hub.hasSession() ? hub.getAlbumArt() : null;
        String key = resolveKey(hubArt, config, dark);
        int[] cardSize = screenSize();
        int cardW = 640;
        // Renders at a fixed width of 640 px with the card's ratio. A 1080x2400 screen gives
        // round(1.25 * 640) = 800, so the key holds "640x800".
        int cardH = Math.round(
                Math.min(1.25f, cardSize[1] / (float) cardSize[0]) * cardW);
        File file = WallpaperRenderer.getWallpaperFile(activity, key, dark);
        // Everything that changes the rendered thumbnail goes into the cache key.
        String cacheKey = key + "|" + dark + "|" + cardW + "x" + cardH + "|"
                + config.accent + "|" + config.wallpaperDim
                + (WallpaperRenderer.isFollowingAvailable(activity, config, dark)
                        ? "|nd" + config.wallpaperNightDim : "")
                + WallpaperRenderer.getWallpaperSignature(activity, key)
                + (file != null ? "|" + file.lastModified() : "")
                + ("music".equals(key)
                        ? "|" + System.identityHashCode(hubArt) + config.wallMusicFit : "")
                + ("system".equals(key) ? "|" + WallpaperRenderer.getSystemWallpaperColor(activity) : "");
        // A hit also refreshes this side's entry in thumbnailCache, so a later miss on the same
        // side has a recent picture to show.
        Bitmap cached = (Bitmap) bitmapCache.get(cacheKey);
        if (cached != null) {
            thumbnailCache[dark ? 1 : 0] = cached;
            preview.setImageBitmap(cached);
        } else {
            // Show the last thumbnail for this side until the new one is rendered.
            if (thumbnailCache[dark ? 1 : 0] != null) {
                preview.setImageBitmap(thumbnailCache[dark ? 1 : 0]);
            }
            // PreviewRenderTask renders with the key and art resolved above. ImageResultHandler
            // receives the same cache key, the side index and the target view, so it can fill the
            // cache and the preview when the render returns.
            AppExecutors.runOnDownloadThread(
                    new PreviewRenderTask(
                            this,
                            config,
                            dark,
                            key,
                            hubArt,
                            cardH),
                    new ImageResultHandler(this, cacheKey, dark ? 1 : 0, preview),
                    null);
        }
        LinearLayout captionRow = viewBuilder.newRow();
        captionRow.addView(UiStyle.createBoldTextView(activity, label, 15,
                selected ? UiStyle.highlightColor : UiStyle.inactiveTextColor));
        String setting = dark ? config.wallpaperNight : config.wallpaperDay;
        String caption;
        // A night card set to follow describes the day choice. The carousel gets its day summary.
        // "auto dimmed" is appended when following is available; otherwise built-in textures get a
        // "dark" suffix, and an unused day wallpaper says so under automatic switching.
        if (dark && "follow".equals(setting)) {
            if (isFixedTheme(config)) {
                String dayWallpaper = config.wallpaperDay;
                String base = "carousel".equals(dayWallpaper)
                        ? carouselSummary(config, false) : labelOf(dayWallpaper);
                caption = WallpaperRenderer.isFollowingAvailable(activity, config, true)
                        ? base + " · 自动调暗"
                        : dayWallpaper.startsWith("builtin:")
                                ? base + "（深色）" : base;
            } else {
                caption = WallpaperRenderer.isFollowingAvailable(activity, config, true)
                        ? "跟随白天 · 自动调暗"
                        : "none".equals(config.wallpaperDay)
                                ? "跟随白天 · 不用壁纸"
                                : "跟随白天 · " + labelOf(config.wallpaperDay) + "（深色）";
            }
        } else {
            // Any other setting is labelled directly, or summarized when it is a carousel.
            caption = "carousel".equals(setting)
                    ? carouselSummary(config, dark) : labelOf(setting);
        }
        TextView summary = UiStyle.createTextView(activity, caption, 13, UiStyle.disabledColor);
        summary.setSingleLine(true);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        summary.setGravity(Gravity.END);
        LinearLayout.LayoutParams summaryParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        summaryParams.leftMargin = UiStyle.dpToPx(activity, 10);
        captionRow.addView(summary, summaryParams);
        LinearLayout.LayoutParams captionParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        captionParams.topMargin = UiStyle.dpToPx(activity, 6);
        card.addView(captionRow, captionParams);
        if (open) {
            card.setOnClickListener(new WallOptionClickListener(this, dark, 6));
        }
        return card;
    }

    /**
     * Label for a garden or immersive background. "home" on the immersive page and any key without
     * an available picture read as following. The fallback is the cover-blur label for the
     * immersive page (dark true) and the follow-home label for the garden.
     */
    public final String labelFor(String key, boolean dark) {
        if (dark && "home".equals(key)) return "跟导航页";
        if (!WallpaperRenderer.isWallpaperAvailable(activity, key)) return dark ? "封面虚化" : "跟导航页";
        return labelOf(key);
    }

    /**
     * Commits a wallpaper choice for one side. It returns early on the immersive path when night
     * already follows day and the key equals the day key, where "custom" is compared as
     * "custom:day".
     */
    public final void applyChoice(String key, boolean dark, boolean immerse) {
        LayoutConfig config = pendingGroup.getRecipe();
        String current = dark ? config.wallpaperNight : config.wallpaperDay;
        // Picking the day wallpaper again for a following night changes nothing.
        if (immerse && dark && "follow".equals(current)
                && key.equals("custom".equals(config.wallpaperDay)
                        ? "custom:day" : config.wallpaperDay)) {
            return;
        }
        commitWallpaper(key, dark);
    }

    /**
     * Builds the picker request. Kind 2 is video and kind 1 is image; the kind selects the MIME
     * filter, the accepted extensions from ImagePicker.mediaExtensionsFor and the label.
     * UriConsumer receives the picked Uri together with the video flag.
     */
    public final PickRequest pickerSpec(boolean video) {
        int kind = video ? 2 : 1;
        return new PickRequest(
                video ? 4 : 3,
                video ? "video/*" : "image/*",
                null, kind,
                ImagePicker.mediaExtensionsFor(kind),
                video ? "视频" : "图片",
                new UriConsumer(this, video));
    }

    @Override
    public final boolean isHandled(String key) {
        // "wall_adjust" reopens the page stored in currentKey. The other three sub-pages reopen
        // the main "wall" page. Any other key returns false so the caller handles it.
        if ("wall_adjust".equals(key)) {
            openPage(currentKey);
            return true;
        }
        if (!"wall_carousel".equals(key) && !"wall_garden".equals(key) && !"wall_immerse".equals(key)) {
            return false;
        }
        openPage("wall");
        return true;
    }

    /**
     * Turns the stored setting into a key that can be drawn. A carousel resolves to its current
     * pick, or "builtin:0" when nothing is picked. Music without art resolves to its fallback
     * picture. Any key WallpaperRenderer does not recognize also ends as "builtin:0", so callers
     * never get an unknown key.
     */
    public final String resolveKey(Bitmap art, LayoutConfig config, boolean dark) {
        String key = WallpaperRenderer.getEffectiveMode(config, dark);
        if ("carousel".equals(key)) {
            key = WallpaperRenderer.pickCarouselWallpaper(
                            activity,
                            config,
                            WallpaperRenderer.isCarouselEnabled(config, dark));
            if (key == null) key = "builtin:0";
        }
        // Without live cover art, music shows the picture used when nothing is playing.
        if ("music".equals(key) && art == null) {
            key = WallpaperRenderer.resolveWallpaperKey(activity, config);
        }
        return WallpaperRenderer.isKnownWallpaper(activity, key) ? key : "builtin:0";
    }

    @Override
    public final void onItemClick(String key) {
        // "wall" and any unrecognized key fall through to the main page.
        switch (key) {
            case "wall_immerse":
                buildBackgroundPage(true);
                break;
            case "wall_carousel":
                buildCarouselPage();
                break;
            case "wall_adjust":
                showCrop();
                break;
            case "wall_garden":
                buildBackgroundPage(false);
                break;
            default:
                buildWallPage();
                break;
        }
    }

    /**
     * Lets the user tick library items for the current side's carousel. Tick order sets play
     * order, and the page also holds the interval, the order mode and the button that turns the
     * carousel on. The carousel lists hold source paths, which is why tiles are matched by
     * item.sourcePath.
     */
    private void buildCarouselPage() {
        LayoutConfig config = pendingGroup.getRecipe();
        boolean night = nightActive;
        boolean fixed = isFixedTheme(config);
        // True when the side shown here already uses the carousel. In that case the bottom row
        // shows a note instead of the button that turns it on.
        boolean inUse = "carousel".equals(night ? config.wallpaperNight : config.wallpaperDay);
        ThemeColors colors = ThemeColors.fromSeed(config.accent, night);
        List<String> picked = WallpaperRenderer.getAvailableWallpapers(activity, config, night);
        addSettingRow(fixed ? "轮播哪几张"
                : night ? "夜间轮播哪几张" : "白天轮播哪几张", null);
        List<MediaItem> items = WallpaperUtils.loadItems(activity);
        ArrayList<View> tiles = new ArrayList<>();
        tiles.add(buildAddTile(true));
        // With an empty library only the add tile and a hint are shown. The interval, order and
        // activation rows are skipped.
        if (items.isEmpty()) {
            layoutGrid(tiles);
            showHint("还没导进来图片或视频。点「添加」加几张，加进来的会直接勾上。");
            return;
        }
        int thumbW = UiStyle.dpToPx(activity, 144);
        int thumbH = UiStyle.dpToPx(activity, 54);
        for (MediaItem item : items) {
            ImageView img = new ImageView(activity);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String key = "lib:" + item.sourcePath;
            loadImage(img, key, colors, thumbW, thumbH);
            // The position in the pick list is the play order. An item at index 2 is shown as the
            // third pick, and -1 means it is not ticked.
            int position = picked.indexOf(item.sourcePath);
            String label = item.isVideo() ? "视频" : "图片";
            if (position >= 0) {
                label = "第 " + (position + 1) + " 张 · " + label;
            }
            tiles.add(buildTile(img, item.title, label, position >= 0,
                    new ToggleClickListener2(this, night, item), null));
        }
        layoutGrid(tiles);
        showHint("点一下勾上，再点一下取消；按顺序轮时按勾的先后。");
        int minutes = night ? config.carouselNightMin : config.carouselDayMin;
        // IntSettingSetter code 0 writes the interval and code 1 below writes the order mode. Both
        // receive the night flag so the matching day or night field changes.
        addToggleRow("多久换一张", LayoutConfig.REFRESH_LABELS,
                indexOfValue(minutes, 1, LayoutConfig.REFRESH_MINUTES),
                new IntSettingSetter(this, night, 0));
        addNote("carMin",
                "图片按亮屏的时间算，熄屏、锁屏时不算；「每天」是过了零点换一张。视频不按时间，放完一遍就换下一张。换的时候慢慢淡过去。");
        // Videos ignore the interval and advance when they finish playing, so a warning appears
        // whenever at least one ticked item is a video.
        int videos = WallpaperRenderer.countSelectedVideos(activity, config, night);
        if (videos > 0) {
            showHint("勾的里面有 " + videos
                    + " 段视频：视频不按上面的时间，放完一遍才换下一张。想按时间换，只勾图片。");
        }
        addToggleRow("顺序", new String[] { "按顺序", "随机" },
                night ? (config.carouselShuffleNight ? 1 : 0) : (config.carouselShuffleDay ? 1 : 0),
                new IntSettingSetter(this, night, 1));
        addNote("carOrder", "随机：一轮里每张都轮到一次才会重复。");
        // A single pick never changes, so the user is reminded that at least two are needed.
        if (picked.size() == 1) {
            showHint("只勾了一张，就一直是它；勾两张以上才会换。");
        }
        LinearLayout actionRow = viewBuilder.newRow();
        if (inUse) {
            actionRow.addView(UiStyle.createTextView(activity,
                    (fixed ? "" : night ? "夜间" : "白天")
                            + "正在用轮播。想换回一张，回上一页点那一张就行。",
                    14, UiStyle.disabledColor));
        } else {
            actionRow.addView(UiStyle.createButton(activity, "用轮播", true,
                    new WallOptionClickListener(this, night, 1)));
        }
        container.addView(wrapInCard(actionRow), viewBuilder.topMarginParams(12));
    }

    /**
     * Builds the main wallpaper page. In order it adds the day and night preview cards, controls
     * for the current choice, links to the garden and immersive pages, the library grid, built-in
     * textures, dynamic choices, and the mask and dim toggles. Tile selection is marked by
     * comparing each key with the stored setting for the side being chosen.
     */
    private void buildWallPage() {
        String pending = pendingSelection;
        pendingSelection = null;
        if (pending != null) {
            container.post(new DeferredAction3(this, pending, 0));
        }
        LayoutConfig config = pendingGroup.getRecipe();
        boolean day = "custom".equals(config.wallpaperDay);
        boolean night = "custom".equals(config.wallpaperNight);
        // When either side still stores a plain "custom" value, LoadSettingsTask runs in the
        // background with both flags. Its result reaches SettingsCallback with code 1.
        if (day || night) {
            AppExecutors.runOnDownloadThread(
                    new LoadSettingsTask(this, day, night),
                    new SettingsCallback(this, 1),
                    null);
        }
        boolean fixed = isFixedTheme(config);
        // With a fixed theme only one side exists, so the side being chosen is forced to match the
        // theme.
        if (fixed) {
            darkMode = "dark".equals(config.theme);
        }
        boolean showDark = darkMode;
        ThemeColors colors = ThemeColors.fromSeed(config.accent, showDark);
        String current = showDark ? config.wallpaperNight : config.wallpaperDay;
        // Under a fixed dark theme, a night side set to follow is shown as the day key itself, so
        // the day wallpaper's tile is marked as selected.
        if (fixed && showDark && "follow".equals(current)) {
            current =
                    "custom".equals(config.wallpaperDay)
                            ? "custom:day" : config.wallpaperDay;
        }
        addSettingRow("现在用的", fixed ? null
                : "主题会自动切换：浅色时用白天那张，深色时用夜间那张。"
                        + "点一张，下面就给它选。");
        LinearLayout previewRow = viewBuilder.newRow();
        previewRow.setGravity(Gravity.TOP);
        boolean narrow = compact;
        // A fixed theme shows one non-clickable card plus a note and a button that leads to the
        // theme settings. Automatic switching shows two clickable cards, with the selected one
        // matching the current side.
        if (fixed) {
            boolean nightStyle = "dark".equals(config.theme);
            previewRow.addView(buildPreviewCard(config, nightStyle, "壁纸", true, false),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            ViewGroup sideColumn = AppUtils.createLayout(LinearLayout.VERTICAL, activity);
            TextView note = UiStyle.createTextView(activity,
                    "主题现在固定「" + (nightStyle ? "深色" : "浅色")
                            + "」。改成自动切换后，这里会分白天、夜间两张。",
                    13, UiStyle.hintColor);
            note.setLineSpacing(0, 1.35f);
            sideColumn.addView(note);
            LinearLayout.LayoutParams unfoldParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            unfoldParams.topMargin = UiStyle.dpToPx(activity, 8);
            sideColumn.addView(viewBuilder.addButton("去主题",
                            new MenuClickListener(this, 10)),
                    unfoldParams);
            LinearLayout.LayoutParams sideParams =
                    new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, narrow ? 1f : 1.6f);
            sideParams.leftMargin = UiStyle.dpToPx(activity, 14);
            previewRow.addView(sideColumn, sideParams);
        } else {
            previewRow.addView(buildPreviewCard(config, false, "白天", !darkMode, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams nightParams =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            nightParams.leftMargin = UiStyle.dpToPx(activity, 12);
            previewRow.addView(buildPreviewCard(config, true, "夜间", darkMode, true),
                    nightParams);
            // On wide layouts an empty weighted view keeps the two cards from stretching across
            // the whole row.
            if (!narrow) {
                previewRow.addView(
                        new View(activity),
                        new LinearLayout.LayoutParams(0, 1, 0.6f));
            }
        }
        container.addView(previewRow, viewBuilder.topMarginParams(8));
        if ("follow".equals(current)) {
            showHint("跟随白天：夜里用白天那张。内置款换成它的深色版，"
                    + "自己的图片、视频和音乐封面按亮度自动调暗（深浅在下面「看得清」里调）。");
        } else {
            // A library item in use gets adjust, rename and delete buttons. Music gets its fit
            // toggle and no-music fallback. System gets a link to system settings. A carousel gets
            // its summary and an edit button.
            MediaItem customItem = WallpaperRenderer.findLibraryItem(activity, current);
            if (customItem != null) {
                LinearLayout imageRow = viewBuilder.newRow();
                imageRow.addView(UiStyle.createBoldTextView(activity, labelOf(current), 15,
                        UiStyle.inactiveTextColor));
                imageRow.addView(
                        viewBuilder.addButton("调整显示",
                                new ActionClickListener3(this, customItem, 1)),
                        viewBuilder.leftMarginParams(14));
                imageRow.addView(
                        viewBuilder.addButton("改名", new ActionClickListener3(this, customItem, 2)),
                        viewBuilder.leftMarginParams(8));
                imageRow.addView(createTextButton("删除",
                        new ActionClickListener3(this, customItem, 3)),
                        viewBuilder.leftMarginParams(8));
                container.addView(wrapInCard(imageRow), viewBuilder.topMarginParams(12));
            } else if ("music".equals(current)) {
                addToggleRow("封面显示方式", LayoutConfig.FRAME_LABELS,
                        SettingsUiBuilder.indexOfOr(LayoutConfig.BLUR_MODES, config.wallMusicFit, 0),
                        new SettingIndexSetter(this, 2));
                addLabeledButtonRow("没在放歌时", labelOf(
                                WallpaperRenderer.resolveWallpaperKey(activity, config)),
                        "换一张", new MenuClickListener(this, 6));
                // Cover art needs notification access unless the app runs with a system UID, in
                // which case the hint is skipped.
                if (!MapLaunchHelper.isSystemUid()) {
                    showHint("要开「通知使用权」才拿得到封面。");
                }
            } else if ("system".equals(current)) {
                addLabeledButtonRow("系统壁纸", "在系统设置里换", "去换",
                        new MenuClickListener(this, 7));
            } else if ("carousel".equals(current)) {
                boolean carouselDark = WallpaperRenderer.isCarouselEnabled(config, showDark);
                addLabeledButtonRow("轮播", carouselSummary(config, carouselDark),
                        "修改", new WallOptionClickListener(this, carouselDark, 3));
            }
        }
        addSectionHeader(null, "菜园、沉浸页");
        addLabeledButtonRow("菜园", labelFor(config.gardenBg, false), "更换", new MenuClickListener(this, 8));
        addLabeledButtonRow("沉浸页", labelFor(config.immerseBg, true), "更换", new MenuClickListener(this, 9));
        addSettingRow(fixed ? "选一张" : (showDark ? "给夜间选一张" : "给白天选一张"), null);
        List<MediaItem> items = WallpaperUtils.loadItems(activity);
        String subtitle = items.isEmpty()
                ? "我的图片和视频" : "我的图片和视频 · " + items.size();
        // The shortcut to the carousel appears only when the library holds at least two items,
        // since one pick would never change.
        TextView addLink = items.size() >= 2
                ? viewBuilder.addButton("勾几张轮着换",
                        new WallOptionClickListener(this, showDark, 4))
                : null;
        addSectionHeader(addLink, subtitle);
        ArrayList<View> rowTiles = new ArrayList<>();
        rowTiles.add(buildAddTile(false));
        // Collapsed, the grid shows at most six library items. The "wallMine" entry in
        // expandedKeys keeps the list expanded across rebuilds.
        boolean expanded = expandedKeys.contains("wallMine");
        List<MediaItem> itemsView = new ArrayList<>(
                expanded || items.size() <= 6 ? items : items.subList(0, 6));
        if (!expanded && items.size() > 6) {
            // Keep the wallpaper in use visible in the collapsed list.
            MediaItem userChoice = WallpaperRenderer.findLibraryItem(activity, current);
            boolean listed = false;
            for (MediaItem item : itemsView) {
                if (userChoice != null && item.sourcePath.equals(userChoice.sourcePath)) listed = true;
            }
            if (userChoice != null && !listed) {
                // With ten items where the one in use is ninth, the collapsed grid shows items one
                // to five, then the ninth in the last slot.
                itemsView.set(itemsView.size() - 1, userChoice);
            }
        }
        int thumbW = UiStyle.dpToPx(activity, 144);
        int thumbH = UiStyle.dpToPx(activity, 54);
        for (MediaItem item : itemsView) {
            String key = "lib:" + item.sourcePath;
            FrameLayout cell = new FrameLayout(activity);
            cell.setBackground(
                    UiStyle.createRoundedDrawable(activity, UiStyle.accentColor, 8));
            ImageView img = new ImageView(activity);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            loadImage(img, key, colors, thumbW, thumbH);
            cell.addView(img, new FrameLayout.LayoutParams(-1, -1));
            if (item.isVideo()) {
                // Duration is rounded to whole seconds and never negative. For example, 95400 ms
                // gives 95 s, shown as "1:35".
                long durSec = Math.max(0L, Math.round(item.durationMs / 1000.0));
                TextView dur = buildChip("▶ " + String.format(Locale.ROOT, "%d:%02d", durSec / 60L, durSec % 60L));
                FrameLayout.LayoutParams durParams =
                        new FrameLayout.LayoutParams(
                                -2, -2, Gravity.BOTTOM | Gravity.START);
                durParams.bottomMargin = UiStyle.dpToPx(activity, 4);
                durParams.leftMargin = durParams.bottomMargin;
                cell.addView(dur, durParams);
            }
            TextView moreButton = buildChip("⋯");
            moreButton.setGravity(Gravity.CENTER);
            // The ⋯ chip opens the item menu. The tile's own click applies the item with code 1,
            // and a long press goes to LongPressHandler.
            moreButton.setOnClickListener(new ToggleClickListener2(this, item, fixed));
            FrameLayout.LayoutParams moreParams =
                    new FrameLayout.LayoutParams(
                            UiStyle.dpToPx(activity, 30),
                            UiStyle.dpToPx(activity, 22),
                            Gravity.TOP | Gravity.END);
            moreParams.rightMargin = UiStyle.dpToPx(activity, 3);
            moreParams.topMargin = moreParams.rightMargin;
            cell.addView(moreButton, moreParams);
            rowTiles.add(buildTile(cell, item.title, null,
                    key.equals(current), new OrientationToggleListener(this, showDark, key,
                            fixed, 1),
                            new LongPressHandler(this, item, fixed)));
        }
        // The expand or collapse tile appears only when there are more than six items, so the
        // collapsed view has something hidden.
        if (items.size() > 6) {
            ImageView toggleIcon = new ImageView(activity);
            setIconResource(toggleIcon, expanded ? R.drawable.ic_back : R.drawable.ic_next);
            rowTiles.add(buildTile(toggleIcon,
                    expanded ? "收起" : "全部 " + items.size() + " 个",
                    null, false,
                    new WallOptionClickListener(this, expanded, 5), null));
        }
        layoutGrid(rowTiles);
        // 524288000 bytes is 500 MiB, shown as the size limit, and 24 is shown as the item limit.
        // Both are fixed texts here and are not read from checkCapacity.
        showHint("壁纸库已用 "
                + WallpaperUtils.formatBytes(WallpaperUtils.getTotalBytes(activity)) + " / "
                + WallpaperUtils.formatBytes(524288000L)
                + "，共 " + items.size() + " / 24"
                + " 项。导进来的图片和视频都留在这台机器上，不跟着存档走。");
        int albumThumbW = UiStyle.dpToPx(activity, 144);
        int albumThumbH = UiStyle.dpToPx(activity, 54);
        addSectionHeader(null, "内置");
        ArrayList<View> builtinTiles = new ArrayList<>();
        int[] variantOrder = WallpaperRenderer.textureOrder;
        for (int order = 0; order < 6; order++) {
            int texIndex = variantOrder[order];
            String key = "builtin:" + texIndex;
            ImageView img = new ImageView(activity);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            loadImage(img, key, colors, albumThumbW, albumThumbH);
            builtinTiles.add(buildTile(img, WallpaperRenderer.textureNames[texIndex], null,
                    key.equals(current), new OrientationToggleListener(this, showDark, key,
                            fixed, 0), null));
        }
        // The plain tile needs no picture. Its fill is the accent's primary color, which is also
        // the color used where no wallpaper is drawn.
        View plainTile = new View(activity);
        plainTile.setBackgroundColor(colors.primaryColor);
        builtinTiles.add(buildTile(plainTile, "不用壁纸", null,
                "none".equals(current),
                new PlanDialogListener(this, showDark, fixed, 0), null));
        layoutGrid(builtinTiles);
        addSectionHeader(null, "跟着变的");
        ArrayList<View> specialTiles = new ArrayList<>();
        // The follow-day tile exists only for the night side under automatic switching. It
        // previews the day choice after resolving "custom" and carousel keys.
        if (showDark && !fixed) {
            ImageView followImg = new ImageView(activity);
            followImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String followKey = config.wallpaperDay;
            if ("custom".equals(followKey)) {
                followKey = "custom:day";
            }
            if ("carousel".equals(followKey)) {
                followKey = WallpaperRenderer.pickCarouselWallpaper(activity, config, false);
                if (followKey == null) followKey = "builtin:0";
            }
            if (!bindSpecial(followImg, followKey)) {
                if (!"none".equals(followKey)) {
                    // When day uses its own wallpaper or a carousel, the preview is dimmed by the
                    // night dim setting, matching how night will look. Otherwise -1 is passed.
                    int previewDim = WallpaperRenderer.hasWallpaper(activity, config.wallpaperDay)
                      || "carousel".equals(config.wallpaperDay)
                            ? config.wallpaperNightDim : -1;
                    viewBuilder.loadImage(followImg, followKey, colors, albumThumbW, albumThumbH,
                            previewDim);
                } else {
                    followImg.setBackgroundColor(colors.primaryColor);
                }
            }
            boolean following = "follow".equals(current);
            specialTiles.add(buildTile(followImg, "跟随白天", "用白天那张", following,
                    new MenuClickListener(this, 3), null));
        }
        ImageView musicImg = new ImageView(activity);
        bindSpecial(musicImg, "music");
        specialTiles.add(buildTile(musicImg, "音乐封面", "换歌自动换",
                "music".equals(current),
                new PlanDialogListener(this, showDark, fixed, 1), null));
        ImageView systemImg = new ImageView(activity);
        bindSpecial(systemImg, "system");
        specialTiles.add(buildTile(systemImg, "系统壁纸", "用系统设置里的",
                "system".equals(current),
                new PlanDialogListener(this, showDark, fixed, 2), null));
        List<String> carouselPool = WallpaperRenderer.getAvailableWallpapers(activity, config, showDark);
        ImageView carouselImg = new ImageView(activity);
        carouselImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // An empty carousel pool shows a generic image icon and an invitation to tick items.
        // Otherwise the tile shows the carousel's current pick and how many items it holds.
        String carouselThumb = carouselPool.isEmpty() ? null
                : WallpaperRenderer.pickCarouselWallpaper(activity, config, showDark);
        if (carouselThumb != null) {
            loadImage(carouselImg, carouselThumb, colors, albumThumbW, albumThumbH);
        } else {
            setIconResource(carouselImg, R.drawable.ic_image);
        }
        specialTiles.add(buildTile(carouselImg, "轮播",
                carouselPool.isEmpty() ? "勾几张轮着换" : carouselPool.size() + " 张轮着换",
                "carousel".equals(current),
                new WallOptionClickListener(this, showDark, 0), null));
        layoutGrid(specialTiles);
        addSettingRow("看得清", null);
        addToggleRow("遮罩深浅",
                new String[] { "不遮", "20%", "40%", "60%" },
                indexOfValue(config.wallpaperDim, 0, DIM_STEPS),
                new SettingIndexSetter(this, 0));
        // Night dim is offered only when following is available, and either the theme switches
        // automatically or it is fixed dark. Under a fixed light theme there is no night to dim.
        if (WallpaperRenderer.isFollowingAvailable(activity, config, true)
                && (!fixed || "dark".equals(config.theme))) {
            addToggleRow("夜间调暗", LayoutConfig.SPACING_LABELS, config.wallpaperNightDim,
                    new SettingIndexSetter(this, 1));
        }
        LinearLayout sharedRow = viewBuilder.newRow();
        sharedRow.addView(
                UiStyle.createTextView(activity,
                        "菜园里的壁纸压暗、Dock 透明和磨砂在各自的页里",
                        13, UiStyle.hintColor),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        sharedRow.addView(
                viewBuilder.addButton("去菜园",
                        new MenuClickListener(this, 4)),
                viewBuilder.leftMarginParams(10));
        sharedRow.addView(
                viewBuilder.addButton("去 Dock",
                        new MenuClickListener(this, 5)),
                viewBuilder.leftMarginParams(8));
        container.addView(sharedRow, viewBuilder.topMarginParams(12));
    }

    /**
     * The adjust page for one library item. It shows a preview using the item's fit and focus; in
     * cover mode dragging moves the focus. It also has the fit mode toggle, an optional zoom
     * input, a reset button and a done button. Changes reach saveCrop through the listener
     * objects.
     */
    private void showCrop() {
        MediaItem item = WallpaperUtils.findItem(activity, selectedLib);
        if (item == null) {
            addSettingRow("调整显示", null);
            showHint("这张壁纸已经不在壁纸库里了。");
            container.addView(UiStyle.createButton(activity, "返回", false,
                            new MenuClickListener(this, 0)),
                    wrapContentParams(18));
            return;
        }
        // Some items need a poster frame generated first. That is queued once per source path, and
        // SettingsCallback with code 0 receives the result.
        if (WallpaperUtils.needsPosterFrame(activity, item) && !item.sourcePath.equals(lastAdjustKey)) {
            lastAdjustKey = item.sourcePath;
            AppExecutors.runOnDownloadThread(new TaskCallback(28, this, item),
                            new SettingsCallback(this, 0), null);
        }
        File playback = WallpaperUtils.getPreviewFile(activity, item);
        // The key includes lastModified, so rewriting the preview file, such as after a poster
        // frame is made, forces a fresh decode.
        String pathKey = playback.getPath() + "|" + playback.lastModified();
        Bitmap base = (pathKey.equals(cachedPathKey) && cachedBitmap != null) ? cachedBitmap : null;
        if (base == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(playback.getPath(), options);
            // A bounds-only decode that yields no width means the file could not be read. base
            // then stays null and the page shows an error with a back button.
            if (options.outWidth > 0) {
                // Subsample so the longer side stays under 2048 before scaling to 1024.
                int sample = 1;
                while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= 1024) sample *= 2;
                // For a 4000x3000 file, 4000/2 = 2000 is still at least 1024, so sample doubles to
                // 2; 4000/4 = 1000 stops the loop. The 2000x1500 decode is then scaled down by
                // WallpaperUtils.scaleBitmap with 1024.
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sample;
                Bitmap decoded = BitmapFactory.decodeFile(playback.getPath(),
                        decodeOptions);
                if (decoded != null) {
                    cachedBitmap = WallpaperUtils.scaleBitmap(1024, decoded);
                    cachedPathKey = pathKey;
                    base = cachedBitmap;
                }
            }
        }
        int[] screen = screenSize();
        int sw = screen[0], sh = screen[1];
        addSettingRow("调整显示 · " + item.title, null);
        if (base == null) {
            showHint("这张壁纸的画面读不出来。");
            container.addView(UiStyle.createButton(activity, "返回", false,
                            new MenuClickListener(this, 1)),
                    wrapContentParams(18));
            return;
        }
        // The item's stored dimensions take priority over the decoded bitmap, which may have been
        // subsampled. The fit decision therefore uses the real asset size.
        float assetW = item.width > 0 ? item.width : base.getWidth();
        float assetH = item.height > 0 ? item.height : base.getHeight();
        String fit = WallpaperUtils.resolveFit(item.scaleMode, assetW, assetH, sw, sh);
        boolean cover = "cover".equals(fit);
        int previewW = UiStyle.dpToPx(activity, compact ? 300 : 480);
        // The preview keeps the screen's ratio. On a 1080x2400 screen, a width of 480 gives a
        // height of 1067, which is over the 360 cap, so the width becomes round(480*360/1067) =
        // 162 and the height 360.
        int previewH = Math.round((float) (sh * previewW) / sw);
        int maxH = UiStyle.dpToPx(activity, 360);
        if (previewH > maxH) {
            previewW = Math.round((float) (previewW * maxH) / previewH);
            previewH = maxH;
        }
        ImageView preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.FIT_XY);
        preview.setBackground(UiStyle.createStrokedDrawable(activity, Color.BLACK, 12,
                UiStyle.highlightColor, 2));
        preview.setClipToOutline(true);
        // Focus point shared as one two-element array by the redraw task, the drag listener and
        // the zoom listener, so each sees the others' updates without copying.
        float[] offset = { item.focusX, item.focusY };
        BitmapApplyTask redraw = new BitmapApplyTask(preview, base, previewW, previewH, item, offset);
        // Draws the preview once right away. The same task is handed to the touch listener so it
        // can draw again after each drag.
        redraw.run();
        LinearLayout.LayoutParams previewParams =
                new LinearLayout.LayoutParams(previewW, previewH);
        previewParams.topMargin = UiStyle.dpToPx(activity, 4);
        container.addView(preview, previewParams);
        if (cover) {
            showHint("在预览上拖动，选留哪一块。");
        }
        if (cover) {
            float[] drag = new float[4];
            preview.setOnTouchListener(new CropTouchListener(this, base, previewW, previewH, offset, item, drag, redraw));
        }
        // Stored fit values in the same order as the toggle labels. An unknown scaleMode shows the
        // first option, auto.
        String[] modeValues = { "auto", "cover", "contain" };
        addToggleRow("显示方式", new String[] { "自动", "铺满", "完整显示" },
                SettingsUiBuilder.indexOfOr(modeValues, item.scaleMode, 0),
                new IndexSelectListener(this, item, modeValues, 0));
        if ("auto".equals(item.scaleMode)) {
            showHint("自动：这张现在是「" + (cover ? "铺满" : "完整显示") + "」。");
        }
        if (cover) {
            float minimumScale = WallpaperUtils.computeScale(assetW, assetH, sw, sh);
            // A non-positive scale gives 1. Otherwise 1.5/scale is clamped to 1 through 3, so a
            // scale of 0.75 gives 2.0, passed as 200. The zoom field appears only when this value
            // exceeds 1.01.
            float minZoom = minimumScale <= 0f ? 1f : Math.max(1f, Math.min(3f, 1.5f / minimumScale));
            if (minZoom > 1.01f) {
                addIntInput("放大", Math.round(item.zoom * 100), 100, Math.round(minZoom * 100), "%",
                        new IndexSelectListener(this, item, offset, 1));
            }
        }
        LinearLayout buttonRow = viewBuilder.newRow();
        // ActionClickListener3 code 0 resets the focus to the center. The done button returns
        // through MenuClickListener code 2.
        buttonRow.addView(viewBuilder.addButton("恢复居中", new ActionClickListener3(this, item, 0)));
        buttonRow.addView(UiStyle.createButton(activity, "完成", true, new MenuClickListener(this, 2)),
                viewBuilder.leftMarginParams(10));
        container.addView(buttonRow, viewBuilder.topMarginParams(18));
    }

    /**
     * Rename dialog, pre-filled with the current title and the cursor at its end. Saving passes
     * the field and the item to DialogClickListener with code 15.
     */
    public final void renameDialog(MediaItem item) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(item.title);
        input.setSelection(input.getText().length());
        viewBuilder.createDialog()
                .setTitle("改个名字")
                .setView(input)
                .setPositiveButton("保存",
                        new DialogClickListener(this, input, item, 15))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Stores fit, focus and zoom for one item and clears the renderer cache so drawn wallpapers
     * pick up the change. A failure shows its message, but the activity is still refreshed when
     * applyToGlobal is set.
     */
    public final void saveCrop(MediaItem item, String scaleMode, float focusX, float focusY, float zoom,
                          boolean applyToGlobal) {
        try {
            WallpaperUtils.updateItem(activity, item.sourcePath, scaleMode, focusX, focusY, zoom);
            WallpaperRenderer.clearCache();
        } catch (Exception exception) {
            showMessage("没存上：" + exception.getMessage());
        }
        if (applyToGlobal) refreshActivity();
    }

    /**
     * Real pixel size of the default display, width first. Each side is clamped to at least 1, so
     * ratios such as height/width never divide by zero.
     */
    public final int[] screenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getSystemService(DisplayManager.class)
                .getDisplay(android.view.Display.DEFAULT_DISPLAY)
                .getRealMetrics(displayMetrics);
        return new int[] { Math.max(1, displayMetrics.widthPixels), Math.max(1, displayMetrics.heightPixels) };
    }

    /**
     * Writes a background for a secondary page. true sets the immersive page and false sets the
     * garden page, then the recipe is applied through AppUtils.applyState.
     */
    public final void setWallpaper(String key, boolean dark) {
        RecipeStore group = pendingGroup;
        LayoutConfig config = group.getRecipe();
        if (dark) config.immerseBg = key; else config.gardenBg = key;
        AppUtils.applyState(group, group.recipe);
    }

    /**
     * Sends the key and side to pendingGroup.load inside a LoadCallback with code 4, which
     * performs the actual write.
     */
    public final void commitWallpaper(String key, boolean dark) {
        LoadCallback commit = new LoadCallback(key, dark, 4);
        pendingGroup.load(commit);
    }

    /**
     * Draws the two dynamic keys and returns true when it handled one. "music" shows live cover
     * art when a session has one and a tinted note icon otherwise; "system" shows a tablet icon.
     * For any other key it returns false and the caller must load a picture.
     */
    public final boolean bindSpecial(ImageView view, String key) {
        if ("music".equals(key)) {
            MediaSessionHub hub = themeHolder;
            Bitmap art = hub != null && hub.hasSession() ? hub.getAlbumArt() : null;
            if (art != null) {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setImageTintList(null);
                view.setImageBitmap(art);
            } else {
                setIconResource(view, R.drawable.ic_music);
            }
            return true;
        }
        if ("system".equals(key)) {
            setIconResource(view, R.drawable.ic_tablet_wall);
            return true;
        }
        return false;
    }

    /**
     * Section header with a grey label filling the row. When an action view is given, it sits at
     * the right end.
     */
    public final void addSectionHeader(TextView action, String label) {
        LinearLayout row = viewBuilder.newRow();
        row.addView(UiStyle.createTextView(activity, label, 13, UiStyle.disabledColor),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (action != null) row.addView(action, viewBuilder.leftMarginParams(10));
        container.addView(row, viewBuilder.topMarginParams(14));
    }

    /**
     * Lays tiles out in rows of two columns when compact and four otherwise. Each tile takes equal
     * weight with a 10 dp gap, and a new row starts at every multiple of the column count.
     */
    public final void layoutGrid(ArrayList<View> views) {
        int columns = compact ? 2 : 4;
        ViewGroup row = null;
        for (int i = 0; i < views.size(); i++) {
            int column = i % columns;
            if (column == 0) {
                row = AppUtils.createLayout(LinearLayout.HORIZONTAL, activity);
                container.addView(row, viewBuilder.topMarginParams(8));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (column != 0) params.leftMargin = UiStyle.dpToPx(activity, 10);
            row.addView(views.get(i), params);
        }
        // Pad the last row with empty cells so its tiles keep the column width.
        int lastColumn = views.size() % columns;
        // With 5 tiles in 4 columns, lastColumn is 1, so three empty weighted views pad the second
        // row. An empty list creates no row, and row stays null.
        if (lastColumn != 0 && row != null) {
            for (int column = lastColumn; column < columns; column++) {
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                params.leftMargin = UiStyle.dpToPx(activity, 10);
                row.addView(new View(activity), params);
            }
        }
    }

    /**
     * Menu for one library item. The labels and actions lists are filled in step, so the chosen
     * label's index selects the matching Runnable. The option that sets the item on the other side
     * is left out under a fixed theme, and both lists stay aligned because they skip it together.
     */
    public final void showItemMenu(MediaItem item, boolean fixedTheme) {
        String key = "lib:" + item.sourcePath;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add("调整显示（铺满 / 完整显示、位置）");
        actions.add(new ActionRunnable2(this, item, 0));
        if (!fixedTheme) {
            labels.add(darkMode ? "设为白天壁纸" : "设为夜间壁纸");
            actions.add(new DeferredAction3(this, key, 1));
        }
        labels.add("改名");
        actions.add(new ActionRunnable2(this, item, 1));
        labels.add("删除");
        actions.add(new ActionRunnable2(this, item, 2));
        viewBuilder.createDialog()
                .setTitle(item.title)
                .setItems((CharSequence[]) labels.toArray(new String[0]),
                        new ConfirmClickListener3(actions, 4))
                .show();
    }

    /**
     * Human label for a wallpaper key. The three dynamic keys have fixed names, built-in keys use
     * textureNames through parseIndex, and library items use their titles. A plain "custom" with
     * an existing file has its own label, and anything else falls back to the first texture name.
     */
    public final String labelOf(String key) {
        if ("none".equals(key)) return "不用壁纸";
        if ("music".equals(key)) return "音乐封面";
        if ("system".equals(key)) return "系统壁纸";
        String[] names = WallpaperRenderer.textureNames;
        if (key != null && key.startsWith("builtin:")) {
            return names[parseIndex(key)];
        }
        MediaItem item = WallpaperRenderer.findLibraryItem(activity, key);
        if (item != null) {
            // Empty or purely numeric titles get a readable name.
            String name = item.title != null ? item.title.trim() : "";
            // A blank or all-digit title gets a generic prefix. For example, "123" becomes "My
            // wallpaper 123", and an empty video title becomes "My video wallpaper" alone.
            if (name.isEmpty() || name.matches("\\d+")) {
                name = (item.isVideo() ? "我的视频壁纸" : "我的壁纸") + (name.isEmpty() ? "" : " " + name);
            }
            // Videos get a video suffix unless the name already contains the word for video, so
            // the generic video name is not marked twice.
            return name + (item.isVideo() && !name.contains("视频") ? " · 视频" : "");
        }
        if ("custom".equals(key)
                && WallpaperRenderer.getCustomWallpaperFile(activity, false).exists()) {
            return "自己选的图片";
        }
        return names[0];
    }

    /**
     * Standard selectable tile: a 54 dp visual with a single-line title and an optional subtitle,
     * both ellipsized, over a rounded outline. The outline is thicker and highlighted when
     * selected. longPress may be null.
     */
    public final LinearLayout buildTile(View view, String title, String subtitle, boolean selected,
            View.OnClickListener listener, LongPressHandler longPress) {
        LinearLayout tile = new LinearLayout(activity);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setPadding(UiStyle.dpToPx(activity, 4), UiStyle.dpToPx(activity, 4),
                UiStyle.dpToPx(activity, 4), UiStyle.dpToPx(activity, 8));
        tile.setBackground(UiStyle.createRipple(activity,
                UiStyle.createStrokedDrawable(activity, selected ? UiStyle.selectedFillColor : 0, 12,
                        selected ? UiStyle.highlightColor : UiStyle.trackColor, selected ? 2 : 1),
                12));
        // Only ImageViews get the rounded accent placeholder. Other views, such as a library cell
        // or a plain color tile, keep the background they set themselves; every visual is clipped
        // to its outline.
        if (view instanceof ImageView) {
            view.setBackground(UiStyle.createRoundedDrawable(activity, UiStyle.accentColor, 8));
        }
        view.setClipToOutline(true);
        tile.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiStyle.dpToPx(activity, 54)));
        TextView titleView = UiStyle.createTextView(activity, title, 13,
                selected ? UiStyle.highlightColor : UiStyle.inactiveTextColor);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        TextUtils.TruncateAt ellipsis = TextUtils.TruncateAt.END;
        titleView.setEllipsize(ellipsis);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = UiStyle.dpToPx(activity, 6);
        tile.addView(titleView, titleParams);
        // An empty or null subtitle adds no view, so tiles without one are shorter.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = UiStyle.createTextView(activity, subtitle, 11, UiStyle.hintColor);
            subtitleView.setGravity(Gravity.CENTER);
            subtitleView.setSingleLine(true);
            subtitleView.setEllipsize(ellipsis);
            tile.addView(subtitleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        tile.setOnClickListener(listener);
        if (longPress != null) {
            tile.setOnLongClickListener(longPress);
        }
        return tile;
    }
}
