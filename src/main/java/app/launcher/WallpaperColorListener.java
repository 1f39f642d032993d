/*
 * Passes system wallpaper colour changes to the owning WallpaperController. It uses the host's
 * current recipe and the theme's dark flag to check whether the effective wallpaper mode is
 * system.
 */
package app.launcher;

import android.app.WallpaperColors;
import android.app.WallpaperManager;

import app.desktop.LayoutConfig;
import app.ui.UiStyle;
import app.ui.WallpaperRenderer;
import cn.elrerex.launcher.HomeActivity;

// When the system wallpaper's colours change and the theme follows the system, the wallpaper is redrawn.
public final class WallpaperColorListener implements WallpaperManager.OnColorsChangedListener {
    public final WallpaperController owner;

    public WallpaperColorListener(WallpaperController owner2) {
        this.owner = owner2;
    }

    @Override
    public void onColorsChanged(WallpaperColors colors, int which) {
        WallpaperController owner2 = owner;
        // Bit 1 is WallpaperManager.FLAG_SYSTEM, so changes that affect only the lock screen are
        // ignored.
        if ((which & 1) == 0) {
            return;
        }
        HomeActivity host = owner2.activity;
        LayoutConfig layoutConfig = host.recipeStore.getRecipe();
        boolean dark = UiStyle.themeConfig.isDark;
        if ("system".equals(WallpaperRenderer.getEffectiveMode(layoutConfig, dark))) {
            // The cached wallpaper is cleared first, so updateWallpaper rebuilds it instead of
            // reusing the old image.
            host.wallpaperCache = null;
            owner2.updateWallpaper(host.recipeStore.getRecipe());
        }
    }
}
