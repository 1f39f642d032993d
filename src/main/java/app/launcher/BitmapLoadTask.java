/*
 * Builds a wallpaper bitmap off the UI thread. Kind 0 casts context to a WallpaperController and
 * returns the rendered wallpaper for its activity as is. Any other kind treats context as a
 * Context, loads the named wallpaper file into a bitmap and pairs it with its average brightness.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Bitmap;

import cn.elrerex.launcher.HomeActivity;

import app.net.BackgroundTask;
import app.ui.ThemeColors;
import app.ui.WallpaperRenderer;

public final class BitmapLoadTask implements BackgroundTask {

	/**
	 * Selects the branch in run and decides how context is cast: 0 means WallpaperController, any
	 * other value means Context.
	 */
	public final int kind;

	public BitmapLoadTask(Object context, String text, ThemeColors params, int width, int height, int kind) {
		this.kind = kind;
		this.context = context;
		this.text = text;
		this.params = params;
		this.width = width;
		this.height = height;
	}
	@Override
	public final Object run() {
		switch (this.kind) {
			case 0:
				WallpaperController wallpaperController = (WallpaperController) this.context;
				HomeActivity homeActivity = wallpaperController.activity;
				return WallpaperRenderer.getWallpaperBitmap(homeActivity, this.text, (ThemeColors) this.params, this.width, this.height, true);
			default:
				String text = this.text;
				Bitmap bitmap = null;
				int width;
				int height;
				// With no name, the literal name none, or a width or height of zero or less,
				// nothing is loaded and run returns null.
				if (text != null && !"none".equals(text) && (width = this.width) > 0 && (height = this.height) > 0) {
					Context context = (Context) this.context;
					String wallpaperName = this.text;
					ThemeColors themeColors = this.params;
					boolean dark = themeColors.isDark;
					bitmap = WallpaperRenderer.loadWallpaperBitmap(context, wallpaperName, themeColors, width, height, WallpaperRenderer.getWallpaperFile(context, wallpaperName, dark));
				}
				// The result is positional: index 0 is the bitmap and index 1 is its brightness as
				// a Float. A failed load gives null, not an array.
				return bitmap != null ? new Object[]{bitmap, Float.valueOf(WallpaperRenderer.averageBrightness(bitmap))} : null;
		}
	}

	public final Object context;
	public final String text;
	public final ThemeColors params;
	public final int width;
	public final int height;
}
