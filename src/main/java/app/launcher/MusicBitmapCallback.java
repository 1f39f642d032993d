package app.launcher;

import android.graphics.Bitmap;

import app.desktop.LayoutConfig;
import app.net.ResultCallback;

/** Takes the rendered album-art background, unless a newer wallpaper update came first. */
public final class MusicBitmapCallback implements ResultCallback {
    public final WallpaperController owner;
    public final int token;
    public final String styleKey;
    public final LayoutConfig config;
    public final boolean adaptDark;

    public MusicBitmapCallback(WallpaperController owner, int token, String styleKey, LayoutConfig config, boolean adaptDark) {
        this.owner = owner;
        this.token = token;
        this.styleKey = styleKey;
        this.config = config;
        this.adaptDark = adaptDark;
    }

    @Override
    public final void accept(Object result) {
        Bitmap bitmap = (Bitmap) result;
        if (bitmap == null || token != owner.version || owner.activity.isDestroyed()) return;
        // Cached under the style key, so a change of dim, night or theme reuses it.
        owner.musicKey = styleKey;
        owner.musicBitmap = bitmap;
        owner.crossFadeTo(bitmap, null, 400L);
        owner.applyMusicBitmap(bitmap, config, adaptDark);
    }
}
