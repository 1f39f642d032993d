/*
 * Applies a finished bitmap load for a WallpaperController, but only while the request is still
 * current. Currency is checked by comparing the stored requestId with the controller's matching
 * counter. Kind 0 answers library loads by re-running updateWallpaper with the activity's current
 * recipe. Kind 1 answers system wallpaper loads: it keeps the bitmap and posts follow-up tasks to
 * the activity handler. Both kinds do nothing once the activity is destroyed.
 */
package app.launcher;

import android.graphics.Bitmap;

import cn.elrerex.launcher.HomeActivity;

import launcher.ui.DashboardView;
import app.net.ResultCallback;
import app.launcher.HomeActionTask;
import app.launcher.WallpaperController;

public final class BitmapResultCallback implements ResultCallback {
    /** call-site tag */
    public final int kind;
    /** arg0 */
    public final WallpaperController owner;
    /** arg1 */
    public final int requestId;

    /**
     * The two-argument form tags a system wallpaper result (kind 1). The three-argument form tags
     * a library result (kind 0) and does not keep its string.
     */
    public BitmapResultCallback(WallpaperController wallpaperController, int i) {
        this.kind = 1;
        this.owner = wallpaperController;
        this.requestId = i;
    }

    public BitmapResultCallback(WallpaperController wallpaperController, int i, String str) {
        this.kind = 0;
        this.owner = wallpaperController;
        this.requestId = i;
    }

    @Override // app.net.ResultCallback
    public final void accept(Object data) {
        Bitmap bitmap = (Bitmap) data;
        switch (this.kind) {
            case 0:
                // A newer library request changes libRequestId, so a late reply for an older one
                // is dropped here without touching the activity.
                if (this.requestId == this.owner.libRequestId) {
                    HomeActivity homeActivity = this.owner.activity;
                    if (!homeActivity.isDestroyed()) {
                        // animateNext is set and pendingWallpaper cleared before updateWallpaper
                        // is called, so that call sees both changes. In this branch the delivered
                        // bitmap itself is not used.
                        this.owner.animateNext = true;
                        homeActivity.pendingWallpaper = null;
                        this.owner.updateWallpaper(this.owner.activity.recipeStore.getRecipe());
                        return;
                    }
                    return;
                }
                return;
            default:
                // Same staleness rule as kind 0, but checked against systemRequestId.
                if (this.requestId == this.owner.systemRequestId) {
                    WallpaperController wallpaperController = this.owner;
                    if (!wallpaperController.activity.isDestroyed()) {
                        // lastBitmap is stored even when null, so a failed load replaces the
                        // previous bitmap. The two posted tasks and the dashboard layout pass run
                        // only for a non-null bitmap.
                        wallpaperController.lastBitmap = bitmap;
                        if (bitmap != null) {
                            wallpaperController.activity.handler.post(new WallpaperTask(wallpaperController, 0));
                            wallpaperController.activity.handler.post(new HomeActionTask(wallpaperController.activity, 12));
                            DashboardView dashboardView = wallpaperController.activity.dashboard;
                            if (dashboardView != null) {
                                dashboardView.scheduleLayout();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
