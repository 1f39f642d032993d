/*
 * Animator listener that, when an animation ends, puts the stored background back onto the stored
 * view.
 */
package app.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class BackgroundRestoreListener extends AnimatorListenerAdapter {
    public final View view;
    public final Drawable background;

    public BackgroundRestoreListener(View view, Drawable background) {
        this.view = view;
        this.background = background;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // This also runs when the animation is cancelled, because Animator calls onAnimationEnd
        // after onAnimationCancel.
        view.setBackground(background);
    }
}
