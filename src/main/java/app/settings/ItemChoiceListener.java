package app.settings;

import android.content.DialogInterface;

import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.voice.VoiceController;
import app.voice.VoiceTask;

import java.util.ArrayList;

/**
 * The speech engine list of the voice page: row w stores ids[w] (an empty id is the system
 * default) as the engine, plays a sample with it and redraws the page; the current one changes
 * nothing.
 */
public final class ItemChoiceListener implements DialogInterface.OnClickListener {
    public final SettingsRowBuilder host;
    public final ArrayList<String> ids;
    public final String current;
    public final VoiceController controller;
    public final int kind;

    public ItemChoiceListener(SettingsRowBuilder host, ArrayList<String> ids, String current,
            VoiceController controller, int kind) {
        this.host = host;
        this.ids = ids;
        this.current = current;
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the row position, so ids must be in the same order as the listed engines.
        String id = ids.get(which);
        // Choosing the current engine returns here, with no store, no sample and no redraw.
        if (id.equals(current)) return;
        RecipeStore store = host.pendingGroup;
        // The engine is written to the pending recipe, then applied, before the sample task is
        // posted and the page is redrawn.
        store.getRecipe().engine = id;
        AppUtils.applyState(store, store.recipe);
        controller.mainHandler.post(new VoiceTask(controller, 2));
        host.refreshActivity();
    }
}
