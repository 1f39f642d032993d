package app.launcher;

import android.view.View;

/**
 * Speed warning step buttons: mode 0 lowers the value and any other mode raises it. The result
 * goes to the consumer, which saves it.
 */
public final class StepClickListener implements View.OnClickListener {
    public final int mode;
    public final HomeMenus owner;
    public final ValueDispatcher consumer;

    public StepClickListener(HomeMenus owner, ValueDispatcher consumer, int i) {
        this.mode = i;
        this.owner = owner;
        this.consumer = consumer;
    }

    @Override
    public final void onClick(View view) {
        HomeMenus candidate = this.owner;
        ValueDispatcher consumer = this.consumer;
        switch (this.mode) {
            case 0: /* Lowers the speed warning by 5, not below 30; off turns it on at 100. */
                int value = candidate.activity.recipeStore.getRecipe().speedWarn;
                // For example 32 gives 30, not 27; 0 gives 100.
                int threshold = value <= 0 ? 100 : (value - 5 < 30 ? 30 : value - 5);
                consumer.accept(threshold);
                return;
            default: /* Raises the speed warning by 5, not above 200; off turns it on at 100. */
                int current = candidate.activity.recipeStore.getRecipe().speedWarn;
                // For example 198 gives 200; off gives 100.
                int newValue = current <= 0 ? 100 : (current + 5 > 200 ? 200 : current + 5);
                consumer.accept(newValue);
                return;
        }
    }
}
