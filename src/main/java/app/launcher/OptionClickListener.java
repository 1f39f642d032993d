/*
 * Click handler for one option in a size list. Choosing an option other than the current one
 * reports its index and rebuilds the options inside the container.
 */
package app.launcher;

import android.view.View;
import android.widget.LinearLayout;

import java.util.function.IntConsumer;

public final class OptionClickListener implements View.OnClickListener {
    public final IntConsumer callback;
    public final LinearLayout container;
    public final int index;
    public final HomeMenus owner;
    public final int selectedIndex;

    public OptionClickListener(HomeMenus homeMenus, int index, int selectedIndex, IntConsumer intConsumer, LinearLayout linearLayout) {
        this.owner = homeMenus;
        this.index = index;
        this.selectedIndex = selectedIndex;
        this.callback = intConsumer;
        this.container = linearLayout;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        HomeMenus homeMenus = this.owner;
        homeMenus.getClass();
        int clicked = this.index;
        // Clicking the option that is already selected does nothing, so the callback never fires
        // for an unchanged choice. For example, index 2 with selectedIndex 2 is ignored.
        if (clicked != this.selectedIndex) {
            this.callback.accept(clicked);
            homeMenus.showSizeOptions(this.container);
        }
    }
}
