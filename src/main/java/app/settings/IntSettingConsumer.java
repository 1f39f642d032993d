/*
 * Receives the released value of the floating-map offset sliders: kind 0 stores it as the vertical
 * offset, and any other kind stores it as the horizontal one. In both cases the recipe is
 * re-applied, saved and its listeners told, and then the FloatMapManager listeners are told as
 * well.
 */
package app.settings;

import app.desktop.RecipeStore;
import app.engine.FloatMapManager;

import java.util.function.IntConsumer;

/**
 * SettingsRowBuilder 的滑块 onRelease，用 switch 分派。
 */
public final class IntSettingConsumer implements IntConsumer {
    public final int kind;
    public final DockSettingsPage host;
    public final FloatMapManager refresher;

    public IntSettingConsumer(DockSettingsPage host, FloatMapManager refresher, int kind) {
        this.kind = kind;
        this.host = host;
        this.refresher = refresher;
    }

    @Override
    public final void accept(int value) {
        switch (kind) {
            case 0: {
                SettingsRowBuilder act = host;
                RecipeStore layoutGroup = act.pendingGroup;
                layoutGroup.getRecipe().floatMapDy = value;
                layoutGroup.applyRecipe(layoutGroup.recipe);
                layoutGroup.save();
                layoutGroup.notifyListeners();
                FloatMapManager manager = refresher;
                manager.notifyListeners();
                break;
            }
            // Any kind other than 0 writes floatMapDx through the same steps.
            default: {
                SettingsRowBuilder act = host;
                RecipeStore layoutGroup = act.pendingGroup;
                layoutGroup.getRecipe().floatMapDx = value;
                layoutGroup.applyRecipe(layoutGroup.recipe);
                layoutGroup.save();
                layoutGroup.notifyListeners();
                FloatMapManager manager = refresher;
                manager.notifyListeners();
                break;
            }
        }
    }
}
