/*
 * Handles one download result according to kind. Kind 0 is a prefetch from fetchAll, kind 1
 * refreshes a CardImage, and any other kind refreshes the floating pet. name holds the pet id.
 */
package app.pet;

import android.content.Context;
import android.os.SystemClock;

import cn.elrerex.launcher.YecaiApp;
import app.desktop.LayoutConfig;
import app.ui.StatusBarPaddingLayout;
import launcher.ui.PetFloatController;
import launcher.ui.DragFloatLayout;

import java.util.function.Consumer;

/** 下载结果回调：kind 0 = 批量预取，1 = 卡片图，其余 = 气泡。 */
public class ResultAdapter implements ResultListener {
    public final int kind; public final Object target; public final String name;

    public ResultAdapter(Object t, String n, int k) { kind = k; this.target = t; this.name = n; }

    @Override
    public final void onResult(String error) {
        switch (kind) {
            // Success passes the id to the consumer; failure records it in AppFiles.failed, so
            // fetchAll skips it from then on.
            case 0: String id = name; if (error == null) ((Consumer<String>) target).accept(id); else AppFiles.failed.add(id); return;
            // Failure stores the current elapsedRealtime in CarStore.fetchTimes under the id;
            // success drops the sprites and reloads.
            case 1: CardImage cd = (CardImage) target; if (error != null) { CarStore.fetchTimes.put(name, SystemClock.elapsedRealtime()); } else { cd.sprites = null; cd.reload(); } return;
            default: PetFloatController bh = (PetFloatController) target;
                // Acts only when a bubble exists and is showing this same pet.
                if (error == null && bh.floatView != null && name.equals(bh.currentPet)) {
                    CardImage card = bh.floatView.petView;
                    card.sprites = null; card.image = null; card.mouth = null; card.layer = null;
                    card.reload();
                    LayoutConfig cfg = YecaiApp.instance.ruleEngine.getRecipe(); StatusBarPaddingLayout container = bh.parent; Context ctx = container.getContext();
                    int base = cfg.floatSize, floor = 90;
                    // Effective width is sizeFor capped at floatSize and never below 90; the
                    // bubble is rebuilt only when it differs from the current width.
                    int eff = Math.max(floor, Math.min(PetFloatController.sizeFor(ctx, name), base));
                    // The old bubble is removed and currentPet is cleared before applyPetState, so
                    // the new state is applied with no bubble in place.
                    if (eff != bh.size) { DragFloatLayout bubble = bh.floatView; if (bubble != null) { container.removeView(bubble); bh.floatView = null; bh.currentPet = null; } bh.applyPetState(cfg); }
                }
                return;
        }
    }
}
