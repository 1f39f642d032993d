/*
 * Runs one deferred step on a WindowFrame, picked by kind, so callers can post it with a delay.
 * The steps hide or reset frame views (thumbnail, toolbar, loading overlay, content background,
 * handle), re-apply styling, lay out the toolbar buttons again, or route to account settings or a
 * launch-guard reset. Several steps check a frame flag only when they run, so a state change
 * between posting and running cancels their effect.
 */
package launcher.ui;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import app.action.LauncherUtils;

public final class HomeTask implements Runnable {
    public final int kind;
    public final WindowFrame home;

    public HomeTask(WindowFrame home, int kind) {
        this.kind = kind;
        this.home = home;
    }

    @Override
    public final void run() {
        int i;
        WindowFrame home = this.home;
        switch (kind) {
            case 0:
                home.layoutToolbarButtons();
                return;
            case 1:
                // The thumbnail is hidden (8 is View.GONE) only if it was not made visible again
                // after this task was posted. Its alpha is reset to 1 for the next showing.
                if (!home.thumbVisible) {
                    home.thumbnail.setVisibility(8);
                    home.thumbnail.setAlpha(1.0f);
                    return;
                }
                return;
            case 2:
                home.highlighted = false;
                home.applyStyle();
                return;
            case 3:
                // The toolbar's area and its visible buttons' rectangles are saved with a deadline
                // 2000 ms from now. When the toolbar is gone, has zero width, or the stage
                // thumbnail is showing, the deadline stays 0 and the lists keep their old
                // contents. The toolbar is hidden in every case.
                home.touchDeadline = 0L;
                if (!home.stageThumb && home.toolbar.getVisibility() == 0 && home.toolbar.getWidth() != 0) {
                    home.hitRect.set(home.toolbar.getLeft(), home.toolbar.getTop(), home.toolbar.getRight(), home.toolbar.getBottom());
                    home.targetViews.clear();
                    home.targetRects.clear();
                    View[] buttons = {home.backButton, home.refreshButton, home.maximizeButton, home.moreButton};
                    for (i = 0; i < 4; i++) {
                        View button = buttons[i];
                        if (button.getVisibility() == 0) {
                            home.targetViews.add(button);
                            // Button bounds are relative to the toolbar, so its left and top are
                            // added to match the coordinate space of hitRect.
                            home.targetRects.add(new Rect(home.toolbar.getLeft() + button.getLeft(), home.toolbar.getTop() + button.getTop(), home.toolbar.getLeft() + button.getRight(), home.toolbar.getTop() + button.getBottom()));
                        }
                    }
                    home.touchDeadline = SystemClock.uptimeMillis() + 2000;
                }
                home.hideToolbar();
                return;
            case 4:
                home.handle.setBackground(home.createHandleBackground(false));
                return;
            case 5:
                home.runWhenReady(null);
                return;
            case 6:
                // The background stays while onTopPending is set.
                if (!home.onTopPending) {
                    home.contentFrame.setBackground(null);
                    return;
                }
                return;
            case 7:
                home.toolbar.setVisibility(8);
                return;
            case 8:
                home.hideToolbar();
                return;
            case 9:
                home.loadingOverlay.setVisibility(8);
                home.loadingOverlay.setAlpha(1.0f);
                return;
            default:
                // Any kind above 9 resets the launch guard when launches are paused, and opens
                // account settings otherwise.
                if (LauncherUtils.isLaunchPaused(home.getContext())) {
                    home.callbacks.resetLaunchGuard();
                    return;
                } else {
                    home.callbacks.activity.openSettings("account");
                    return;
                }
        }
    }
}
