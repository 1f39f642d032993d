package launcher.ui;

import android.view.View;

/** Marks the control a guide step points at: it dims and comes back once. */
public final class HighlightRunnable implements Runnable {
    public final View view;

    public HighlightRunnable(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Fades to 30% over 200 ms, then returns to full over another 200 ms.
        view.animate().alpha(0.3F).setDuration(200L).withEndAction(() -> view.animate().alpha(1.0F).setDuration(200L));
    }
}
