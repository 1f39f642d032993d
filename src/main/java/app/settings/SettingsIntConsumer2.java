package app.settings;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.pet.CarStore;

import java.util.function.IntConsumer;

/**
 * The pet page's switches, chosen by field: 0 the widget background, 1 big clock, 2 AI mark, 3
 * lyrics over the head, 4 fatigue hint, 5 holiday outfits, 6 the floating pet, 7 its size in
 * percent of 140 px, 8 the car. Index 0 of an on/off row is "on".
 */
public final class SettingsIntConsumer2 implements IntConsumer {
    public final PetSettingsPanel page;
    public final int field;

    public SettingsIntConsumer2(PetSettingsPanel page, int field) {
        this.page = page;
        this.field = field;
    }

    @Override
    public void accept(int value) {
        RecipeStore group = page.pendingGroup;
        LayoutConfig config = group.getRecipe();
        // On/off rows pass index 0 for "on". Field 0 is the exception and reads index 1 as "card".
        boolean on = value == 0;
        switch (field) {
            case 0: config.petBg = value == 1 ? "card" : "soft"; break;
            case 1: config.petClock = on; break;
            case 2: config.aiMark = on; break;
            case 3: config.petLyrics = on; break;
            case 4: config.fatigue = on; break;
            case 5: config.petOutfit = on; break;
            case 6: config.petFloat = on; break;
            // value is a percent of 140 px: 50 gives round(70.0) = 70, and 100 gives 140.
            case 7: config.floatSize = Math.round(value * 140 / 100f); break;
            // Switching the car on always picks the first car type. Off stores an empty key.
            default: config.petCar = on ? CarStore.carTypeKeys[0] : ""; break;
        }
        // The change is applied right away, before any redraw.
        AppUtils.applyState(group, group.recipe);
        // The floating pet and the car bring their own rows with them.
        if (field == 6 || field == 8) page.refreshActivity();
    }
}
