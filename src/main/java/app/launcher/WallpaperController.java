/*
 * Keeps the launcher's wallpaper layer in step with the current layout config and theme. It picks
 * album art, a carousel entry, the system wallpaper or a library image or video, and drives the
 * image view, the video surface, the window's show-wallpaper flag and the tinted backdrop above
 * them. updateWallpaper is the main entry: it builds a key string, stops early when the key equals
 * activity.lastWallpaperKey, and otherwise sets the image, then calls changeBackground and
 * applyTint. Counters such as version, systemRequestId, libRequestId and changeId are bumped for
 * each request, and the new value is handed to that request's callback. captureRegion and
 * sampleColorStats read back the shown wallpaper so the dock blur and the status bar text can
 * match it.
 */
package app.launcher;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import app.action.MediaSessionHub;
import app.desktop.LayoutConfig;
import app.net.AppExecutors;
import app.ui.MediaItem;
import app.ui.ThemeColors;
import app.ui.UiStyle;
import app.ui.VideoSurfacePlayer;
import app.ui.WallpaperRenderer;
import app.ui.WallpaperUtils;
import cn.elrerex.launcher.HomeActivity;
import launcher.ui.DashboardView;
import launcher.ui.DockPanel;
import launcher.ui.StatusBarView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;

public final class WallpaperController {
    /**
     * Source paths already queued for poster-frame work by updateWallpaper; it is static, so the
     * set is shared across controller instances. Set.add returns false for a path already present,
     * so updateWallpaper queues each path at most once.
     */
    public static final HashSet requestedKeys = new HashSet<>();
    /**
     * Incremented on every non-music update and on every music update that changes the key; the
     * music path hands the new value to ThumbnailConsumer.
     */
    public int version;
    /**
     * Set by applyMusicBitmap so the next bitmap wallpaper fades in over 400 ms instead of being
     * swapped at once; updateWallpaper clears it after use.
     */
    public boolean crossFade;
    public String musicKey;
    /**
     * Cached blurred album art; updateWallpaper reuses it only while musicKey equals the current
     * styleKey.
     */
    public Bitmap musicBitmap;
    public WallpaperColorListener pendingRequest;
    /**
     * Mirrors whether the window currently shows the system wallpaper; setWindowTransparent only
     * touches the window when this differs from the request.
     */
    public boolean windowTransparent;
    /**
     * Cached system wallpaper used only for sampling in captureRegion; it is cleared when system
     * mode is entered, so sampling falls back to placeholderColor until a new copy arrives.
     */
    public Bitmap lastBitmap;
    public int systemRequestId;
    public boolean carouselActive;
    /**
     * One-shot request: the next updateWallpaper that yields a bitmap uses the 1000 ms
     * freeze-and-fade path, and the flag is cleared on every non-system pass.
     */
    public boolean animateNext;
    public int libRequestId;
    public int changeId;
    public long carouselElapsed;
    public boolean resumed;
    /**
     * Guards against posting carouselRunnable twice; it is true from the post until
     * updateCarouselTimer removes the callback.
     */
    public boolean carouselScheduled;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final WallpaperTask tintListener = new WallpaperTask(this, 1);
    public final WallpaperTask refreshRunnable = new WallpaperTask(this, 3);
    /**
     * Opaque mid grey fill for captureRegion while no system bitmap is cached; the system path
     * replaces it with the system wallpaper colour.
     */
    public int placeholderColor = 0xFF808080;
    public final WallpaperTask carouselRunnable = new WallpaperTask(this, 2);
    public final WallpaperLoader carouselListener = new WallpaperLoader(this);
    public final HomeActivity activity;

    public WallpaperController(HomeActivity hostActivity) {
        activity = hostActivity;
    }

