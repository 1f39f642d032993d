/*
 * Handles a component picked from a panel for one slot of the widget bar. Packages already open in
 * another window are rejected. Otherwise the slot's current members and weights are copied into a
 * new bar group: an edited component's pip key is swapped in place, or the new key is appended
 * with weight 1. The change is wrapped in an ActionTask2. When appending would push the layout's
 * total picture-in-picture count past the device limit, that task goes behind a one-time warning
 * sheet instead of running at once.
 */
package app.launcher;

import android.content.SharedPreferences;

import app.action.LauncherUtils;
import app.desktop.LayoutConfig;
import app.desktop.WidgetSpec;
import app.widget.WidgetUtils;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;
import launcher.ui.ActionItem;
import launcher.ui.PanelListener;

import java.util.ArrayList;
import java.util.HashSet;

public final class ComponentPickCallback implements PanelListener {
        public final HomeMenus owner;
        public final HashSet openWindows;
        public final int slotIndex;
        public final String oldComponent;
        public ComponentPickCallback(HomeMenus owner, HashSet openWindows, int slotIndex, String oldComponent) {
            this.owner = owner;
            this.openWindows = openWindows;
            this.slotIndex = slotIndex;
            this.oldComponent = oldComponent;
        }
        @Override
        public final void onPick(String pk) {
            // The picked app is already open in another window.
            if (openWindows.contains(pk)) {
                owner.activity.showToast(owner.activity.apps.labelOf(pk) + " 已经在别的窗口开着了，换一个");
                return;
            }
            WidgetSpec[] slotsCopy = owner.activity.recipeStore.getRecipe().slots;
            WidgetSpec oldG = slotsCopy[slotIndex];
            // Both lists are copies, so the recipe's stored group stays unchanged if any check
            // below returns early.
            ArrayList members = new ArrayList<>(oldG.widgets);
            ArrayList weights = new ArrayList<>(oldG.weights);
            // Replace existing instance on edit; append for empty slot
            int existingIdx = oldComponent != null ? members.indexOf(WidgetUtils.toPipKey(oldComponent)) : -1;
            if (existingIdx >= 0) {
                members.set(existingIdx, WidgetUtils.toPipKey(pk));
            } else {
                // The four-member cap and the font-widget cap only guard appends; a replacement
                // keeps the member count the same.
                if (members.size() >= 4) {
                    owner.activity.showToast("组件条最多放 4 个组件");
                    return;
                }
                // This counts the old group's resolved names, before the new key is added, so the
                // group may reach maxFontWidgets but not pass it.
                if (oldG.resolvedNames().size() >= WidgetSpec.maxFontWidgets) {
                    owner.activity.showToast("组件条里最多放 " + WidgetSpec.maxFontWidgets + " 个画中画");
                    return;
                }
                members.add(WidgetUtils.toPipKey(pk));
                weights.add(1.0f);
            }
            WidgetSpec ng = WidgetSpec.ofBar(members, weights);
            // The new group is built only from members and weights, so the old group's font
            // settings are carried over here.
            ng.copyFontsFrom(oldG);
            // The task is built but not run yet; it is run either directly at the end or from the
            // warning sheet's action.
            ActionTask2 myTask = new ActionTask2(this, slotIndex, ng, 4);
            // Warn once when the total number of picture-in-picture windows
            // exceeds the suggested limit for this device.
            if (existingIdx < 0 && !oldG.resolvedNames().isEmpty()) {
                SharedPreferences splow = owner.activity.getSharedPreferences("shell", 0);
                // Count every slot of the current tree, using the new group for this slot.
                LayoutConfig countTree = owner.activity.recipeStore.getRecipe();
                int total = 0;
                for (int g : countTree.currentTree(owner.activity.portrait).slotList()) {
                    // This slot is counted with the new group. For example, with 2 names elsewhere
                    // and 3 in the new group, the total is 5, which warns if the tier limit is 4.
                    total += (g == slotIndex ? ng : countTree.slots[g]).resolvedNames().size();
                }
                int limit = LauncherUtils.cacheLimitForTier(YecaiApp.instance.mode);
                if (total > limit && !splow.getBoolean("pipOverTold", false)) {
                    // The flag is stored before the sheet is shown, so the warning appears at most
                    // once for this preference store, whether or not the user confirms.
                    splow.edit().putBoolean("pipOverTold", true).apply();
                    java.util.ArrayList ai0 = new java.util.ArrayList();
                    ai0.add(new ActionItem(R.drawable.ic_layout, myTask, "知道了，加上", false));
                    owner.activity.menuSheet.addActions("画中画开得有点多",
                        "这台机器建议同时开 " + limit + " 个画中画，加上这个就是 " + total + " 个，画面可能会卡或闪。不会拦着你，觉得卡了再减。",
                        ai0);
                    // Returning here means the change is applied only if the user taps the sheet's
                    // single action.
                    return;
                }
            }
            myTask.run();
        }
    }
