/*
 * Sends panel callbacks for one slot back to its HomeMenus owner. A pick goes through handlePick
 * with a ValueConsumer built from this callback, the index and 1. A selected app opens straight
 * into the slot, and the cell size comes from that slot.
 */
package app.launcher;

import launcher.ui.PanelListener;

/** 把选择结果转交给 HomeMenus 的指定格子 */
public final class IndexedCallback implements PanelListener {
    public final HomeMenus owner;
    public final int index;

    public IndexedCallback(HomeMenus homeMenus, int i) {
        this.owner = homeMenus;
        this.index = i;
    }

    @Override
    public final void onPick(String str) {
        HomeMenus homeMenus = owner;
        int i = index;
        ValueConsumer proxy = new ValueConsumer(this, i, 1);
        homeMenus.handlePick(str, proxy);
    }

    @Override
    public final void onAppMenu(String str) {
        owner.showAppMenu(str, -1);
    }

    @Override
    public final void onAppSelected(String str) {
        owner.activity.openInSlot(str, index);
    }

    @Override
    public final int[] getCellSize() {
        return owner.getCellSize(index);
    }
}
