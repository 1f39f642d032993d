/*
 * Nudges a seek bar by one step per click, down in mode 0 and up otherwise, clamped to 0 and
 * getMax, then runs actions[0]. The array slot is read at click time, so it may be filled after
 * construction, but it must be set before the first click.
 */
package app.launcher;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public final class SeekBarStepListener implements View.OnClickListener {
    public final SeekBar seekBar;
    public final Runnable[] actions;
    public final int mode;

    public SeekBarStepListener(SeekBar seekBar, Runnable[] actions, int mode) {
        this.mode = mode;
        this.seekBar = seekBar;
        this.actions = actions;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                seekBar.setProgress(Math.max(0, seekBar.getProgress() - 1));
                ((Runnable) this.actions[0]).run();
                return;
            default:
                seekBar.setProgress(Math.min(seekBar.getMax(), seekBar.getProgress() + 1));
                this.actions[0].run();
        }
    }
}