    /**
     * Computes the backdrop colour that dims the wallpaper and applies it, animating over 260 ms
     * when isNew is true and the colour differs. Example: wallpaperDim 40 gives 0.4; if the night
     * scrim is 0.55, the larger value 0.55 wins and becomes alpha round(140.25) = 140.
     */
    public final void applyTint(LayoutConfig cfg, boolean isNew) {
        float wallAlpha = (float) cfg.wallpaperDim / 100.0F;
        HomeActivity act = activity;
        // A negative wallLuminance means night adaptation is off; updateWallpaper stores -1 in
        // that case, so only the plain dim applies.
        if (act.wallLuminance >= 0.0F) {
            float cardLum = WallpaperUtils.luminance(UiStyle.primaryColor);
            float nightAlpha = WallpaperUtils.computeScrimAlpha(act.wallLuminance, cardLum, cfg.wallpaperNightDim);
            wallAlpha = Math.max(wallAlpha, nightAlpha);
        }

        int transitionColor;
        // With no wallpaper shown the backdrop is fully transparent, so there is no overlay to
        // dim.
        if (!act.wallpaperShown) {
            transitionColor = 0;
        } else if (act.dashboardMode) {
            // dashboard mode combines the dashboard dim with the wallpaper dim, as pure black alpha
            float combined = 1.0F - (1.0F - (float) cfg.dim / 100.0F) * (1.0F - wallAlpha);
            // Example: dim 50 and wallAlpha 0.4 give 1 − 0.5 × 0.6 = 0.7, so alpha round(178.5) =
            // 179, with RGB left at zero, which is black.
            transitionColor = Math.round(combined * 255.0F) << 24;
        } else {
            // The mask keeps the RGB bits of the primary colour and replaces its alpha with the
            // dim amount.
            transitionColor = Math.round(wallAlpha * 255.0F) << 24 | UiStyle.primaryColor & 16777215;
        }

        // Compared before the field is overwritten, so the relayout and onBackgroundChanged below
        // fire only on a real change.
        boolean colorChanged = transitionColor != act.backgroundColor;
        act.backgroundColor = transitionColor;
        // A running animator is cancelled first so two animators never write the backdrop at once.
        ValueAnimator old = act.backgroundAnimator;
        if (old != null) {
            old.cancel();
        }

        // The animation starts from what the backdrop shows now, which may be a mid-animation
        // value from the cancelled animator, or 0 when the background is not a plain colour.
        int current = act.backdrop.getBackground() instanceof ColorDrawable ? ((ColorDrawable) act.backdrop.getBackground()).getColor() : 0;
        if (isNew && current != transitionColor) {
            act.backgroundAnimator = ValueAnimator.ofArgb(current, transitionColor);
            act.backgroundAnimator.setDuration(260L);
            act.backgroundAnimator.addUpdateListener(new AnimatorUpdateDispatcher(this, 0));
            act.backgroundAnimator.start();
        } else {
            act.backdrop.setBackgroundColor(transitionColor);
        }

        if (colorChanged && act.dashboardMode) {
            DashboardView dv = act.dashboard;
            if (dv != null) {
                dv.scheduleLayout();
            }
        }

        if (colorChanged) {
            act.onBackgroundChanged();
        }

    }

    /**
     * Switches the video layer to match wallpaperKey. When animate is true and an attached video
     * with a file is showing something other than the new key's video, the old surface fades out
     * over 1000 ms and the end action continues with the token and key. In every other case
     * setVideoSource runs immediately.
     */
    public final void changeBackground(String wallpaperKey, boolean animate) {
        final int token = ++changeId;
        HomeActivity a = activity;
        MediaItem item = WallpaperRenderer.findLibraryItem(a, wallpaperKey);
        File next = item != null && item.isVideo() ? WallpaperUtils.getSourceFile(a, item) : null;
        if (animate && a.videoPlayer != null && a.videoPlayer.textureView.getParent() != null && a.videoPlayer.videoFile != null && (next == null || !next.getPath().equals(a.videoPlayer.videoFile.getPath()))) {
            // fade the old video out before switching to the new source
            a.videoPlayer.textureView.animate().alpha(0.0F).setDuration(1000L).withEndAction(new ActionTask2(this, token, wallpaperKey, 5)).start();
        } else {
            setVideoSource(wallpaperKey);
        }

    }

