/*
 * Serves three callback roles, and each role expects a different type in source. As an error
 * handler it shows a dialog for a wallpaper panel. As a recipe callback it sets the day or night
 * wallpaper to the source string. As a background task it fetches update info. The video flag
 * doubles as the night flag in deliver and as the second argument to getUpdateInfo in run.
 */
package app.launcher;

import android.content.Context;

import app.action.LauncherUtils;
import app.desktop.LayoutConfig;
import app.desktop.RecipeCallback;
import app.net.BackgroundTask;
import app.net.ErrorCallback;
import app.settings.AboutSettingsPage;
import app.settings.WallpaperPanel;

import java.io.IOException;

import org.json.JSONException;

public final class LoadCallback implements BackgroundTask, ErrorCallback, RecipeCallback {
    public final int kind;
    public final Object source;
    public final boolean video;

    public LoadCallback(Object source, boolean video, int kind) {
        this.kind = kind;
        this.source = source;
        this.video = video;
    }

    /**
     * The title depends on video. The dialog has one button with no click action, which only
     * closes it.
     */
    @Override // app.net.ErrorCallback
    public void onError(String message, Exception cause) {
        ((WallpaperPanel) this.source).viewBuilder.createDialog().setTitle(this.video ? "这段视频用不了" : "这张图片用不了").setMessage(message).setPositiveButton("知道了", null).show();
    }

    @Override // app.desktop.RecipeCallback
    public void deliver(LayoutConfig layoutConfig) {
        String value = (String) this.source;
        boolean equals = "music".equals(value);
        boolean night = this.video;
        // Before switching to music, the wallpaper being replaced is saved as wallMusicFallback. A
        // night value of follow is first resolved to the day value, and null, music, system and
        // follow are never saved. For example, at night with wallpaperNight follow and
        // wallpaperDay set to a file path, that path becomes the fallback.
        if (equals) {
            String current = night ? layoutConfig.wallpaperNight : layoutConfig.wallpaperDay;
            if ("follow".equals(current)) {
                current = layoutConfig.wallpaperDay;
            }
            if (current != null && !"music".equals(current) && !"system".equals(current) && !"follow".equals(current)) {
                layoutConfig.wallMusicFallback = current;
            }
        }
        if (night) {
            layoutConfig.wallpaperNight = value;
        } else {
            layoutConfig.wallpaperDay = value;
        }
    }

    @Override // app.net.BackgroundTask
    public Object run() throws IOException, JSONException {
        // Kind 0 expects source to be a Context. Any other kind expects an AboutSettingsPage and
        // uses its activity.
        switch (this.kind) {
            case 0:
                return LauncherUtils.getUpdateInfo((Context) this.source, this.video);
            default:
                return LauncherUtils.getUpdateInfo(((AboutSettingsPage) this.source).activity, this.video);
        }
    }
}
