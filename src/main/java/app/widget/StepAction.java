package app.widget;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Outline of the circle inscribed in the view's bounds; used to clip round covers. */
public final class StepAction extends ViewOutlineProvider {
    @Override
    public void getOutline(View view, Outline outline) {
        int w = view.getWidth(), h = view.getHeight(), d = Math.min(w, h);
        // A centred square with side min(w, h). E.g. a 200x100 view gets the oval from (50, 0) to
        // (150, 100).
        outline.setOval((w - d) / 2, (h - d) / 2, (w + d) / 2, (h + d) / 2);
    }
}
