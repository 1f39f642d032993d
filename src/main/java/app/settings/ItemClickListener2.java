/*
 * Click listener for settings rows with three modes. Mode 0 toggles a key in the expanded set and
 * redraws, and mode 1 on the setup page either launches the payload intent or opens the app
 * details screen of a fixed package. Mode 2, set by the pet constructor, picks or manages a pet.
 */
package app.settings;

import android.content.Intent;
import android.view.View;

import java.util.HashSet;

import app.action.MapLaunchHelper;
import app.pet.PetProfile;

public final class ItemClickListener2 implements View.OnClickListener {
    public final int mode;
    public final SettingsRowBuilder owner;
    public final boolean flag;
    public final Object payload;

    public ItemClickListener2(SettingsRowBuilder owner, boolean flag, Object payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.flag = flag;
        this.payload = payload;
    }

    /**
     * Always mode 2; myPet is stored as flag, and when it is true a pet that is not generated is
     * refused with a membership message.
     */
    public ItemClickListener2(PetSettingsPanel owner, PetProfile pet, boolean myPet) { this.mode = 2; this.owner = owner; this.payload = pet; this.flag = myPet; }

    @Override public final void onClick(View view) {
        switch (mode) {
            case 0: {
            SettingsRowBuilder host = owner;
            HashSet<String> s = host.expandedKeys;
            String key = (String) payload;
            // A true flag removes the key and a false flag adds it; in both cases the page is
            // rebuilt afterwards.
            if (flag) s.remove(key);
            else s.add(key);
            host.refreshActivity();
            break;
        }
        case 1: {
            SetupPage host = (SetupPage) owner;
            // The new-task flag is added to the intent before it is launched.
            if (flag) { host.launchIntent(((Intent) payload).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            else MapLaunchHelper.openAppDetails(host.activity, "moe.shizuku.privileged.api");
            break;
        }
        default: {
            PetSettingsPanel host = (PetSettingsPanel) owner;
            PetProfile p = (PetProfile) payload;
            // Generated pets skip the flag check and get a list of three actions, handled by
            // ShortcutDialogListener in mode 0.
            if (p.generated) {
                String[] acts = new String[] { "用这一位", "改名字", "删掉" };
                host.viewBuilder.createDialog()
                    .setTitle(p.name + "（AI 生成）")
                    .setItems(acts, new ShortcutDialogListener(host, p, 0))
                    .show();
                break;
            }
            if (!flag) host.selectPet(p);
            else host.showMessage(p.name + "是会员萌伴，开通会员后可用；小野、小叶不用会员");
            break;
        }
        }
    }
}
