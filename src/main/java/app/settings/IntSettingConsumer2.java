/*
 * IntConsumer for font settings whose index picks the target. Indices 0, 2, 4 and 6 write
 * fontBase, fontUi, fontWidget and fontLyric into the pending recipe and apply it; 1, 3 and 5
 * write scales[0] to scales[2] and refresh the scale labels.
 */
package app.settings;

import java.util.function.IntConsumer;

import app.desktop.RecipeStore;
import app.launcher.AppUtils;

public final class IntSettingConsumer2 implements IntConsumer {
    public final int index;
    public final FontSettingsPage host;

    public IntSettingConsumer2(FontSettingsPage host, int index) {
        this.index = index;
        this.host = host;
    }

    @Override
    public final void accept(int value) {
        switch (this.index) {
            // Recipe fields are applied straight away through applyState, while scale values only
            // update the page's array and labels.
            case 0:
                RecipeStore store = this.host.pendingGroup;
                store.getRecipe().fontBase = value;
                AppUtils.applyState(store, store.recipe);
                break;
            case 1:
                FontSettingsPage host = this.host;
                host.scales[0] = value;
                host.updateScaleLabels();
                break;
            case 2:
                RecipeStore store2 = this.host.pendingGroup;
                store2.getRecipe().fontUi = value;
                AppUtils.applyState(store2, store2.recipe);
                break;
            case 3:
                FontSettingsPage host2 = this.host;
                host2.scales[1] = value;
                host2.updateScaleLabels();
                break;
            case 4:
                RecipeStore store3 = this.host.pendingGroup;
                store3.getRecipe().fontWidget = value;
                AppUtils.applyState(store3, store3.recipe);
                break;
            case 5:
                FontSettingsPage host3 = this.host;
                host3.scales[2] = value;
                host3.updateScaleLabels();
                break;
            case 6:
                RecipeStore store4 = this.host.pendingGroup;
                store4.getRecipe().fontLyric = value;
                AppUtils.applyState(store4, store4.recipe);
                break;
            // Index 7 and any other unlisted index land here and write scales[3].
            default:
                FontSettingsPage host4 = this.host;
                host4.scales[3] = value;
                host4.updateScaleLabels();
                break;
        }
    }
}
