/*
 * Imports legacy wallpapers off the UI thread for a wallpaper panel, once with false and once with
 * true as the flag, each only if requested.
 */
package app.settings;

import app.net.BackgroundTask;
import app.ui.WallpaperUtils;
import cn.elrerex.launcher.SettingsActivity;

public final class LoadSettingsTask implements BackgroundTask {
    public final WallpaperPanel holder;
    public final boolean wantFirst;
    public final boolean wantSecond;

    public LoadSettingsTask(WallpaperPanel wallpaperPanel, boolean z, boolean z2) {
        this.holder = wallpaperPanel;
        this.wantFirst = z;
        this.wantSecond = z2;
    }

    @Override // app.net.BackgroundTask
    public final Object run() {
        SettingsActivity settingsActivity = this.holder.activity;
        boolean z = this.wantFirst;
        String str = null;
        String importLegacyWallpaper = z ? WallpaperUtils.importLegacyWallpaper(settingsActivity, false) : null;
        boolean z2 = this.wantSecond;
        if (z2) {
            str = WallpaperUtils.importLegacyWallpaper(settingsActivity, true);
        }
        // Slot 0 holds the false-flag result and slot 1 the true-flag result; a slot not requested
        // stays null, so wantFirst alone gives {result, null}.
        return new String[]{importLegacyWallpaper, str};
    }
}
