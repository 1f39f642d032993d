/*
 * Routes each frame of a ValueAnimator into a TripDistanceView. In mode 0 the animated float
 * becomes the gauge's alpha and the gauge is redrawn. In any other mode it becomes the view's
 * displayedDistance and is pushed through showDistance. TripDistanceView creates one of these per
 * animator: mode 0 for its over-limit pulse and mode 1 for the speed tween.
 */
package app.widget;

import android.animation.ValueAnimator;

public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    // 0 pulses the gauge, any other mode steps the displayed value
    public final int mode;
    public final TripDistanceView owner;

    public AnimationUpdateListener(TripDistanceView view, int mode) {
        this.mode = mode;
        this.owner = view;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.mode) {
            case 0:
                TripDistanceView tripDistanceView = this.owner;
                float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                SpeedGauge speedGauge = tripDistanceView.barView;
                speedGauge.alpha = floatValue;
                speedGauge.invalidate();
                return;
            default:
                TripDistanceView animatedView = this.owner;
                // Storing the frame value before showing it means a later tween or an instant
                // update starts from the value last drawn.
                animatedView.displayedDistance = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                animatedView.showDistance(animatedView.displayedDistance);
                return;
        }
    }
}
