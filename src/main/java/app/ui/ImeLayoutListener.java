package app.ui;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.ScrollView;

import app.launcher.TaskRunner;

import cn.elrerex.launcher.SettingsActivity;

/** Gives the scroll view a bottom margin so that its end stays above the IME. */
public final class ImeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Holds the last bottom margin applied to the scroll view; starts at 0 and is compared before
     * each relayout so an unchanged value does nothing.
     */
    public final SettingsActivity settingsActivity;
    public final ScrollView scrollView;
    public int imeBottomInset;

    public ImeLayoutListener(SettingsActivity settingsActivity, ScrollView scrollView) {
        this.settingsActivity = settingsActivity;
        this.scrollView = scrollView;
    }

    @Override public void onGlobalLayout() {
        View root = settingsActivity.getWindow().getDecorView();
        int[] location = locationBuffer;
        root.getLocationOnScreen(location);
        // Screen y of the decor view's bottom edge; the IME top is measured against it in screen
        // coordinates.
        int bottom = location[1] + root.getHeight();
        int imeTop = -1;
        boolean useWindowFrame = true;
        // From API 30 the IME inset is read directly; a positive bottom inset gives the keyboard
        // top as bottom minus that inset.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets insets = root.getRootWindowInsets();
            if (insets != null) {
                int imeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
                if (imeBottom > 0) {
                    imeTop = bottom - imeBottom;
                    useWindowFrame = false;
                } else if (insets.isVisible(WindowInsets.Type.ime())) {
                    // Reported visible but without an inset yet: no keyboard position
                    // for this pass, and the window frame is not consulted either.
                    useWindowFrame = false;
                }
            }
        }
        if (useWindowFrame) {
            Rect frame = windowFrame;
            root.getWindowVisibleDisplayFrame(frame);
            // Fallback: the keyboard counts as shown only when the visible frame is cut by more
            // than 15% of the root height, e.g. a 2000 px root needs over 300 px hidden.
            if (bottom - frame.bottom > root.getHeight() * 0.15f) imeTop = frame.bottom;
        }
        int inset = 0;
        if (imeTop >= 0) {
            scrollView.getLocationOnScreen(location);
            // Add back the current margin so the overlap is measured from the
            // scroll view's bottom without it.
            inset = Math.max(0, location[1] + scrollView.getHeight() + imeBottomInset - imeTop);
        }
        // Skipping equal values stops setLayoutParams from triggering another global layout and
        // looping.
        if (inset == imeBottomInset) return;
        imeBottomInset = inset;

        ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
        // Only margin-capable params can carry the inset; the value is still remembered so the
        // next pass compares against it.
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layoutParams;
        margins.bottomMargin = inset;
        scrollView.setLayoutParams(layoutParams);
        // Posted after layout so the scroll action runs once the new margin has taken effect;
        // nothing is posted when the margin drops to 0.
        if (inset > 0) scrollView.post(new TaskRunner(this, 28));
    }

    /**
     * Reused buffers avoid allocating on every layout pass.
     */
    public final Rect windowFrame = new Rect();
    public final int[] locationBuffer = new int[2];
}
