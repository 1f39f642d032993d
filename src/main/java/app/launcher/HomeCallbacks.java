/*
 * Lets HomeActivity receive three kinds of callback through one object. State changes show a toast
 * only for successful messages with a fixed prefix. Visibility changes toggle the overlay, and in
 * mode 2 they also wake the draggable button.
 */
package app.launcher;

import android.os.Handler;
import android.view.View;

import app.action.StateCallback;
import cn.elrerex.launcher.HomeActivity;
import launcher.ui.DraggableButton;
import launcher.ui.VisibilityListener;
import layout.HomeStateListener;

public final class HomeCallbacks implements StateCallback, HomeStateListener, VisibilityListener {
    public final HomeActivity home;
    public final int mode;

    public HomeCallbacks(HomeActivity homeActivity, int mode) {
        this.mode = mode;
        this.home = homeActivity;
    }

    @Override // app.action.StateCallback
    public void onStateChanged(String message, boolean ok) {
        HomeActivity homeActivity = this.home;
        boolean flag = HomeActivity.staticFlag;
        homeActivity.getClass();
        // Messages that failed or lack the prefix are dropped without any feedback.
        if (ok && message.startsWith("已校正")) {
            homeActivity.showToast(message);
        }
    }

    @Override // launcher.ui.VisibilityListener
    public void onVisibilityChanged(boolean visible) {
        switch (this.mode) {
            case 2:
                HomeActivity homeActivity = this.home;
                boolean flag = HomeActivity.staticFlag;
                homeActivity.setOverlayVisible(visible);
                DraggableButton draggableButton = homeActivity.dragButton;
                // Without a drag button, mode 2 behaves like the other modes and only toggles the
                // overlay.
                if (draggableButton != null) {
                    draggableButton.tapPending = visible;
                    Handler handler = draggableButton.mainHandler;
                    // The pending hide is removed, any running fade is cancelled and the button is
                    // made fully opaque, then the hide is scheduled 3000 ms out. Each visibility
                    // change therefore restarts the button's timer.
                    handler.removeCallbacks(draggableButton.hideTask);
                    View view = draggableButton.view;
                    view.animate().cancel();
                    view.setAlpha(1.0f);
                    handler.postDelayed(draggableButton.hideTask, 3000L);
                    return;
                }
                return;
            default:
                this.home.setOverlayVisible(visible);
                return;
        }
    }
}
