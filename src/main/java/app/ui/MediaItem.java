package app.ui;

/**
 * A wallpaper media entry (image or video) with its size, timing values and placement settings.
 */
public final class MediaItem {
    public String sourcePath;
    /**
     * "img" or "vid"; isVideo checks for "vid".
     */
    public String mediaType = "img";
    public String title = "";
    public String scaleMode = "auto";
    /**
     * These fractions in the range 0 to 1 set the crop focus; 0.5 means centered.
     */
    public float focusX = 0.5f;
    public float focusY = 0.5f;
    public float zoom = 1f;
    public int width;
    public int height;
    public long durationMs;
    public long cacheTimeMs;
    public long expiresAtMs;

    public boolean isVideo() {
        return "vid".equals(mediaType);
    }
}
