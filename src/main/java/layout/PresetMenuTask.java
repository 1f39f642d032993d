/*
 * Runs one of two press callbacks on a SplitLayout, chosen by mode. Mode 0 finishes a pending
 * press by ending the activity's preview. Any other mode marks a drag as active and, if a slot is
 * pressed, opens either the widget menu or an app action sheet for that slot. Both branches read
 * and write flags kept on the owner (pressPending, dragActive, pressedSlot), so their effect
 * depends on what the layout set before the task ran.
 */
package layout;

import app.launcher.ActionRunnable2;
import app.launcher.HomeMenus;
import app.launcher.LauncherTask;

import app.desktop.LayoutConfig;
import app.desktop.WidgetSpec;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.qcom.R;

import java.util.ArrayList;

import launcher.ui.ActionItem;

public final class PresetMenuTask implements Runnable {
    public final int mode;
    public final SplitLayout owner;

    public PresetMenuTask(SplitLayout owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                SplitLayout sl = this.owner;
                // The flag is cleared before acting, so the preview ends only once per press even
                // if this task runs again.
                if (!sl.pressPending) break;
                sl.pressPending = false;
                sl.performHapticFeedback(0);
                sl.host.activity.endPreview();
                break;
            }
            default: {
                SplitLayout sl = this.owner;
                // The drag flag is set before the slot check, so it is set even when pressedSlot
                // is negative and no menu opens.
                sl.dragActive = true;
                if (sl.pressedSlot < 0) break;
                sl.performHapticFeedback(0);
                int slot = sl.pressedSlot;
                HomeMenus menus = sl.host.activity.menus;
                HomeActivity act = menus.activity;
                LayoutConfig lc = act.recipeStore.getRecipe();
                WidgetSpec ws = lc.slots[slot];
                // Slots whose spec is not a package get the widget menu. App slots get a sheet of
                // five actions, each bound to this slot index.
                if (!ws.isPackage()) {
                        menus.showWidgetMenu(slot);
                } else {
                    String pkg = ws.pkg;
                    boolean locked = lc.locked[slot];
                    ArrayList<ActionItem> items = new ArrayList<ActionItem>();
                        items.add(new ActionItem(R.drawable.ic_maximize, new ActionRunnable2(menus, slot, 3), "换到主屏", false));
                        // The lock item's label and icon flip with locked[slot], and the sheet
                        // subtitle gains the pinned suffix while the slot is locked.
                        String lockLabel = locked ? "取消固定" : "固定（侧栏满了也不收起）";
                        items.add(new ActionItem(locked ? R.drawable.ic_unlock : R.drawable.ic_lock,
                                new ActionRunnable2(menus, slot, 4), lockLabel, false));
                        items.add(new ActionItem(R.drawable.ic_apps, new ActionRunnable2(menus, slot, 5), "换一个应用", false));
                        items.add(new ActionItem(R.drawable.ic_home_open, new LauncherTask(menus, pkg, 9), "全屏打开（窗口留着）", false));
                        items.add(ActionItem.of(R.drawable.ic_close, "关闭", new ActionRunnable2(menus, slot, 6)));

                    act.menuSheet.addActions(act.apps.labelOf(pkg),
                            act.sidebar.describeSlot(slot) + (locked ? " · 已固定" : ""), items);
                }
            }
        }
    }
}
