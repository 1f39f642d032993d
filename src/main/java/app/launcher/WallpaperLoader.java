/*
 * Serves the wallpaper controller in two roles. As a background task, run fetches the system
 * wallpaper and returns a copy whose longer side is at most 480 px. It returns null for a
 * non-bitmap or empty wallpaper or on any throwable. As a result callback, accept takes a Boolean,
 * and on true drops the renderer cache and the activity's cached wallpaper before rebuilding from
 * the current recipe.
 */
package app.launcher;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.elrerex.launcher.HomeActivity;

import app.net.BackgroundTask;
import app.net.ResultCallback;
import app.ui.WallpaperRenderer;

public final class WallpaperLoader implements ResultCallback, BackgroundTask {
    public final WallpaperController owner;

    public WallpaperLoader(WallpaperController owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object result) {
        // The poster task reports true once a frame was saved; a destroyed activity is left
        // untouched.
        boolean loaded = (Boolean) result;
        WallpaperController controller = owner;
        if (loaded) {
            HomeActivity activity = controller.activity;
            // Both caches are cleared before updateWallpaper runs, so the update does not start
            // from the earlier cachedWallpaper value.
            if (!activity.isDestroyed()) {
                WallpaperRenderer.clearCache();
                activity.cachedWallpaper = null;
                controller.updateWallpaper(activity.recipeStore.getRecipe());
            }
        }
    }

    @Override
    public Object run() {
        HomeActivity activity = owner.activity;
        try {
            Bitmap source;
            Drawable drawable = WallpaperManager.getInstance(activity).getDrawable();
            Bitmap scaled = null;
            if (drawable instanceof BitmapDrawable && (source = ((BitmapDrawable) drawable).getBitmap()) != null
                    && source.getWidth() > 0 && source.getHeight() > 0) {
                // The scale is capped at 1, so small wallpapers are never enlarged. A 1080x2400
                // source gives 480 / 2400 = 0.2 and a 216x480 copy.
                float scale = Math.min(1.0f, 480.0f / Math.max(source.getWidth(), source.getHeight()));
                // Each side is rounded and floored at 1 px, because createScaledBitmap rejects
                // zero sizes. For example, a 2x4000 source scales by 0.12 to a width of 0.24,
                // which would round to 0 without the floor.
                scaled = Bitmap.createScaledBitmap(source,
                        Math.max(1, Math.round(source.getWidth() * scale)),
                        Math.max(1, Math.round(source.getHeight() * scale)), true);
            }
            return scaled;
        } catch (Throwable e) {
            return null;
        }
    }
}
