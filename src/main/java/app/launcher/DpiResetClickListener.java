/*
 * Click handler that clears a stored DPI override and brings the seek bar and its preview back in
 * line with refDpi. Mode 0 removes the package's per-app entry, while other modes set the pending
 * group's windowDpi to 0 and raise the shared flag the preview reads. Both modes clamp refDpi -
 * 100 into 0..400 as the progress, so refDpi 440 gives 340 and refDpi 80 gives 0. Both then call
 * the DpiPreviewConsumer themselves.
 */
package app.launcher;

import android.view.View;
import android.widget.SeekBar;

import java.io.Serializable;
import java.util.function.IntConsumer;

import app.desktop.RecipeStore;
import app.settings.DockSettingsPage;

public final class DpiResetClickListener implements View.OnClickListener {
    public final Object source;
    public final Serializable tag;
    public final SeekBar seekBar;
    public final int refDpi;
    public final IntConsumer listener;
    public final int mode;

    public DpiResetClickListener(Object source, Serializable tag, SeekBar seekBar, int refDpi, IntConsumer listener, int mode) {
        this.mode = mode;
        this.source = source;
        this.tag = tag;
        this.seekBar = seekBar;
        this.refDpi = refDpi;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                HomeMenus savedPage = (HomeMenus) source;
                String pkg = (String) tag;
                RecipeStore store = savedPage.activity.recipeStore;
                store.getRecipe().appDpi.remove(pkg);
                AppUtils.applyState(store, store.recipe);
                // Mode 0 passes refDpi itself to accept, because that preview mode takes a real
                // DPI and not a progress offset.
                int reference = refDpi;
                this.seekBar.setProgress(Math.max(0, Math.min(400, reference - 100)));
                ((DpiPreviewConsumer) listener).accept(reference);
                return;
            }
            default: {
                DockSettingsPage page = (DockSettingsPage) source;
                boolean[] hidden = (boolean[]) tag;
                RecipeStore store = page.pendingGroup;
                store.getRecipe().windowDpi = 0;
                AppUtils.applyState(store, store.recipe);
                // The flag is set before accept runs, so the preview shows refDpi rather than the
                // clamped progress plus 100.
                hidden[0] = true;
                SeekBar seekBar = this.seekBar;
                // The tag is TRUE only around this setProgress call and is cleared right after,
                // which marks this progress change as coming from the reset.
                seekBar.setTag(Boolean.TRUE);
                seekBar.setProgress(Math.max(0, Math.min(400, refDpi - 100)));
                seekBar.setTag(null);
                ((DpiPreviewConsumer) listener).accept(seekBar.getProgress());
            }
        }
    }
}
