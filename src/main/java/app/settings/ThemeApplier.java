/*
 * Consumer for pet panel results, where action decides how the argument and the captured data are
 * read. Action 0 loads a thumbnail into the view mapped to a pet id. Action 1 renames the pet held
 * in a PetProfile. The default renames the pet whose id is the data and then offers to put it on
 * the desktop.
 */
package app.settings;

import android.widget.ImageView;

import cn.elrerex.launcher.SettingsActivity;

import app.pet.PetCloudSync;
import app.pet.PetImages;
import app.pet.PetProfile;
import app.pet.PetRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.function.Consumer;

public final class ThemeApplier implements Consumer {
    public final int action;
    public final PetSettingsPanel target;
    public final Object data;

    public ThemeApplier(PetSettingsPanel target, Object data, int action) {
        this.action = action;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void accept(Object anyArg) {
        switch (action) {
            case 0:
                String petId = (String) anyArg;
                PetSettingsPanel self = target;
                HashMap<String, ImageView> viewMap = (HashMap<String, ImageView>) data;
                ImageView iv = viewMap.get(petId);
                // 视图还挂在窗口上才加载缩略图
                if (iv != null && iv.isAttachedToWindow()) self.loadThumb(iv, petId);
                return;
            case 1:
                String newName = (String) anyArg;
                String targetPetId = ((PetProfile) data).id;
                SettingsRowBuilder self1 = target;
                SettingsActivity ctx = self1.activity;
                try {
                    PetImages.savePetName(ctx, targetPetId, newName);
                    // Marking the pet dirty and scheduling a sync happen only after savePetName
                    // succeeds and only for ids PetCloudSync supports; a thrown IOException skips
                    // both.
                    if (PetCloudSync.isSupported(targetPetId)) {
                        PetCloudSync.addToPrefSet(ctx, "dirty", targetPetId);
                        PetCloudSync.scheduleSync(ctx);
                    }
                } catch (IOException e) {
                    self1.showMessage("没改成");
                }
                self1.refreshActivity();
                return;
            default:
                String petIdDefault = (String) data;
                String newNameDefault = (String) anyArg;
                PetSettingsPanel self2 = target;
                SettingsActivity ctx2 = self2.activity;
                try {
                    PetImages.savePetName(ctx2, petIdDefault, newNameDefault);
                    if (PetCloudSync.isSupported(petIdDefault)) {
                        PetCloudSync.addToPrefSet(ctx2, "dirty", petIdDefault);
                        PetCloudSync.scheduleSync(ctx2);
                    }
                } catch (IOException ignore) {
                }
                PetProfile newPet = PetRegistry.findPet(petIdDefault);
                // The prompt appears only when the pending recipe holds at least one pet id. "先不换"
                // (not now) goes to DialogClickListener kind 2, which just redraws.
                if (!PetSettingsPanel.collectPetIds(self2.pendingGroup.getRecipe()).isEmpty()) {
                    self2.viewBuilder.createDialog().setTitle("现在换上" + newPet.name + "？").setMessage("桌面上的萌伴组件换成它。").setPositiveButton("换上", new ShortcutDialogListener(self2, newPet, 1)).setNegativeButton("先不换", new DialogClickListener(self2, 2)).show();
                } else {
                    self2.refreshActivity();
                }
        }
    }

}
