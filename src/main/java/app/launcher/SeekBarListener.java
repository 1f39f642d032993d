/*
 * Drives several settings seek bars through one listener chosen by kind. onProgressChanged updates
 * a live label or preview, and onStopTrackingTouch commits the final value to target. view and
 * target are untyped, so each kind relies on the caller passing the matching objects; a mismatch
 * fails with ClassCastException on the first event. Kinds 0 to 3 have their own branch, and any
 * other kind takes the AlphaBinder and IntConsumer branch.
 */
package app.launcher;

import android.widget.SeekBar;
import android.widget.TextView;

import app.desktop.RecipeStore;

import java.util.function.IntConsumer;

import app.settings.AlphaBinder;
import app.settings.DockSettingsPage;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final Object view;
    public final Object target;

    public SeekBarListener(int kind, Object view, Object target) {
        this.kind = kind;
        this.view = view;
        this.target = target;
    }

    /**
     * Fixes kind 3, the dim slider. target is the page whose pending recipe receives the value.
     */
    public SeekBarListener(DockSettingsPage target, TextView view) {
        this.kind = 3;
        this.target = target;
        this.view = view;
    }
    // 各种拖动开始时都不用做事
    private final void onStartTrackingSpeed(SeekBar sb) { }
    private final void onStartTrackingScale(SeekBar sb) { }
    private final void onStartTrackingDpi(SeekBar sb) { }
    private final void onStartTrackingDim(SeekBar sb) { }
    private final void onStartTrackingAlpha(SeekBar sb) { }

    @Override
    public final void onProgressChanged(SeekBar sb, int progress, boolean boo) {
        switch (this.kind) {
            case 0: {
                // Kinds 0 and 1 refresh their label only for user drags, so a programmatic
                // setProgress leaves the text unchanged. Progress 6 reads as 60 km/h; for kind 1,
                // progress 20 reads as 100%.
                if (boo) {
                    ((TextView) this.view).setText("超过 " + (progress * 5 + 30) + " km/h 变色");
                }
                return;
            }
            case 1: {
                if (boo) {
                    ((TextView) this.view).setText("" + (progress + 80) + "%");
                }
                return;
            }
            case 2: {
                ((DpiPreviewConsumer) this.view).accept((int) (progress + 100));
                return;
            }
            case 3: {
                ((TextView) this.view).setText("" + progress + "%");
                return;
            }
            default: {
                ((AlphaBinder) this.view).accept((int) (progress));
                return;
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar sb) {
        switch (this.kind) {
            default:
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar sb) {
        switch (this.kind) {
            case 0: {
                // The committed speed uses the same progress*5+30 mapping as the label, so the
                // stored value matches what was shown.
                int progress = sb.getProgress();
                ((ValueDispatcher) this.target).accept((int) (progress * 5 + 30));
                return;
            }
            case 1: {
                ((ActionTask2) this.target).run();
                return;
            }
            case 2: {
                ((Runnable[]) this.target)[0].run();
                return;
            }
            case 3: {
                int progress = sb.getProgress();
                RecipeStore currentSpecStore = ((DockSettingsPage) this.target).pendingGroup;
                // The dim percentage is written into the pending recipe, then applied through
                // AppUtils.applyState.
                currentSpecStore.getRecipe().dim = progress;
                AppUtils.applyState(currentSpecStore, currentSpecStore.recipe);
                return;
            }
            default: {
                ((IntConsumer) this.target).accept(sb.getProgress());
            }
        }
    }
}