    /**
     * Does nothing until rootLayout has a size, because every key and bitmap below depends on
     * width and height.
     */
    public final void updateWallpaper(LayoutConfig cfg) {
        HomeActivity a = activity;
        int w = a.rootLayout.getWidth(), h = a.rootLayout.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        String candidate = WallpaperRenderer.getEffectiveMode(cfg, UiStyle.themeConfig.isDark);
        boolean adapt = WallpaperRenderer.isFollowingAvailable(a, cfg, UiStyle.themeConfig.isDark);
        // Kept for the fallback paths below, which recompute adapt once the real wallpaper is
        // known.
        boolean nightLayer = UiStyle.themeConfig.isDark && "follow".equals(cfg.wallpaperNight);
        if ("music".equals(candidate)) {
            MediaSessionHub hub = a.mediaHub;
            // Album art is used only while a media session exists; without art, music mode falls
            // through to the resolved wallpaper.
            Bitmap art = hub != null && hub.hasSession() ? a.mediaHub.getAlbumArt() : null;
            if (art != null) {
                carouselActive = false;
                updateCarouselTimer();
                MediaSessionHub session = a.mediaHub;
                // The track key includes the art's size, so new art for the same track still
                // counts as a change. Example: "Song|Artist|Album|512x512".
                String trackKey = session.getCurrentTitle() + "|" + session.getArtist() + "|" + session.getAlbum() + "|" + art.getWidth() + "x" + art.getHeight();
                String styleKey = trackKey + "|" + w + "x" + h + "|" + cfg.wallMusicFit;
                // styleKey covers only what shapes the blurred bitmap, while k adds dim, night and
                // dark mode; a change to only those re-applies the tint and reuses musicBitmap
                // without blurring again.
                String k = "music|" + styleKey + "|" + cfg.wallpaperDim + (adapt ? "|night" : "") + "|" + UiStyle.themeConfig.isDark;
                if (!k.equals(a.lastWallpaperKey)) {
                    a.lastWallpaperKey = k;
                    // Music art is drawn by the app, so the system wallpaper must be hidden behind
                    // the window.
                    setWindowTransparent(false);
                    int token = ++version;
                    if (styleKey.equals(musicKey) && musicBitmap != null) {
                        if (!(a.wallpaperImage.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) a.wallpaperImage.getDrawable()).getBitmap() != musicBitmap) {
                            a.wallpaperImage.setImageBitmap(musicBitmap);
                        }
                        applyMusicBitmap(musicBitmap, cfg, adapt);
                    } else {
                        String style = cfg.wallMusicFit;
                        // Blurring runs on the download executor; the result goes to
                        // ThumbnailConsumer together with the token, styleKey, cfg and adapt.
                        AppExecutors.runOnDownloadThread(() -> WallpaperRenderer.createBlurredBitmap(art, w, h, style), new ThumbnailConsumer(this, token, styleKey, cfg, adapt), new LayoutPresets(1));
                    }
                }
                return;
            }
            // No art available, so the configured fallback wallpaper is used instead, and night
            // adaptation is re-evaluated for it.
            candidate = WallpaperRenderer.resolveWallpaperKey(a, cfg);
            adapt = nightLayer && WallpaperRenderer.hasWallpaper(a, candidate);
        }

        boolean isCarousel = "carousel".equals(candidate);
        if (isCarousel) {
            // The carousel resolves to one library key for the current period; when none is
            // available it falls back to "builtin:0" and night adaptation is disabled.
            String dayLayer = WallpaperRenderer.pickCarouselWallpaper(a, cfg, WallpaperRenderer.isCarouselEnabled(cfg, UiStyle.themeConfig.isDark));
            adapt = nightLayer && dayLayer != null;
            candidate = dayLayer != null ? dayLayer : "builtin:0";
        }

        // Set before updateCarouselTimer so the 15 s timer starts or stops to match the chosen
        // mode.
        carouselActive = isCarousel;
        updateCarouselTimer();
        if ("system".equals(candidate)) {
            int confirmed = WallpaperRenderer.getSystemWallpaperColor(a);
            // The key includes the system wallpaper colour, so a change of system wallpaper makes
            // this branch run again.
            String dayLayer = "system|" + w + "x" + h + "|" + cfg.wallpaperDim + (adapt ? "|night" : "") + "|" + confirmed;
            if (!dayLayer.equals(a.lastWallpaperKey)) {
                a.lastWallpaperKey = dayLayer;
                placeholderColor = confirmed;
                lastBitmap = null;
                // The system bitmap loads asynchronously for sampling only; the window shows the
                // real system wallpaper through the transparency flag.
                int b1 = ++systemRequestId;
                WallpaperLoader loader = new WallpaperLoader(this);
                AppExecutors.runOnDownloadThread(loader, new BitmapResultCallback(this, b1), null);
                ++version;
                crossFade = false;
                setWindowTransparent(true);
                // The image view is cleared so it does not cover the system wallpaper now showing
                // through the window.
                a.wallpaperImage.setImageDrawable(null);
                a.wallpaperShown = true;
                a.wallLuminance = adapt ? WallpaperUtils.luminance(confirmed) : -1.0F;
                changeBackground("system", false);
                applyTint(cfg, false);
                a.rootLayout.post(new WallpaperTask(this, 0));
                DashboardView dashboard = a.dashboard;
                if (dashboard != null) {
                    dashboard.scheduleLayout();
                }

                a.rootLayout.post(new HomeActionTask(a, 12));
            }
            return;
        }

        // The signature is appended so that editing a wallpaper under the same key still misses
        // the cache and redraws.
        String k = candidate + "|" + w + "x" + h + "|" + cfg.wallpaperDim + WallpaperRenderer.getWallpaperSignature(a, candidate) + (adapt ? "|night" : "");
        if (k.equals(a.lastWallpaperKey)) {
            return;
        }

        a.lastWallpaperKey = k;
        ++version;
        setWindowTransparent(false);
        MediaItem lazyItem = WallpaperRenderer.findLibraryItem(a, candidate);
        // Poster-frame work is queued only when needed and only the first time for this source
        // path.
        if (WallpaperUtils.needsPosterFrame(a, lazyItem) && requestedKeys.add(lazyItem.sourcePath)) {
            TaskCallback task = new TaskCallback(3, this, lazyItem);
            WallpaperLoader callback = new WallpaperLoader(this);
            AppExecutors.runOnDownloadThread(task, callback, null);
        }

