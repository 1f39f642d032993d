/*
 * Dialog listener for the pet settings panel; which, fixed at construction, picks the action:
 * refetch pets, clear the birthday, just redraw, open an image file picker, or, by default, branch
 * on the pressed button index w.
 */
package app.settings;

import android.content.DialogInterface;

import app.desktop.RecipeStore;
import app.launcher.ActionConsumer;
import app.net.ApiRequest;
import app.net.AppExecutors;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final PetSettingsPanel owner;

    public DialogClickListener(PetSettingsPanel owner, int which) {
        this.which = which;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (which) {
            case 0:
                PetSettingsPanel self = owner;
                self.fetchPetsOnline(false);
                return;
            case 1:
                SettingsRowBuilder self1 = owner;
                RecipeStore bs1 = self1.pendingGroup;
                bs1.getRecipe().birthday = "";
                // The recipe is applied, then saved, then listeners are notified, then the page is
                // redrawn, the same sequence SystemSettingConsumer kind 4 uses.
                bs1.applyRecipe(bs1.recipe);
                bs1.save();
                bs1.notifyListeners();
                self1.refreshActivity();
                return;
            case 2:
                SettingsRowBuilder self2 = owner;
                self2.refreshActivity();
                return;
            case 3:
                PetSettingsPanel self3 = owner;
                // Request code 7 and ActionConsumer kind 7 travel with the PickRequest, so the
                // picked photo comes back to the panel through that consumer.
                ImagePicker.openFilePicker(self3, new PickRequest(7, "image/*", null, 1, ImagePicker.mediaExtensionsFor(1), "照片", new ActionConsumer(self3, 7)));
                return;
            default:
                PetSettingsPanel self4 = owner;
                // Button index 0 shows a dialog for choosing the photo source; any other index
                // starts a server request instead.
                if (w == 0) {
                    ImagePicker.showPickSourceDialog(self4, new PickRequest(7, "image/*", null, 1, ImagePicker.mediaExtensionsFor(1), "照片", new ActionConsumer(self4, 7)));
                } else {
                    String t = self4.eventBus.readSecret("token");
                    // pendingIndex records the current pet level, or 0 when there is no state or
                    // pet. TaskResultCallback kind 0 closes the waiting dialog only once a polled
                    // level is higher, e.g. recorded 5 and polled 6.
                    self4.pendingIndex = self4.petState == null || self4.petState.pet == null ? 0 : self4.petState.pet.level;
                    String category = self4.category;
                    // The request is skipped for the "group" category unless useAlt is set. Errors
                    // go to TaskResultCallback kind 15, which falls through to its default branch
                    // and shows the error text.
                    if (!"group".equals(category) || self4.useAlt) {
                        AppExecutors.runOnDownloadThread(new ApiRequest(3, t, category), new ResultHandler2(0, self4, category, self4.animeFlag), new TaskResultCallback(self4, 15));
                    }
                }
        }
    }

}
