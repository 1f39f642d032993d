/*
 * Overlay frame holding a single hint label pinned top-centre, 24 dp below the edge; the label
 * starts hidden, and showHint fills and reveals it, with nothing here hiding it again.
 */
package launcher.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ui.UiStyle;

/** Laid over the desktop while a window is dragged; messages show as a hint at its top. */
public final class DragOverlay extends FrameLayout {
    public final TextView hintView;

    public DragOverlay(Context context) {
        super(context);
        hintView = UiStyle.createTextView(context, "", 15, UiStyle.activeTextColor);
        hintView.setBackground(UiStyle.createFilledDrawable(context, 16, false));
        int pad = UiStyle.dpToPx(context, 12);
        hintView.setPadding(pad, pad / 2, pad, pad / 2);
        hintView.setVisibility(View.GONE);
        // -2 is WRAP_CONTENT, so the pill is as wide as its text.
        LayoutParams lp = new LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = UiStyle.dpToPx(context, 24);
        addView(hintView, lp);
    }

    public void showHint(String text) {
        hintView.setText(text);
        hintView.setVisibility(View.VISIBLE);
    }
}