        ThemeColors colors = UiStyle.themeConfig;
        Bitmap blendedBitmap = WallpaperRenderer.getWallpaperBitmap(activity, candidate, colors, w, h, false);
        // availableNight is true only when animateNext was requested and a bitmap exists; it also
        // becomes the animate argument of changeBackground below.
        boolean availableNight = animateNext && blendedBitmap != null;
        animateNext = false;
        if (availableNight) {
            VideoSurfacePlayer vp = a.videoPlayer;
            if (vp != null) {
                // freeze the current video frame so the new wallpaper can cross-fade over it
                Bitmap videoBitmap = null;
                if (vp.prepared && !vp.errored) {
                    TextureView textureView = vp.textureView;
                    // The frame is captured only from a fully visible, available surface;
                    // getBitmap can throw, and a failure simply skips the freeze.
                    if (textureView.getParent() != null && !(textureView.getAlpha() < 0.99F) && textureView.isAvailable()) {
                        try {
                            videoBitmap = textureView.getBitmap();
                        } catch (Throwable ignored) {
                            videoBitmap = null;
                        }
                    }
                }

                if (videoBitmap != null) {
                    // The frozen frame is shown in the image view, and the video is hidden and
                    // paused, so the cross-fade blends from that frame into the new wallpaper.
                    a.wallpaperImage.setImageBitmap(videoBitmap);
                    vp = a.videoPlayer;
                    View tv = vp.textureView;
                    tv.animate().cancel();
                    tv.setAlpha(0.0F);
                    MediaPlayer mp = vp.mediaPlayer;
                    if (mp != null && vp.prepared) {
                        try {
                            if (mp.isPlaying()) {
                                vp.mediaPlayer.pause();
                            }
                        } catch (IllegalStateException illegalStateException) {
                        }
                    }
                }
            }

            long duration = 1000L;
            crossFadeTo(blendedBitmap, null, duration);
        } else if (crossFade && blendedBitmap != null) {
            crossFadeTo(blendedBitmap, null, 400L);
        } else {
            a.wallpaperImage.setImageBitmap(blendedBitmap);
        }

        crossFade = false;
        // A null bitmap leaves wallpaperShown false, so applyTint produces a transparent backdrop.
        a.wallpaperShown = blendedBitmap != null;
        boolean nightImage = adapt && blendedBitmap != null;
        a.wallLuminance = nightImage ? WallpaperRenderer.averageBrightness(blendedBitmap) : -1.0F;
        changeBackground(candidate, availableNight);
        applyTint(cfg, false);
        a.rootLayout.post(new WallpaperTask(this, 0));
        DashboardView dashboard = a.dashboard;
        if (dashboard != null) {
            dashboard.scheduleLayout();
        }

