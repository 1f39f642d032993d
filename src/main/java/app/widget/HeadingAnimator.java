/*
 * Advances a CompassView's displayedHeading from a fixed start angle by a fixed delta, in step
 * with the animator's 0-to-1 progress, and redraws it on each frame.
 */
package app.widget;

import android.animation.ValueAnimator;

import app.action.MapLaunchHelper;

/** 罗盘航向补间:按动画进度把 CompassView 的显示角从 startHeading 推进 headingDelta。 */
public final class HeadingAnimator implements ValueAnimator.AnimatorUpdateListener {
  public final CompassView view;
  public final float startHeading;
  public final float headingDelta;

  public HeadingAnimator(CompassView view, float startHeading, float headingDelta) {
    this.view = view; this.startHeading = startHeading; this.headingDelta = headingDelta;
  }

  @Override public void onAnimationUpdate(ValueAnimator animator) {
    float t = (Float) animator.getAnimatedValue();
    // Example: start 10, delta -20 and t = 0.5 give 0 before normalizeAngle.
    view.displayedHeading = MapLaunchHelper.normalizeAngle(startHeading + headingDelta * t);
    view.invalidate();
  }
}
