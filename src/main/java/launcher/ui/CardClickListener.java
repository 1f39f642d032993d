/*
 * Handles clicks on a window frame's card controls, with the behaviour picked by kind. The choices
 * are closing the slot, focusing it and preparing its card, spinning the clicked view while
 * activating the slot's widget, or toggling which slot is active. The frame supplies the slot,
 * toolbar and auto-hide task. The presenter supplies the activity whose controller, recipe store
 * and card engine do the work.
 */
package launcher.ui;

import android.view.View;
import android.widget.FrameLayout;

import app.desktop.WidgetSpec;
import app.engine.Card;
import app.launcher.HomeActions;
import cn.elrerex.launcher.HomeActivity;

public final class CardClickListener implements View.OnClickListener {
    public final WindowFrame home;
    public final HomeActions presenter;
    public final int kind;

    public CardClickListener(WindowFrame home, HomeActions presenter, int kind) {
        this.kind = kind;
        this.home = home;
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View v) {
        WidgetSpec spec;
        switch (kind) {
            case 0:
                WindowFrame f = home;
                f.hideToolbar();
                presenter.activity.controller.removeAt(f.slot);
                return;

            case 1:
                int slot = home.slot;
                HomeActivity activity = presenter.activity;
                activity.focusSlot(slot);
                // Only package specs are looked up in the card engine, and a slot with no card
                // simply skips the prepare step.
                spec = activity.recipeStore.getRecipe().slots[slot];
                Card card = null;
                if (spec.isPackage()) {
                    card = activity.cardEngine.getCard(spec.pkg);
                }
                if (card != null) {
                    card.prepare();
                }
                WindowFrame f2 = home;
                // Removing the pending autoHideTask first restarts its 4 second countdown instead
                // of queueing a second run.
                f2.removeCallbacks(f2.autoHideTask);
                f2.postDelayed(f2.autoHideTask, 4000);
                return;

            case 2:
                WindowFrame f3 = home;
                ((FrameLayout) v).getChildAt(0).animate().rotationBy(360f).setDuration(420).start();
                presenter.activateWidget(f3.slot);
                f3.postDelayed(new HomeTask(f3, 8), 420);
                return;

            default:
                WindowFrame f4 = home;
                f4.hideToolbar();
                HomeActions p = presenter;
                int slot2 = f4.slot;
                HomeActivity activity2 = p.activity;
                // Clicking the already focused slot clears the active slot with -1; clicking any
                // other slot makes that slot active.
                activity2.setActiveSlot(activity2.focusedSlot == slot2 ? -1 : slot2);
        }
    }
}
