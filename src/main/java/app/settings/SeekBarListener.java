/*
 * Keeps a label in step with a SeekBar and reports values shifted by a fixed offset. Every
 * progress change reformats the label and calls the optional onChange, but the value is committed
 * through onRelease only when the finger lifts.
 */
package app.settings;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * 滑块的文字跟手变化，松手才把值交给回调。
 */
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;
    public final IntFunction formatter;
    public final int offset;
    public final IntConsumer onChange;
    public final IntConsumer onRelease;

    public SeekBarListener(TextView label, IntFunction formatter, int offset,
                                            IntConsumer onChange, IntConsumer onRelease) {
        this.label = label;
        this.formatter = formatter;
        this.offset = offset;
        this.onChange = onChange;
        this.onRelease = onRelease;
    }

    @Override
    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        // Progress starts at 0, so offset sets the real minimum: progress 30 with offset -50 gives
        // -20.
        int value = progress + offset;
        // The formatter's result is cast to CharSequence, so it must return text.
        label.setText((CharSequence) formatter.apply(value));
        // onChange may be null; onRelease has no null check.
        if (onChange != null) onChange.accept(value);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar sb) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar sb) {
        // The progress is read again here with the same offset, rather than reusing the last
        // changed value.
        int value = sb.getProgress() + offset;
        onRelease.accept(value);
    }
}
