/*
 * Maps a switch or choice value from the dock settings page onto one field of the pending recipe
 * and pushes it with applyState; kind 0 instead sets a flag on the host activity and redraws.
 * Several kinds treat the value 0 as on.
 */
package app.settings;

import cn.elrerex.launcher.SettingsActivity;

import java.util.function.IntConsumer;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import layout.LayoutPresets;

// 桌面设置页各开关的回调，kind 决定改哪一项，owner 是所在的设置页
public final class SettingsToggleConsumer implements IntConsumer {
    public final int kind; // 要改的设置项
    public final DockSettingsPage owner; // 所在的设置页

    public SettingsToggleConsumer(DockSettingsPage owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(int switchOn) {
        switch (kind) {
            case 0:
                // Only 1 enables; any other value disables.
                boolean on0 = switchOn == 1;
                SettingsRowBuilder self = owner;
                ((SettingsActivity) self.host).enabled = on0;
                self.refreshActivity();
                return;
            case 1:
                RecipeStore ps = owner.pendingGroup;
                LayoutConfig st1 = ps.getRecipe();
                // This is inverted: the value 0 makes the portrait layout follow, and turning it
                // on also calls switchLayout(false).
                boolean follow = switchOn == 0;
                st1.portraitFollow = follow;
                if (follow) st1.switchLayout(false);
                AppUtils.applyState(ps, ps.recipe);
                return;
            case 2:
                RecipeStore ps2 = owner.pendingGroup;
                // dividers is true for the value 0, as is slotEdge in the default branch.
                ps2.getRecipe().dividers = switchOn == 0;
                AppUtils.applyState(ps2, ps2.recipe);
                return;
            case 3:
                RecipeStore ps4 = owner.pendingGroup;
                LayoutConfig st3 = ps4.getRecipe();
                // switchOn is used as an index, so it must lie within ratioSplits; e.g. 2 selects
                // the third entry, and a value out of range throws ArrayIndexOutOfBoundsException.
                // Both layouts, false and true, are rebuilt before the recipe is applied.
                st3.thumbs = LayoutPresets.ratioSplits[switchOn];
                st3.refreshLayout(false);
                st3.refreshLayout(true);
                AppUtils.applyState(ps4, ps4.recipe);
                return;
            case 4:
                RecipeStore ps5 = owner.pendingGroup;
                // live stores the raw value, not a boolean.
                ps5.getRecipe().live = switchOn;
                AppUtils.applyState(ps5, ps5.recipe);
                return;
            default:
                RecipeStore ps3 = owner.pendingGroup;
                ps3.getRecipe().slotEdge = switchOn == 0;
                AppUtils.applyState(ps3, ps3.recipe);
        }
    }
}
