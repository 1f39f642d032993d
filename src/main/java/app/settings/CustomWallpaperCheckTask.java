package app.settings;

import app.net.BackgroundTask;
import app.ui.WallpaperUtils;

/**
 * Moves the old day/night "custom" wallpaper files into the wallpaper library; returns the new
 * keys {day, night}, null where that side is not custom or has no file.
 */
public final class CustomWallpaperCheckTask implements BackgroundTask {
    public final WallpaperPanel panel;
    public final boolean day, night;

    public CustomWallpaperCheckTask(WallpaperPanel panel, boolean day, boolean night) {
        this.panel = panel;
        this.day = day;
        this.night = night;
    }

    @Override
    public Object run() {
        return new String[]{day ? WallpaperUtils.importLegacyWallpaper(panel.activity, false) : null,
                night ? WallpaperUtils.importLegacyWallpaper(panel.activity, true) : null};
    }
}
