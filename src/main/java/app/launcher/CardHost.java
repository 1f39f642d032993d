/*
 * Repaints a colour swatch from the first element of a shared int array and writes that same
 * colour as a six-digit hex label. The array is shared by reference, so each run shows whatever
 * value it holds at that moment.
 */
package app.launcher;

import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import app.ui.UiStyle;

/** Kind 3: repaints a colour swatch and its hex label from the one-element colour box. */
public final class CardHost implements Runnable {
    public final Object host;
    public final View swatch;
    public final int[] color;
    public final TextView label;
    public final int kind;

    public CardHost(Object host, View swatch, int[] color, TextView label, int kind) {
        this.host = host;
        this.swatch = swatch;
        this.color = color;
        this.label = label;
        this.kind = kind;
    }

    @Override
    public final void run() {
        swatch.setBackground(UiStyle.createStrokedDrawable(swatch.getContext(), color[0], 17.0f, UiStyle.strokeColor, 1.0f));
        // Masking with 0xFFFFFF drops the alpha byte, so opaque red 0xFFFF0000 is shown as #FF0000
        // and the label always has six digits.
        label.setText(String.format(Locale.US, "#%06X", color[0] & 0xFFFFFF));
    }
}
