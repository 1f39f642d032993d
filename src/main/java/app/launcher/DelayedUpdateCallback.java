/*
 * Update callback with two behaviours chosen by mode. Mode 0 debounces wallpaper refreshes: each
 * update removes any pending refreshRunnable from the controller's handler and reposts it 800 ms
 * later. A burst of updates therefore yields one refresh, 800 ms after the last one. Other modes
 * poll whether playback is active and redraw the CardImage only when that state has changed.
 */
package app.launcher;

import android.os.Handler;

import cn.elrerex.launcher.YecaiApp;

import app.action.Updatable2;
import app.pet.CardImage;

public final class DelayedUpdateCallback implements Updatable2 {
    public final Object target;
    public final int mode;

    public DelayedUpdateCallback(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onUpdate() {
        switch (mode) {
            case 0: {
                WallpaperController controller = (WallpaperController) target;
                Handler handler = controller.handler;
                WallpaperTask refresh = controller.refreshRunnable;
                handler.removeCallbacks(refresh);
                handler.postDelayed(refresh, 800L);
                return;
            }
            default: {
                CardImage image = (CardImage) target;
                boolean now = false;
                try {
                    // Any throwable from the bridge lookup leaves now false, so a failure counts
                    // as no active playback.
                    now = YecaiApp.instance.bridge.hasActivePlayback();
                } catch (Throwable e) {
                }
                if (now != image.active) {
                    image.active = now;
                    image.invalidate();
                }
            }
        }
    }
}
