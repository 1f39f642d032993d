/*
 * Runnable that carries target, offset, flag and extra and interprets them by kind. Kinds 0 and 2
 * set a quick app in a recipe reached through HomeMenus or DockSettingsPage. Kind 1 scrolls the
 * settings page to a view and can flash a highlight behind it. Any other kind checks a media
 * session hub, may send a play key and then schedules a follow-up. Each constructor fixes which
 * types target and extra must hold for the case that casts them.
 */
package app.launcher;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import app.action.MediaSessionHub;
import cn.elrerex.launcher.SettingsActivity;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.settings.DockSettingsPage;
import app.ui.UiStyle;

public final class DelayedAction implements Runnable {
    public final int kind;
    public final Object target;
    public final int offset;
    public final boolean flag;
    public final Object extra;

    /**
     * For kind 1, extra is the view to scroll to, offset is the gap kept above it, and highlight
     * turns on the flash.
     */
    public DelayedAction(SettingsActivity activity, View view, int offset, boolean highlight) {
        this.kind = 1;
        this.target = activity;
        this.extra = view;
        this.offset = offset;
        this.flag = highlight;
    }

    /**
     * For kinds 0 and 2, extra is the package string passed to setQuickApp together with flag and
     * offset. Any other kind must supply the types its case casts to.
     */
    public DelayedAction(Object target, boolean flag, int offset, String extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.offset = offset;
        this.extra = extra;
    }

    /**
     * Builds a kind 3 action, which runs the default branch. offset carries the command sequence
     * number that run compares against the hub's commandSeq.
     */
    public DelayedAction(MediaSessionHub target, int offset, boolean flag, String extra) {
        this.kind = 3;
        this.target = target;
        this.offset = offset;
        this.flag = flag;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HomeMenus homeMenus = (HomeMenus) this.target;
                RecipeStore recipeStore = homeMenus.activity.recipeStore;
                LayoutConfig layoutConfig = recipeStore.getRecipe();
                int i = this.offset;
                String pkg = (String) this.extra;
                layoutConfig.setQuickApp(this.flag, i, pkg);
                AppUtils.applyState(recipeStore, recipeStore.recipe);
                return;
            }
            case 1: {
                SettingsActivity activity = (SettingsActivity) this.target;
                // Scrolls to the view's top minus offset, clamped at 0, and a null view scrolls to
                // the top. For example, top 600 and offset 48 scroll to 552, while top 20 and
                // offset 48 scroll to 0.
                activity.scrollView.scrollTo(0, (View)this.extra == null ? 0 : Math.max(0, ((View)this.extra).getTop() - this.offset));
                if (this.flag && this.extra != null) {
                    // The original background is saved and handed to BackgroundRestoreListener
                    // together with the view.
                    Drawable drawable = ((View)this.extra).getBackground();
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(UiStyle.highlightColor);
                    gradientDrawable.setCornerRadius(UiStyle.dpToPx(activity, 8.0f));
                    // Alpha starts at 0, so the highlight is invisible until the animator drives
                    // it.
                    gradientDrawable.setAlpha(0);
                    ((View)this.extra).setBackground(gradientDrawable);
                    // The keyframes 0, 70, 0, 70, 0 over 1600 ms give two pulses of about 400 ms
                    // up and 400 ms down. AnimatorUpdateDispatcher kind 1 is bound to the
                    // drawable.
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 70, 0, 70, 0);
                    valueAnimator.setDuration(1600L);
                    valueAnimator.addUpdateListener(new AnimatorUpdateDispatcher(gradientDrawable, 1));
                    valueAnimator.addListener(new BackgroundRestoreListener((View)this.extra, drawable));
                    valueAnimator.start();
                    return;
                }
                return;
            }
            case 2: {
                DockSettingsPage dockSettingsPage = (DockSettingsPage) this.target;
                RecipeStore recipeStore = dockSettingsPage.pendingGroup;
                LayoutConfig layoutConfig = recipeStore.getRecipe();
                int i = this.offset;
                String pkg = (String) this.extra;
                layoutConfig.setQuickApp(this.flag, i, pkg);
                AppUtils.applyState(recipeStore, recipeStore.recipe);
                return;
            }
            default: {
                MediaSessionHub mediaSessionHub = (MediaSessionHub) this.target;
                // A stale action whose offset no longer matches commandSeq does nothing. So does
                // one that arrives while playback is already active.
                if (this.offset != mediaSessionHub.commandSeq) return;
                if (mediaSessionHub.hasActivePlayback()) return;
                if (this.flag) {
                    // 126 is KeyEvent.KEYCODE_MEDIA_PLAY, and it is sent only when flag is set.
                    mediaSessionHub.sendMediaKey(126);
                }
                // Whether or not the key was sent, a kind-8 ActionTask with the same sequence
                // number runs 1500 ms later.
                mediaSessionHub.mainHandler.postDelayed(new ActionTask(mediaSessionHub, this.offset, 8), 1500L);
            }
        }
    }
}
