/*
 * Finishes an animation owned by a DockPanel (kind 0) or a DashboardView (any other kind). It
 * clears the owner's stored animator reference and, unless the animation was cancelled, runs the
 * follow-up step.
 */
package launcher.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.ViewGroup;

import app.launcher.HomeRunnable;

public final class AnimEndListener extends AnimatorListenerAdapter {
    public final ViewGroup owner;
    public final Object tag;
    public final int kind;
    /**
     * Android calls onAnimationEnd after onAnimationCancel as well, so this flag keeps the finish
     * work from running for a cancelled animation.
     */
    public boolean cancelled;

    public AnimEndListener(ViewGroup owner, Object tag, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public final void onAnimationCancel(Animator anim) {
        cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator anim) {
        if (kind == 0) {
            DockPanel d = (DockPanel) owner;
            // The reference is cleared only while it still points at this animator, so a newer
            // animator that replaced it is left alone.
            if (d.revealAnimator == anim) {
                d.revealAnimator = null;
            }
            if (!cancelled) {
                // For kind 0 the tag is the runnable to run after the reveal, and it may be null.
                HomeRunnable finish = (HomeRunnable) tag;
                if (finish != null) {
                    finish.run();
                }
            }
            return;
        }
        DashboardView d2 = (DashboardView) owner;
        // For other kinds the tag is the slide animator itself.
        if (d2.slideAnimator == (ValueAnimator) tag) {
            d2.slideAnimator = null;
        }
        if (!cancelled) {
            d2.resetTransforms();
        }
    }
}
