/*
 * Long-press listener whose kind selects the action on target: toggling the home overlay, running
 * a task, opening the status menu, lifting a draggable float, or forwarding to a shortcut panel's
 * own listener. Every kind except the default consumes the event by returning true.
 */
package app.launcher;

import android.view.View;

import cn.elrerex.launcher.HomeActivity;
import launcher.ui.DragFloatLayout;
import app.widget.ShortcutPanel;

public final class LongClickDispatcher implements View.OnLongClickListener {
    public final int kind;
    public final Object target;

    public LongClickDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (kind) {
            case 0: {
                HomeOverlay homeOverlay = ((HomeActivity) target).overlay;
                HomeActivity activity = homeOverlay.activity;
                boolean bl = HomeActivity.running;
                // Haptic constant 0 is HapticFeedbackConstants.LONG_PRESS.
                activity.desktopContainer.performHapticFeedback(0);
                HomeActivity homeActivity = homeOverlay.activity;
                // Toggles the overlay: a visible one is hidden, and a hidden one is shown.
                if (homeActivity.overlayVisible) {
                    homeOverlay.hide(false);
                    return true;
                }
                homeOverlay.show(true, false);
                return true;
            }
            case 1: {
                ((HomeActionTask) target).run();
                return true;
            }
            case 2: {
                ((HomeActions) target).showStatusMenu();
                return true;
            }
            case 3: {
                DragFloatLayout pressableView = (DragFloatLayout) target;
                // pressed marks the float as picked up, and the float grows to 108% over 120 ms as
                // feedback.
                pressableView.pressed = true;
                pressableView.performHapticFeedback(0);
                pressableView.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120L).start();
                return true;
            }
            default: {
                ShortcutPanel shortcutPanel = (ShortcutPanel) target;
                View.OnLongClickListener listener = shortcutPanel.longClickListener;
                // Returns false when no listener is set, which leaves the long press unconsumed;
                // otherwise the panel's listener decides.
                return listener != null && listener.onLongClick((View)shortcutPanel);
            }
        }
    }
}