        a.rootLayout.post(new HomeActionTask(a, 12));
    }

    /**
     * Attaches, configures or detaches the video surface for wallpaperKey. For a non-video key the
     * player is released and its file and flags are reset, so choosing the same video again later
     * starts playback from scratch.
     */
    public final void setVideoSource(String wallpaperKey) {
        HomeActivity act = activity;
        MediaItem item = WallpaperRenderer.findLibraryItem(act, wallpaperKey);
        File file = item != null && item.isVideo() ? WallpaperUtils.getSourceFile(act, item) : null;
        if (file == null) {
            VideoSurfacePlayer player = act.videoPlayer;
            if (player != null) {
                player.releasePlayer();
                player.videoFile = null;
                player.autoPlay = false;
                player.errored = false;
                player.textureView.setAlpha(0.0F);
                View textureView = act.videoPlayer.textureView;
                if (textureView.getParent() instanceof FrameLayout) {
                    ((FrameLayout) textureView.getParent()).removeView(textureView);
                }
            }
        } else {
            if (act.videoPlayer == null) {
                act.videoPlayer = new VideoSurfacePlayer(act);
            }

            VideoSurfacePlayer player = act.videoPlayer;
            ViewGroup parent = act.rootLayout;
            // Inserting directly after wallpaperImage puts the video above the still image but
            // below every later child of the root.
            int insertAt = parent.indexOfChild(act.wallpaperImage) + 1;
            if (player.textureView.getParent() != parent) {
                View textureView = player.textureView;
                if (textureView.getParent() instanceof FrameLayout) {
                    ((FrameLayout) textureView.getParent()).removeView(textureView);
                }

                // -1 is MATCH_PARENT, so the surface fills the root in both directions.
                parent.addView(player.textureView, insertAt, new FrameLayout.LayoutParams(-1, -1));
            }

            MediaItem item2 = WallpaperRenderer.findLibraryItem(act, wallpaperKey);
            if (item2 != null) {
                // Fit, focus and zoom are copied from the library item on every call, so edits to
                // the item take effect without restarting playback.
                player.fitWidth = item2.width;
                player.fitHeight = item2.height;
                player.scaleMode = WallpaperUtils.normalizeFit(item2.scaleMode);
                player.focusX = item2.focusX;
                player.focusY = item2.focusY;
                player.zoom = item2.zoom;
                player.applyTransform();
            }

            // Playback restarts only for a different file or after an error; the same file keeps
            // playing uninterrupted.
            if (player.videoFile == null || !player.videoFile.getPath().equals(file.getPath()) || player.errored) {
                player.videoFile = file;
                player.errored = false;
                player.startPlayback();
            }

            // in carousel mode the video plays once and the listener moves on to the next wallpaper
            WallpaperLoader listener = carouselActive ? carouselListener : null;
            player.session = listener;
            MediaPlayer mp = player.mediaPlayer;
            if (mp != null) {
                try {
                    // Outside the carousel the video loops; in the carousel it stops looping so
                    // completion can hand over to carouselListener.
                    mp.setLooping(listener == null);
                } catch (IllegalStateException var10) {
                }
            }

            updateVideoPlayback();
        }
    }

    /**
     * Returns v's bounds relative to rootLayout, which is the space captureRegion expects.
     * Example: v at window (40, 300) and root at (0, 72) gives left 40 and top 228.
     */
    public final RectF getViewBoundsInWindow(View v) {
        int[] vLoc = new int[2];
        int[] rLoc = new int[2];
        v.getLocationInWindow(vLoc);
        activity.rootLayout.getLocationInWindow(rLoc);
        float left = (float) (vLoc[0] - rLoc[0]), top = (float) (vLoc[1] - rLoc[1]);
        return new RectF(left, top, (float) v.getWidth() + left, (float) v.getHeight() + top);
    }

    /**
     * Picks and persists the next carousel wallpaper for the period chosen by makeCurrent, then
     * starts loading it asynchronously. It returns false when fewer than two wallpapers are
     * available or the root has no size; preferences are still written when only the size is
     * missing.
     */
    public final boolean advanceCarousel(boolean makeCurrent) {
        HomeActivity a = activity;
        int w = a.rootLayout.getWidth();
        int h = a.rootLayout.getHeight();
        LayoutConfig cfg = a.recipeStore.getRecipe();
        ArrayList<String> pool = WallpaperRenderer.getAvailableWallpapers(a, cfg, makeCurrent);
        String nextKey = null;
        if (pool.size() >= 2) {
            SharedPreferences sp = a.getApplicationContext().getSharedPreferences("wall_carousel", 0);
            String period = WallpaperRenderer.getPeriodName(makeCurrent);
            String cur = sp.getString("cur_".concat(period), null);
            boolean shuffle = makeCurrent ? cfg.carouselShuffleNight : cfg.carouselShuffleDay;
            String picked;
            String bagStr;
            if (shuffle) {
                // The bag holds the not-yet-shown keys, stored comma-joined under bag_<period>.
                bagStr = sp.getString("bag_".concat(period), "");
                ArrayList<String> bag = new ArrayList<>();
                if (bagStr != null && !bagStr.isEmpty()) {
                    String[] items = bagStr.split(",");

                    for (String item : items) {
                        if (!item.isEmpty()) {
                            bag.add(item);
                        }
                    }
                }

                // Keys no longer in the pool are dropped, and the current key is dropped so it is
                // never picked twice in a row.
                bag.retainAll(pool);
                bag.remove(cur);
                // Example refill: pool [a, b, c] with cur b gives bag [a, c] shuffled; the first
                // entry is picked and the rest is stored for next time.
                if (bag.isEmpty()) {
                    Random rnd = new Random();
                    bag = new ArrayList<>(pool);
                    bag.remove(cur);
                    Collections.shuffle(bag, rnd);
                }

                picked = bag.remove(0);
                bagStr = String.join(",", bag);
            } else {
                int i = pool.indexOf(cur);
                // Sequential order wraps around, and an unknown current key starts at 0. Example:
                // size 3 with cur at index 2 gives index 0.
                int next = i < 0 ? 0 : (i + 1) % pool.size();
                picked = pool.get(next);
                bagStr = "";
            }

            // The shown_ counter is reset and the day key recorded along with the pick; apply()
            // writes asynchronously.
            sp.edit().putString("cur_".concat(period), picked).putString("bag_".concat(period), bagStr).putLong("shown_".concat(period), 0L).putInt("day_".concat(period), WallpaperRenderer.getDayOfYearKey()).apply();
            nextKey = "lib:" + picked;
        }

        if (nextKey != null && w > 0 && h > 0) {
            int subReq = ++libRequestId;
            ThemeColors theme = UiStyle.themeConfig;
            BitmapLoadTask bitmapLoad = new BitmapLoadTask(this, nextKey, theme, w, h, 0);
            BitmapResultCallback callback = new BitmapResultCallback(this, subReq, nextKey);
            AppExecutors.runOnDownloadThread(bitmapLoad, callback, new LayoutPresets(2));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fades from the current bitmap to newBmp. When the image view holds no BitmapDrawable, for
     * example nothing yet or a TransitionDrawable still running, it swaps at once and runs onDone
     * synchronously. Otherwise the follow-up UiTask is posted 30 ms after the fade's duration
     * ends.
     */
    public final void crossFadeTo(Bitmap newBmp, DeferredCallback onDone, long durationMs) {
        HomeActivity act = activity;
        Drawable current = act.wallpaperImage.getDrawable();
        if (!(current instanceof BitmapDrawable)) {
            act.wallpaperImage.setImageBitmap(newBmp);
            if (onDone != null) {
                onDone.run();
            }

        } else {
            Resources res = act.getResources();
            Drawable[] layers = new Drawable[]{current, new BitmapDrawable(res, newBmp)};
            TransitionDrawable td = new TransitionDrawable(layers);
            td.setCrossFadeEnabled(true);
            act.wallpaperImage.setImageDrawable(td);
            // TransitionDrawable takes an int duration, so the long is narrowed.
            td.startTransition((int) durationMs);
            act.wallpaperImage.postDelayed(new UiTask(this, td, newBmp, onDone, 2), durationMs + 30L);
        }
    }

    /**
     * Returns {mean luminance, low value, high value, standard deviation} of the region
     * downsampled to 16×16. Sorted index 25 of 256 sits near the 10th percentile and index 230
     * near the 90th.
     */
    public final float[] sampleColorStats(RectF region) {
        Bitmap b = captureRegion(region, 16, 16);
        // Without a capture, all three luminances equal the primary colour's and the deviation is
        // 0.
        if (b == null) {
            float l = DashboardView.luminance(UiStyle.primaryColor);
            return new float[]{l, l, l, 0.0F};
        } else {
            int[] pixels = new int[256];
            b.getPixels(pixels, 0, 16, 0, 0, 16, 16);
            float[] l = new float[256];
            float sum = 0.0F;

            int i;
            for (i = 0; i < 256; ++i) {
                l[i] = DashboardView.luminance(pixels[i]);
                sum += l[i];
            }

            float mean = sum / 256.0F;
            float var = 0.0F;

            for (i = 0; i < 256; ++i) {
                float d = l[i] - mean;
                var += d * d;
            }

            var /= 256.0F;
            Arrays.sort(l);
            // In transparent mode with no cached system bitmap the sample is only placeholder
            // colour, so the deviation is reported as -1 instead of a measured 0.
            if (windowTransparent && lastBitmap == null) {
                return new float[]{mean, l[25], l[230], -1.0F};
            } else {
                return new float[]{mean, l[25], l[230], (float) Math.sqrt(var)};
            }
        }
    }

    /**
     * Applies the same follow-up steps as the end of updateWallpaper for a finished album-art
     * bitmap, and sets crossFade so the wallpaper after the music fades in.
     */
    public final void applyMusicBitmap(Bitmap blurred, LayoutConfig cfg, boolean adaptDark) {
        crossFade = true;
        HomeActivity a = activity;
        a.wallpaperShown = true;
        a.wallLuminance = adaptDark ? WallpaperRenderer.averageBrightness(blurred) : -1.0F;
        changeBackground("music", false);
        applyTint(cfg, false);
        a.rootLayout.post(new WallpaperTask(this, 0));
        DashboardView dv = a.dashboard;
        if (dv != null) {
            dv.scheduleLayout();
        }

        a.rootLayout.post(new HomeActionTask(a, 12));
    }

    public final void setWindowTransparent(boolean transparent) {
        if (transparent != windowTransparent) {
            windowTransparent = transparent;
            HomeActivity a = activity;
            Window w = a.getWindow();
            if (transparent) {
                // FLAG_SHOW_WALLPAPER: let the system wallpaper show through the window
                w.addFlags(0x00100000);
                w.setBackgroundDrawable(new ColorDrawable(0));
                a.rootLayout.setBackgroundColor(0);
            } else {
                w.clearFlags(0x00100000);
                // Leaving transparent mode restores an opaque primary-colour background on both
                // the window and the root.
                w.setBackgroundDrawable(new ColorDrawable(UiStyle.primaryColor));
                a.rootLayout.setBackgroundColor(UiStyle.primaryColor);
            }

        }
    }

    /**
     * The carousel timer may only be pending while the controller is resumed and the carousel is
     * active. A call made while it is already scheduled does not reset the 15 s delay, and any
     * other state removes the pending runnable.
     */
    public final void updateCarouselTimer() {
        Handler h = handler;
        if (resumed && carouselActive) {
            if (!carouselScheduled) {
                carouselScheduled = true;
                carouselElapsed = 0L;
                long timeout = 15000L;
                h.postDelayed(carouselRunnable, timeout);
            }
        } else if (carouselScheduled) {
            h.removeCallbacks(carouselRunnable);
            carouselScheduled = false;
        }

    }

    /**
     * Refreshes everything derived from the wallpaper's pixels: the dock's frosted background, the
     * status bar text colour and video play or pause.
     */
    public final void updateBlurLayer() {
        HomeActivity a = activity;
        LayoutConfig cfg = a.recipeStore.getRecipe();
        DockPanel dockPanel = a.dock;
        if (dockPanel != null) {
            Bitmap dockBlurred = null;
            if (cfg.dockFrost && dockPanel.getWidth() > 0 && dockPanel.getHeight() > 0) {
                RectF dockRect = getViewBoundsInWindow(dockPanel);
                // The dock region is captured at about 1/14 size and at least 2 px per side before
                // blurring. Example: a 1080×210 dock becomes 77×15.
                Bitmap src = captureRegion(dockRect, Math.max(2, dockPanel.getWidth() / 14), Math.max(2, dockPanel.getHeight() / 14));
                if (src != null) {
                    dockBlurred = WallpaperRenderer.blurBitmap(src);
                }
            }

            // A null bitmap is passed when frost is off or the capture failed, so the dock uses
            // its transparency alone.
            dockPanel.setWallpaper(cfg.dockTransparency, dockBlurred);
        }

        updateStatusBarText();
        updateVideoPlayback();
    }

    /** The status bar's text takes the light or dark colour that reads on the wallpaper under it. */
    public final void updateStatusBarText() {
        StatusBarView bar = activity.statusBar;
        if (bar != null && bar.getWidth() > 0 && bar.getHeight() > 0) bar.setLightText(DashboardView.buildStyle(
                sampleColorStats(getViewBoundsInWindow(bar)), false, false, activity.recipeStore.getRecipe(), 0).lightText);
    }

    /**
     * Plays the video only while the activity is visible and at least 10% of the wallpaper is
     * estimated to be uncovered; otherwise it pauses. With no root size the fraction stays 1, so
     * the video plays.
     */
    public final void updateVideoPlayback() {
        HomeActivity a = activity;
        VideoSurfacePlayer player = a.videoPlayer;
        if (player != null && player.textureView.getParent() != null) {
            player = a.videoPlayer;
            boolean play = false;
            if (a.visible) {
                int tw = a.rootLayout.getWidth();
                int th = a.rootLayout.getHeight();
                float visibleFraction = 1.0F;
                if (tw > 0 && th > 0) {
                    if (!a.dashboardMode) {
                        // estimate how much of the wallpaper is covered by windows and the dock
                        LayoutConfig config = a.recipeStore.getRecipe();
                        long coveredArea = 0L;

                        // config.slots is indexed with the same i, so it must be at least as long
                        // as windowFrames.
                        for (int i = 0; i < a.windowFrames.length; ++i) {
                            View frame = a.windowFrames[i];
                            if (frame != null && frame.getVisibility() == 0 && frame.getWidth() > 0 && frame.getHeight() > 0 && !config.slots[i].isHidden()) {
                                // Package slots count as fully opaque; other slots are weighted by
                                // 1 − barTransparency%, clamped to 0–100.
                                float opacity = config.slots[i].isPackage() ? 1.0F : 1.0F - (float) Math.max(0, Math.min(100, config.barTransparency)) / 100.0F;
                                float area = frame.getScaleX() * (float) frame.getWidth() * frame.getHeight();
                                coveredArea += (long) (frame.getScaleY() * area * opacity);
                            }
                        }

                        DockPanel dock = a.dock;
                        if (dock != null && dock.getVisibility() == 0) {
                            float dockAlpha = config.dockFrost ? 1.0F : 1.0F - (float) Math.max(0, Math.min(100, config.dockTransparency)) / 100.0F;
                            int dockWidth = a.dock.getWidth();
                            coveredArea += (long) (a.dock.getHeight() * dockWidth * dockAlpha);
                        }

                        // Overlapping frames are counted twice, so the sum can exceed the root
                        // area; the clamp keeps the fraction at 0. Example: 1080×2400 root, an
                        // opaque 1080×1200 window and a 1080×200 dock at 50% give 1 −
                        // 1,404,000/2,592,000 ≈ 0.46, so the video plays.
                        visibleFraction = Math.max(0.0F, 1.0F - (float) coveredArea / ((long) tw * th));
                    } else {
                        DashboardView dv = a.dashboard;
                        if (dv != null && dv.computeVisibleState()) {
                            visibleFraction = 0.0F;
                        }
                    }
                }

                if (visibleFraction >= 0.1F) {
                    play = true;
                }
            }

            // The decision is stored even when the player is not prepared; start and pause are
            // issued only for a prepared player that has not completed.
            player.autoPlay = play;
            MediaPlayer mp = player.mediaPlayer;
            if (mp != null && player.prepared && !player.completed) {
                try {
                    if (play && !mp.isPlaying()) {
                        player.mediaPlayer.start();
                    } else if (!play && player.mediaPlayer.isPlaying()) {
                        player.mediaPlayer.pause();
                    }
                } catch (IllegalStateException var11) {
                }
            }
        }
    }

    /**
     * Renders the wallpaper under a root-relative region into a w×h bitmap (at least 1×1) with the
     * backdrop tint on top, matching what is on screen. In image mode it returns null when there
     * is no bitmap drawable, the region is empty, the matrix cannot be inverted or the source
     * rectangle is empty.
     */
    public final Bitmap captureRegion(RectF regionInWindow, int w, int h) {
        HomeActivity act = activity;
        if (windowTransparent) {
            // the system wallpaper is drawn behind the window; sample the cached copy instead
            Bitmap out = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            Bitmap img = lastBitmap;
            float rootW = (float) act.rootLayout.getWidth();
            float rootH = (float) act.rootLayout.getHeight();
            if (img != null && rootW > 0.0F && rootH > 0.0F && regionInWindow.width() > 0.0F && regionInWindow.height() > 0.0F) {
                // This models a centre-crop of the system bitmap onto the root. Example: root
                // 1080×2400 and image 1440×2560 give scale max(0.75, 0.9375) = 0.9375, a 1350×2400
                // scaled size and offsetX 135, so region left 0 maps to source x 144.
                float baseScale = Math.max(rootW / (float) img.getWidth(), rootH / (float) img.getHeight());
                float offsetX = ((float) img.getWidth() * baseScale - rootW) / 2.0F;
                float offsetY = ((float) img.getHeight() * baseScale - rootH) / 2.0F;
                Rect srcRect = new Rect((int) ((regionInWindow.left + offsetX) / baseScale), (int) ((regionInWindow.top + offsetY) / baseScale), (int) Math.ceil((regionInWindow.right + offsetX) / baseScale), (int) Math.ceil((regionInWindow.bottom + offsetY) / baseScale));
                if (srcRect.intersect(0, 0, img.getWidth(), img.getHeight()) && srcRect.width() > 0 && srcRect.height() > 0) {
                    // Paint flag 2 is FILTER_BITMAP_FLAG, which smooths the downscale.
                    Paint paint = new Paint(2);
                    c.drawBitmap(img, srcRect, new Rect(0, 0, out.getWidth(), out.getHeight()), paint);
                } else {
                    c.drawColor(placeholderColor);
                }
            } else {
                c.drawColor(placeholderColor);
            }

            // The backdrop tint is drawn over the sample so measured luminance includes the
            // dimming.
            if (act.backgroundColor != 0) {
                c.drawColor(act.backgroundColor);
            }

            return out;
        } else {
            Drawable drawable = act.wallpaperImage.getDrawable();
            if (!(drawable instanceof BitmapDrawable) || regionInWindow.width() <= 0.0F || regionInWindow.height() <= 0.0F) {
                return null;
            } else {
                Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                Matrix m = new Matrix();
                // The inverted image matrix maps view coordinates into drawable coordinates, and
                // the scale factors then convert from intrinsic size to bitmap pixels.
                if (bmp != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && act.wallpaperImage.getImageMatrix().invert(m)) {
                    RectF mapped = new RectF(regionInWindow);
                    m.mapRect(mapped);
                    float scaleX = (float) bmp.getWidth() / (float) drawable.getIntrinsicWidth();
                    float scaleY = (float) bmp.getHeight() / (float) drawable.getIntrinsicHeight();
                    // The source rectangle is clamped to the bitmap, so a region partly outside it
                    // samples only the overlap.
                    Rect srcRect = new Rect(Math.max(0, (int) (mapped.left * scaleX)), Math.max(0, (int) (mapped.top * scaleY)), Math.min(bmp.getWidth(), (int) Math.ceil(mapped.right * scaleX)), Math.min(bmp.getHeight(), (int) Math.ceil(mapped.bottom * scaleY)));
                    if (srcRect.width() > 0 && srcRect.height() > 0) {
                        Bitmap out = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(out);
                        Paint paint = new Paint(2);
                        c.drawBitmap(bmp, srcRect, new Rect(0, 0, out.getWidth(), out.getHeight()), paint);
                        if (act.backgroundColor != 0) {
                            c.drawColor(act.backgroundColor);
                        }

                        return out;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }
    }
}
