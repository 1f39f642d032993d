/*
 * NumberPicker formatter that zero-pads to at least two digits in the ROOT locale, e.g. 7 shows as
 * "07" and 123 stays "123"; both modes format the same way.
 */
package app.settings;

import android.widget.NumberPicker;

import java.util.Locale;

public final class TwoDigitFormatter implements NumberPicker.Formatter {
    public final int mode;

    public TwoDigitFormatter(int mode) {
        this.mode = mode;
    }

    @Override
    public final String format(int value) {
        switch (mode) {
            case 0: return String.format(Locale.ROOT, "%02d", Integer.valueOf(value));
            default: return String.format(Locale.ROOT, "%02d", Integer.valueOf(value));
        }
    }
}
