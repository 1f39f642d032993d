/*
 * Finishes animations for two kinds of container, chosen by mode: mode 0 settles a SplitLayout
 * transition, and other modes release a TripDistanceView's animator reference. Each branch acts
 * only when the ending animator is still the one stored on the container, so the end of a replaced
 * animator changes nothing.
 */
package layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import launcher.ui.WindowFrame;

import app.widget.TripDistanceView;

public final class TransitionEndListener extends AnimatorListenerAdapter {
    public final int mode;
    public final ViewGroup container;

    public TransitionEndListener(ViewGroup container, int mode) {
        this.mode = mode;
        this.container = container;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (mode) {
            case 0: {
                SplitLayout sl = (SplitLayout) container;
                if (sl.animator != animator) break;
                // Index 1 of each stored pair is applied as the final transform. The map is then
                // cleared so the next transition starts empty, and the pivot view's translationZ
                // goes back to 0.
                for (Map.Entry<View, float[][]> e : sl.endTransforms.entrySet()) {
                    SplitLayout.applyTransform(e.getKey(), e.getValue()[1]);
                }
                sl.endTransforms.clear();
                if (sl.pivotView != null) {
                    sl.pivotView.setTranslationZ(0.0f);
                }
                sl.pivotView = null;
                sl.animator = null;
                // 取消各窗口框的置顶；空槽跳过
                for (WindowFrame f : sl.host.activity.windowFrames) if (f != null) f.setWindowOnTop(false);
                break;
            }
            default: {
                TripDistanceView dv = (TripDistanceView) container;
                if (dv.animator != animator) break;
                dv.animator = null;
            }
        }
    }
}
