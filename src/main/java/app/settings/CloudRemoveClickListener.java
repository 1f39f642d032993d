/*
 * Handles the confirm button of a dialog: removes the entry identified by sig through
 * PetCloudSync, runs the caller's callback, then refreshes the panel's activity.
 */
package app.settings;

import android.content.DialogInterface;

import app.pet.PetCloudSync;

/** 云端移除确认。 */
public final class CloudRemoveClickListener implements DialogInterface.OnClickListener {
    public final int revert;
    public final PetSettingsPanel owner;
    public final String sig;
    public final Runnable after;

    public CloudRemoveClickListener(PetSettingsPanel owner, String sig, Runnable after, int revert) {
        this.revert = revert;
        this.owner = owner;
        this.sig = sig;
        this.after = after;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        // The two branches differ only in the flag: any nonzero revert passes true, zero passes
        // false, and in both cases after runs before refreshActivity.
        if (revert != 0) {
            PetCloudSync.removeFromCloud(owner.activity, sig, true);
            after.run();
            owner.refreshActivity();
        } else {
            PetCloudSync.removeFromCloud(owner.activity, sig, false);
            after.run();
            owner.refreshActivity();
        }
    }
}
