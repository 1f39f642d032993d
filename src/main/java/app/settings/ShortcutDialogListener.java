/*
 * Dialog listener for a pet's action menu. With kind 0, item 0 selects the pet, item 1 renames it,
 * and any other item asks to confirm a delete. Any other kind ignores which and always selects the
 * pet.
 */
package app.settings;

import android.content.DialogInterface;

import app.launcher.AppUtils;
import app.launcher.DeferredTask;
import app.pet.PetProfile;

public final class ShortcutDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final PetSettingsPanel owner;
    public final PetProfile item;
    public ShortcutDialogListener(PetSettingsPanel owner, PetProfile item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                PetProfile item1 = item;
                PetSettingsPanel p = owner;
                if (which == 0) {
                    p.selectPet(item1);
                    return;
                }
                String name = item1.name;
                if (which == 1) {
                    p.showRenameDialog("给它改个名字", name, new ThemeApplier(p, item1, 1));
                    return;
                }
                // The warning depends on whether the pet ids collected from the current recipe
                // include this pet. If they do, the confirmation says it will be replaced by the
                // default.
                boolean usedNow = PetSettingsPanel.collectPetIds(p.pendingGroup.getRecipe()).contains(item1.id);
                String why = usedNow ? "桌面上正用着它，删掉后换回小野。" : "";
                p.confirmDelete(AppUtils.concat("删掉「", name, "」？"), why,
                        "要再生成会算一次次数。", item1.id,
                        new DeferredTask(2, p, item1, usedNow));
                return;
            }
            default:
                owner.selectPet(item);
                return;
        }
    }
}
