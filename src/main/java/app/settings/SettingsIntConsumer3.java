/*
 * Writes a picked index into one setting of the pending group's recipe, chosen by field, then
 * hands the group and its recipe to AppUtils.applyState. Toggle settings treat index 1 as on and
 * any other index as off. Rate, pitch and volume take the index itself as the value, and a preset
 * sets rate and pitch together from a table row.
 */
package app.settings;

import android.os.Build;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

import cn.elrerex.launcher.SettingsActivity;

import java.util.function.IntConsumer;

public final class SettingsIntConsumer3 implements IntConsumer {
    /**
     * Selects the setting: 0 sensitivity, 1 anywhere, 2 speakOn, 3 preset, 4 rate, 5 pitch, 6
     * volume, 7 replyOn, and any other value followOn.
     */
    public final int field;
    public final VoiceSettingsPage page;

    public SettingsIntConsumer3(VoiceSettingsPage page, int field) {
        this.field = field;
        this.page = page;
    }

    @Override
    public final void accept(int index) {
        RecipeStore group;
        switch (field) {
            case 0:
                group = page.pendingGroup;
                group.getRecipe().sensitivity = index;
                AppUtils.applyState(group, group.recipe);
                break;
            case 1:
                VoiceSettingsPage screen = page;
                group = screen.pendingGroup;
                group.getRecipe().anywhere = index == 1;
                AppUtils.applyState(group, group.recipe);
                // The notification permission is requested only when anywhere is switched on, the
                // device runs API 33 or later, and checkSelfPermission does not report granted
                // (0). Request code 33 tags the result.
                if (index == 1 && Build.VERSION.SDK_INT >= 33) {
                    SettingsActivity activity = screen.activity;
                    if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 33);
                    }
                }
                break;
            case 2:
                group = page.pendingGroup;
                group.getRecipe().speakOn = index == 1;
                AppUtils.applyState(group, group.recipe);
                break;
            case 3:
                group = page.pendingGroup;
                LayoutConfig config2 = group.getRecipe();
                // Each preset row holds the rate at [1] and the pitch at [2].
                Object[][] presetTable = LayoutConfig.PRESET_TABLE;
                // index must be a valid row of PRESET_TABLE, and the cells must hold Integers, or
                // the casts throw.
                config2.rate = (Integer) presetTable[index][1];
                config2.pitch = (Integer) presetTable[index][2];
                AppUtils.applyState(group, group.recipe);
                break;
            case 4:
                group = page.pendingGroup;
                // The picker position is stored unchanged; for example, index 7 sets rate 7.
                group.getRecipe().rate = index;
                AppUtils.applyState(group, group.recipe);
                break;
            case 5:
                group = page.pendingGroup;
                group.getRecipe().pitch = index;
                AppUtils.applyState(group, group.recipe);
                break;
            case 6:
                group = page.pendingGroup;
                group.getRecipe().volume = index;
                AppUtils.applyState(group, group.recipe);
                break;
            case 7:
                group = page.pendingGroup;
                group.getRecipe().replyOn = index == 1;
                AppUtils.applyState(group, group.recipe);
                break;
            default:
                group = page.pendingGroup;
                group.getRecipe().followOn = index == 1;
                AppUtils.applyState(group, group.recipe);
                break;
        }
    }
}
