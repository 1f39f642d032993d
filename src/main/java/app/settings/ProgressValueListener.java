/*
 * SeekBar listener that keeps the current value in values[0]. Drags update it and the label
 * (progress plus suffix) live, while the consumer is called only on release, with the final
 * progress.
 */
package app.settings;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.IntConsumer;

public final class ProgressValueListener implements SeekBar.OnSeekBarChangeListener {

    public final int[] values;
    public final TextView label;
    public final String suffix;
    public final IntConsumer consumer;

    public ProgressValueListener(int[] values, TextView label, String suffix,
                                 IntConsumer consumer) {
        this.values = values;
        this.label = label;
        this.suffix = suffix;
        this.consumer = consumer;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Changes made in code are ignored, so they neither overwrite values[0] nor rewrite the
        // label.
        if (!fromUser) return;
        values[0] = progress;
        label.setText(progress + suffix);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        // Re-reads the bar on release, so the consumer gets the final position even when no user
        // change was reported.
        values[0] = bar.getProgress();
        consumer.accept(values[0]);
    }
}
