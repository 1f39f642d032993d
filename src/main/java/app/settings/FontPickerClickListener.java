/*
 * Click handler for the font settings page with three actions chosen by index. Index 0 offers
 * digit fonts, index 1 clears per-slot font overrides in the pending recipe, and any other index
 * offers interface fonts from the system list. Both pickers hand ChoiceClickListener a value list
 * that lines up with the labels shown.
 */
package app.settings;

import android.view.View;

import java.util.ArrayList;

import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import app.launcher.AppUtils;
import app.ui.FontManager;
import app.ui.FontOption;

public final class FontPickerClickListener implements View.OnClickListener {
    public final int index;
    public final FontSettingsPage host;

    public FontPickerClickListener(FontSettingsPage host, int index) {
        this.index = index;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0: {
                FontSettingsPage host = this.host;
                host.getClass();
                // values and labels grow in step, so dialog position i maps to values.get(i); the
                // two fixed entries always come first, putting the first listed font option at
                // position 2.
                ArrayList values = new ArrayList();
                ArrayList labels = new ArrayList();
                values.add("round");
                labels.add("\u5706\u4f53\uff08\u91ce\u83dc\u81ea\u5e26\uff09");
                values.add("system");
                labels.add("\u7cfb\u7edf");
                for (FontOption option : (ArrayList<FontOption>) FontManager.listFontOptions(host.activity, true)) {
                    values.add(option.value);
                    labels.add(option.label);
                }
                host.viewBuilder.createDialog().setTitle("\u6570\u5b57\u5b57\u4f53")
                        .setItems((CharSequence[]) labels.toArray(new String[0]), new ChoiceClickListener(host, values, 1))
                        .show();
                break;
            }
            case 1: {
                RecipeStore store = this.host.pendingGroup;
                // Every non-null slot gets font size 0 and an empty font list, and the recipe is
                // then applied once.
                for (WidgetSpec spec : store.getRecipe().slots) {
                    if (spec != null) {
                        spec.fontSize = 0;
                        spec.fonts.clear();
                    }
                }
                AppUtils.applyState(store, store.recipe);
                break;
            }
            default: {
                FontSettingsPage host = this.host;
                host.getClass();
                // The system options are copied into one list that serves both the labels and the
                // listener's values, keeping positions aligned.
                ArrayList options = new ArrayList(FontManager.listSystemFontOptions(host.activity));
                int size = options.size();
                String[] labels = new String[size];
                for (int i = 0; i < size; i++) {
                    FontOption option = (FontOption) options.get(i);
                    // An option with an empty value gets a fixed label in place of its own.
                    labels[i] = option.value.isEmpty() ? "\u7cfb\u7edf\u9ed8\u8ba4" : option.label;
                }
                host.viewBuilder.createDialog().setTitle("\u754c\u9762\u5b57\u4f53")
                        .setItems(labels, new ChoiceClickListener(host, options, 0))
                        .show();
                break;
            }
        }
    }
}
