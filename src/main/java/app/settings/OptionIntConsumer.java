/*
 * Applies a choice from the dock settings page's floating-ball options to the pending layout and
 * commits it with AppUtils.applyState. Kinds 0, 1, 4 and any other unlisted kind treat 1 as on and
 * every other value as off. Kinds 2 and 3 use the value as an index into the size and scale
 * tables.
 */
package app.settings;

import java.util.function.IntConsumer;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import cn.elrerex.launcher.system.BallService;

public final class OptionIntConsumer implements IntConsumer
{
    public final int kind; public final DockSettingsPage owner;
    public OptionIntConsumer(final DockSettingsPage owner, final int kind)
    { this.owner = owner; this.kind = kind; }
    @Override
    public final void accept(final int value)
    {
        final DockSettingsPage self = this.owner;
        switch (this.kind)
        {
            case 0: 
                final RecipeStore group = self.pendingGroup;
                final LayoutConfig layout = group.getRecipe(); layout.ballOn = value == 1;
                // The message only warns: the ball is still switched on and applyState still runs
                // when overlay permission is missing.
                if (layout.ballOn && !BallService.hasOverlayPermission(self.activity)) self.showMessage("还没有悬浮窗权限"); AppUtils.applyState(group, group.recipe);
                break;
            case 1: final RecipeStore group1 = self.pendingGroup; final LayoutConfig layout1 = group1.getRecipe(); layout1.ballAlways = value == 1; AppUtils.applyState(group1, group1.recipe); break;
            // value is a position in PANEL_SIZES; an out-of-range value throws before anything is
            // saved.
            case 2: final RecipeStore group2 = self.pendingGroup; final LayoutConfig layout2 = group2.getRecipe(); layout2.ballSize = LayoutConfig.PANEL_SIZES[value]; AppUtils.applyState(group2, group2.recipe); break;
            // The alpha comes from PANEL_SCALES by position, e.g. value 0 stores PANEL_SCALES[0].
            case 3: final RecipeStore group3 = self.pendingGroup; final LayoutConfig layout3 = group3.getRecipe(); layout3.ballAlpha = LayoutConfig.PANEL_SCALES[value]; AppUtils.applyState(group3, group3.recipe); break;
            case 4: final RecipeStore group4 = self.pendingGroup; final LayoutConfig layout4 = group4.getRecipe(); layout4.ballLock = value == 1; AppUtils.applyState(group4, group4.recipe); break;
            default: final RecipeStore group5 = self.pendingGroup; final LayoutConfig layout5 = group5.getRecipe(); layout5.ballSnap = value == 1; AppUtils.applyState(group5, group5.recipe); break;
        }
    }
}
