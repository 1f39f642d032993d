/*
 * On every layout change, gives the view a single system gesture exclusion rect that covers its
 * full new size in its own coordinates, so system edge gestures that start over it reach the view.
 * Both mode values set the same rect.
 */
package launcher.ui;

import android.graphics.Rect;
import android.view.View;

import cn.elrerex.launcher.system.BallService;

import java.util.Collections;

public final class GestureExclusionListener implements View.OnLayoutChangeListener {
    public final int mode;

    public GestureExclusionListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (mode) {
            case 0:
                // The rect is relative to the view: left 100 and right 300 give a rect from 0 to
                // 200 wide.
                v.setSystemGestureExclusionRects(Collections.singletonList(
                        new Rect(0, 0, right - left, bottom - top)));
                break;
            default:
                int currentState = BallService.state;
                v.setSystemGestureExclusionRects(Collections.singletonList(
                        new Rect(0, 0, right - left, bottom - top)));
                break;
        }
    }
}
