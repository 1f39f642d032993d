/*
 * Writes a font choice from a dialog into the pending recipe. With index 0 the picked FontOption's
 * value becomes uiFace. Any other index writes the picked family string into digitFont. Both
 * branches read the choice by the dialog's which position, so the list must be in the same order
 * as the dialog items.
 */
package app.settings;

import android.content.DialogInterface;

import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.ui.FontOption;

import java.util.ArrayList;

/** app.settings.ChoiceClickListener — 字体设置里"选一项→写入"的点击处理,index 区分写哪项。 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int index;
    public final FontSettingsPage owner;
    /**
     * The element type depends on index: FontOption objects for index 0, String families
     * otherwise. A list of the wrong kind fails at the cast.
     */
    public final ArrayList choices;

    public ChoiceClickListener(FontSettingsPage owner, ArrayList choices, int index) {
        this.index = index;
        this.owner = owner;
        this.choices = choices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (index) {
        case 0: {
            SettingsRowBuilder host = (SettingsRowBuilder) owner;
            ArrayList choices = (ArrayList) this.choices;
            FontOption option = (FontOption) choices.get(which);
            RecipeStore recipeStore = host.pendingGroup;
            recipeStore.getRecipe().uiFace = option.value;
            // The uiFace branch applies the recipe through AppUtils.applyState in one call. The
            // digit-font branch below performs its steps one by one.
            AppUtils.applyState(recipeStore, recipeStore.recipe);
            return;
        }
        default: {
            SettingsRowBuilder host = (SettingsRowBuilder) owner;
            ArrayList families = (ArrayList) choices;
            String family = (String) families.get(which);
            RecipeStore recipeStore = host.pendingGroup;
            recipeStore.getRecipe().digitFont = family;
            // Applies, saves and notifies listeners, then refreshes the page so the row shows the
            // new family.
            recipeStore.applyRecipe(recipeStore.recipe);
            recipeStore.save();
            recipeStore.notifyListeners();
            host.refreshActivity();
            return;
        }
        }
    }
}
