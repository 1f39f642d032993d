/*
 * SeekBar listener for the dock settings page: every progress change is forwarded to onChange for
 * a live preview, and only releasing the thumb writes the value into the pending recipe.
 */
package app.settings;

import android.widget.SeekBar;

import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.launcher.DpiPreviewConsumer;

public final class ProgressListener implements SeekBar.OnSeekBarChangeListener {
    public final DockSettingsPage owner;
    public final boolean[] touched; // 进度条没有 tag 时置为 false
    public final DpiPreviewConsumer onChange; // 进度变化时的回调

    public ProgressListener(DockSettingsPage owner, boolean[] touched, DpiPreviewConsumer onChange) {
        this.owner = owner;
        this.touched = touched;
        this.onChange = onChange;
    }

    @Override
    public final void onProgressChanged(SeekBar sb, int progress, boolean userDrag) {
        // touched is a one-element array shared with whoever created the listener, so clearing
        // index 0 here is visible to it. This happens only for bars without a tag.
        if (sb.getTag() == null) touched[0] = false;
        onChange.accept(progress);
    }

    @Override public final void onStartTrackingTouch(SeekBar sb) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar sb) {
        // The stored density is the progress plus 100, e.g. progress 60 becomes windowDpi 160,
        // which is then applied through applyState.
        int dpiVal = sb.getProgress() + 100;
        DockSettingsPage self = owner;
        RecipeStore st = self.pendingGroup;
        st.getRecipe().windowDpi = dpiVal;
        AppUtils.applyState(st, st.recipe);
    }
}
