/*
 * Animator listener that, after a scroll leg ends normally, posts the next leg on the view:
 * backward 2 s after a forward leg, forward 3 s after a backward leg.
 */
package app.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * 滚动动画监听器：正常结束后排下一段——向前滚完 2 秒后往回，往回滚完 3 秒后再向前；
 * 被取消时什么都不排。
 */
public final class ScrollAnimatorListener extends AnimatorListenerAdapter {

    public final boolean forward;

    public boolean cancelled;

    public final MarqueeTextView2 view;

    public ScrollAnimatorListener(MarqueeTextView2 view, boolean forward) {
        this.view = view;
        this.forward = forward;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        // Animator.cancel also calls onAnimationEnd, so this flag keeps a cancelled leg from
        // scheduling another.
        cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (cancelled) {
            return;
        }

        // Clears the reference so a later stopMarquee does not act on a finished animator.
        view.scrollAnimator = null;
        if (forward) {
            view.postDelayed(view.backwardRunnable, 2000L);
        } else {
            view.postDelayed(view.forwardRunnable, 3000L);
        }
    }
}
