package app.launcher;

import app.ui.UiStyle;
import app.ui.WallpaperRenderer;
import cn.elrerex.launcher.HomeActivity;

/**
 * The wallpaper controller's posted work: 0 resamples the dock blur once the new wallpaper is
 * laid out, 1 re-tints the backdrop, 2 moves the carousel on, 3 redraws after the wallpaper
 * sources changed.
 */
public final class WallpaperTask implements Runnable {
    public final WallpaperController owner;
    public final int kind;

    public WallpaperTask(WallpaperController owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        HomeActivity activity = owner.activity;
        // Posted work can run after the activity is gone, and then it does nothing.
        if (activity.isDestroyed()) return;
        switch (kind) {
            case 0:
                owner.updateBlurLayer();
                return;
            case 1:
                owner.applyTint(activity.recipeStore.getRecipe(), true);
                return;
            case 2:
                // The flag is cleared before advancing, so updateCarouselTimer can schedule the
                // next step.
                owner.carouselScheduled = false;
                owner.advanceCarousel(UiStyle.themeConfig.isDark);
                owner.updateCarouselTimer();
                return;
            default:
                // Both caches are dropped before updateWallpaper, so it works from the changed
                // sources.
                WallpaperRenderer.clearCache();
                activity.cachedWallpaper = null;
                owner.updateWallpaper(activity.recipeStore.getRecipe());
        }
    }
}
