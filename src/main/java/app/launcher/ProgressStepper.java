/*
 * Moves a seek bar by a signed delta, kept within 0..max, and writes the matching percentage to
 * the label. Each step also removes and re-posts the hider task with a 600 ms delay, so it runs
 * only once 600 ms pass with no further step.
 */
package app.launcher;

import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.IntConsumer;

public final class ProgressStepper implements IntConsumer {
    public final SeekBar seekBar;
    public final TextView label;
    public final LinearLayout container;
    public final ActionTask2 hider;

    public ProgressStepper(SeekBar seekBar, TextView label, LinearLayout container, ActionTask2 hider) {
        this.seekBar = seekBar;
        this.label = label;
        this.container = container;
        this.hider = hider;
    }

    @Override
    public void accept(int deltaPct) {
        // With max 40 and progress 39, a delta of +5 clamps to 40 and the label reads 120%; a
        // delta of -50 gives 0 and 80%.
        int v = Math.max(0, Math.min(seekBar.getMax(), seekBar.getProgress() + deltaPct));
        seekBar.setProgress(v);
        // The label reads 80 above the bar's raw progress.
        label.setText(v + 80 + "%");
        container.removeCallbacks(hider);
        container.postDelayed(hider, 600);
    }
}
