/*
 * Layout-change listener whose kind picks how the home activity reacts when a view is laid out
 * again. Size changes in kinds 0 and 3 reapply the current recipe's layout. Kind 1 reacts to any
 * change of bounds by rescheduling the dashboard layout and moving the overlay anchor. Kind 2 runs
 * a guarded dashboard refresh, and kind 3, kind 4 and the default refresh window insets.
 */
package app.launcher;

import android.view.View;

import cn.elrerex.launcher.HomeActivity;
import app.desktop.LayoutConfig;

public final class LayoutChangeDispatcher implements View.OnLayoutChangeListener {
    public final int kind;
    public final HomeActivity activity;

    public LayoutChangeDispatcher(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (kind) {
            case 0: {
                boolean bl = HomeActivity.running;
                activity.getClass();
                // Compares widths and heights only, so a pure move is ignored. For example,
                // shifting left from 0 to 10 while the width stays 1080 does nothing.
                if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
                LayoutConfig layoutConfig = activity.recipeStore.getRecipe();
                activity.dashboard.applyConfig(layoutConfig);
                // The overlay anchor is moved only when an anchor view exists.
                if (activity.anchorView != null) {
                    activity.overlay.updateAnchor();
                }
                activity.islandView.refresh();
                return;
            }
            case 1: {
                boolean bl = HomeActivity.running;
                activity.getClass();
                // Any changed edge triggers the update, including a move that keeps the same size.
                if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) return;
                activity.dashboard.scheduleLayout();
                activity.overlay.updateAnchor();
                return;
            }
            case 2: {
                activity.dashboard.refreshGuarded();
                return;
            }
            case 3: {
                boolean bl = HomeActivity.running;
                activity.getClass();
                // The layout is reapplied only on a size change, but insets are updated on every
                // callback.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    activity.applyLayout(activity.recipeStore.getRecipe());
                }
                activity.updateInsets();
                return;
            }
            case 4: {
                boolean bl = HomeActivity.running;
                activity.updateInsets();
                activity.wallpaper.updateStatusBarText();
                return;
            }
            default: {
                boolean bl = HomeActivity.running;
                activity.updateInsets();
            }
        }
    }
}
