package app.settings;

import android.view.View;

import java.util.function.IntConsumer;

/** A tab of a choice row: picking a tab other than the current one hands its index on. */
public final class IndexClickListener implements View.OnClickListener {
    public final int index;
    public final int current;
    public final IntConsumer onPick;

    public IndexClickListener(int index, int current, IntConsumer onPick) {
        this.index = index;
        this.current = current;
        this.onPick = onPick;
    }

    @Override public void onClick(View view) {
        // Tapping the tab that is already current never calls onPick, so nothing is stored or
        // rebuilt.
        if (index != current) onPick.accept(index);
    }
}
