package app.ui;

/** How a stored wallpaper is fitted: the scale mode, focus point and zoom. */
public final class WallpaperAdjust {
    public final String mode;
    public final float focusX;
    public final float focusY;
    public final float scale;

    public WallpaperAdjust(String mode, float focusX, float focusY, float scale) {
        this.mode = mode;
        this.focusX = focusX;
        this.focusY = focusY;
        this.scale = scale;
    }
}
