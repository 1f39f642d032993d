/*
 * Routes ValueAnimator updates to one of eleven targets chosen by mode, so one listener class
 * drives many animations. The target is stored as a plain Object and each case casts it back, so a
 * mode paired with the wrong target type throws ClassCastException. The animated value's type must
 * also match the case: modes 0, 1, 8 and 9 read an Integer, while modes 2, 4, 6, 7 and the default
 * read a Float. Modes 3 and 5 hand the whole animator to a static helper on the target class
 * instead of unboxing it here.
 */
package app.launcher;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import java.util.Map;

import layout.SplitLayout;
import app.launcher.WallpaperController;
import app.widget.LoadingIndicator;
import app.widget.LyricView;
import app.widget.MarqueeTextView;
import app.widget.MarqueeTextView2;
import launcher.ui.DashboardView;
import launcher.ui.DockPanel;
import launcher.ui.FloatingMenu;
import launcher.ui.ImageFadeView;

public final class AnimatorUpdateDispatcher implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final Object target;

    public AnimatorUpdateDispatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        Object target = this.target;
        switch (mode) {
            // The animated Integer is used directly as a color int for the controller's activity's
            // carouselActive view.
            case 0:
                ((WallpaperController) target).activity.carouselActive.setBackgroundColor((Integer) animator.getAnimatedValue());
                return;
            case 1: {
                // Drawable alpha spans 0 to 255, so the animator's int range is passed through
                // unchanged.
                int alpha = (Integer) animator.getAnimatedValue();
                ((GradientDrawable) target).setAlpha(alpha);
                return;
            }
            case 2: {
                SplitLayout layout = (SplitLayout) target;
                float value = (Float) animator.getAnimatedValue();
                // Each view in endTransforms moves linearly from its from array to its to array,
                // with indexes 0 to 3 being scale X, scale Y, translation X and translation Y. For
                // example, from scale 1 and to scale 0.5 at value 0.4 give scaleX = 1 + (0.5 - 1)
                // * 0.4 = 0.8.
                for (Map.Entry<View, float[][]> entry : layout.endTransforms.entrySet()) {
                    View view = entry.getKey();
                    float[] from = entry.getValue()[0];
                    float[] to = entry.getValue()[1];
                    view.setScaleX(from[0] + (to[0] - from[0]) * value);
                    view.setScaleY(from[1] + (to[1] - from[1]) * value);
                    view.setTranslationX(from[2] + (to[2] - from[2]) * value);
                    view.setTranslationY(from[3] + (to[3] - from[3]) * value);
                }
                return;
            }
            case 3:
                DockPanel.updateReveal((DockPanel) target, animator);
                return;
            case 4: {
                DashboardView dashboard = (DashboardView) target;
                float fraction = (Float) animator.getAnimatedValue();
                dashboard.applyProgress(fraction);
                return;
            }
            case 5:
                FloatingMenu.applyTint((FloatingMenu) target, animator);
                return;
            case 6: {
                ImageFadeView view = (ImageFadeView) target;
                // Modes 6, 7 and the default only store the value in a field and invalidate, so
                // the new value takes effect on the target's next draw.
                view.alpha = (Float) animator.getAnimatedValue();
                view.invalidate();
                return;
            }
            case 7: {
                LyricView view = (LyricView) target;
                view.animFraction = (Float) animator.getAnimatedValue();
                view.invalidate();
                return;
            }
            // Modes 8 and 9 scroll horizontally to the animated pixel offset and keep y at 0.
            case 8:
                ((MarqueeTextView2) target).scrollTo((Integer) animator.getAnimatedValue(), 0);
                return;
            case 9:
                ((MarqueeTextView) target).scrollTo((Integer) animator.getAnimatedValue(), 0);
                return;
            default: {
                LoadingIndicator indicator = (LoadingIndicator) target;
                indicator.angle = (Float) animator.getAnimatedValue();
                indicator.invalidate();
            }
        }
    }
}
