package app.launcher;

import android.graphics.Bitmap;

import app.desktop.LayoutConfig;
import app.net.ResultCallback;
import app.voice.VoiceController;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 缩略图加载回调：版本号一致、activity 未销毁且位图非空时，
 * 记下 key 与位图，并以 400ms 淡入切换到新位图。
 */
public final class ThumbnailConsumer implements ResultCallback {
    /** {@code WallpaperController} 走 (token, String key, LayoutConfig config, boolean atTop) 构造；
     *  {@code VoiceController} 走 (token, ArrayList list, boolean wake, String[] tasks) 构造。 */
    public final Object host;
    /**
     * The version at request time; a mismatch with the host's current version marks the result as
     * stale.
     */
    public final int token;
    /** WallpaperController: key (String)。VoiceController: 列表 (ArrayList)。 */
    public final Serializable payload;
    /** WallpaperController: config；VoiceController: tasks (String[])。 */
    public final Object extra;
    /** WallpaperController: atTop；VoiceController: wake。 */
    public final boolean flag;

    /**
     * The fields keep the same meaning for each constructor: payload holds the key, extra holds
     * the config, and flag holds atTop.
     */
    public ThumbnailConsumer(WallpaperController host, int token, String key, LayoutConfig config, boolean atTop) {
        this.host = host;
        this.token = token;
        this.payload = key;
        this.extra = config;
        this.flag = atTop;
    }

    public ThumbnailConsumer(VoiceController host, int token, ArrayList<?> actions, boolean wake, String[] tasks) {
        this.host = host;
        this.token = token;
        this.payload = actions;
        this.flag = wake;
        this.extra = tasks;
    }

    @Override public void accept(Object data) {
        Bitmap b = (Bitmap) data;
        WallpaperController c = (WallpaperController) host;
        // Stale tokens, a destroyed activity, and a null bitmap are all dropped without touching
        // state.
        if (token != c.version || c.activity.isDestroyed() || b == null) return;
        c.musicKey = (String) payload;
        c.musicBitmap = b;
        // The key and bitmap are stored before the 400ms fade starts; the callback gets the
        // config, the bitmap and atTop.
        c.crossFadeTo(b, new DeferredCallback(c, (LayoutConfig) extra, b, flag, 0), 400);
    }
}
