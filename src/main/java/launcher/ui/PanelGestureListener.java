/*
 * Handles gestures for a WindowFrame: a single tap toggles the toolbar, a downward drag of more
 * than 10 dp shows it, and a long press marks the frame's slot as the pressed handle in the
 * activity's SplitLayout. onDown returns true so the detector keeps receiving the rest of the
 * gesture.
 */
package launcher.ui;

import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import app.launcher.HomeActions;
import app.ui.UiStyle;
import layout.SplitLayout;

public final class PanelGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final WindowFrame host;
    public final HomeActions callbacks;

    public PanelGestureListener(WindowFrame host, HomeActions callbacks) {
        this.host = host;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (host.toolbar.getVisibility() == View.VISIBLE) {
            host.hideToolbar();
        } else {
            host.showToolbar();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        int slot = host.slot;
        SplitLayout sl = callbacks.activity.splitLayout;
        // Acts only when a layout state exists, no slot is maximized, this slot has a rect and no
        // handle is pressed yet. It then clears the hover, vibrates, notifies the host and
        // redraws.
        if (sl.layoutState != null && sl.layoutState != null
                && sl.maximizedSlot < 0 && sl.slotRects.get(slot) != null
                && sl.pressedHandle < 0) {
            sl.pressedHandle = slot;
            sl.hoveredHandle = -1;
            sl.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            sl.host.notifyChanged();
            sl.invalidate();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        // e1 can be null; Y grows downward, so a positive difference means a drag down from where
        // the gesture started.
        if (e1 != null && e2.getY() - e1.getY() > UiStyle.dpToPx(host.getContext(), 10f)) {
            host.showToolbar();
        }
        return true;
    }
}
