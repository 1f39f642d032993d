/*
 * Defers a call on the wallpaper panel. Mode 0 opens the page named by argument. Any other mode
 * commits argument as the wallpaper for the opposite of the panel's darkMode, then shows a
 * confirmation naming that mode.
 */
package app.settings;

/** 在 WallpaperPanel 上延后执行：mode 0 打开页面，其他 mode 切换日夜壁纸并提示 */
public final class DeferredAction3 implements Runnable {
    public final int mode;
    public final WallpaperPanel host;
    public final String argument;

    public DeferredAction3(WallpaperPanel host, String argument, int mode) {
        this.mode = mode;
        this.host = host;
        this.argument = argument;
    }

    @Override public void run() {
        WallpaperPanel h = host;
        switch (mode) {
            case 0: h.openPage(argument); break;
            default: h.commitWallpaper(argument, !h.darkMode); h.showMessage("已设为" + (h.darkMode ? "白天" : "夜间") + "壁纸"); break;
        }
    }
}
