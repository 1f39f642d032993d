/*
 * Routes clicks on the pet settings panel to one of eleven paths chosen by the kind code: online
 * fetch, cloud restore, confirming cloud-off, the account link, switching the static animeMode
 * flag, picking a birthday, choosing which pet floats, and starting generation in car, pet/anime
 * or group mode. Dialogs are built through the panel's viewBuilder. Their buttons hand results
 * back through DialogClickListener, DateSetListener or ChoiceDialogListener, each bound to the
 * same panel.
 */
package app.settings;

import android.app.DatePickerDialog;
import android.view.View;

import app.pet.PetCloudSync;
import app.pet.PetProfile;
import app.pet.PetRegistry;
import cn.elrerex.launcher.SettingsActivity;

import java.util.ArrayList;
import java.util.Calendar;

public final class SettingsClickListener2 implements View.OnClickListener {
    public final int kind;
    public final PetSettingsPanel owner;

    public SettingsClickListener2(PetSettingsPanel page, int kindCode) {
        kind = kindCode;
        owner = page;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                owner.fetchPetsOnline(true);
                break;
            }
            case 1: {
                SettingsActivity activity;
                SettingsRowBuilder owner;
                owner = this.owner;
                activity = owner.activity;
                android.content.SharedPreferences.Editor edit = PetCloudSync.getPrefs(activity).edit();
                // The "skip" key is removed and applied before PetCloudSync.scheduleSync is
                // called. The message appears right away, not after the sync.
                edit.remove("skip").apply();
                PetCloudSync.scheduleSync(activity);
                owner.showMessage("正在找回");
                break;
            }
            case 2: {
                PetSettingsPanel owner;
                owner = this.owner;
                // Nothing changes until the user confirms: the positive button hands off to
                // DialogClickListener kind 0. Cancel passes a null listener, so it only closes the
                // dialog.
                owner.viewBuilder.createDialog().setTitle("关掉存到云端？")
                        .setMessage("云端那份会删掉，换车机就找不回了；这台车机上的不受影响。")
                        .setPositiveButton("关掉", new DialogClickListener(owner, 0)).setNegativeButton("取消", null).show();
                break;
            }
            case 3: {
                owner.openSettingsLink("acct");
                break;
            }
            case 4: {
                SettingsRowBuilder owner;
                owner = this.owner;
                // animeMode is static, so the choice is shared by every panel instance.
                // refreshActivity redraws the page with the new value.
                PetSettingsPanel.animeMode = false;
                owner.refreshActivity();
                break;
            }
            case 5: {
                SettingsRowBuilder owner;
                owner = this.owner;
                PetSettingsPanel.animeMode = true;
                owner.refreshActivity();
                break;
            }
            case 6: {
                boolean hasCurrent;
                PetSettingsPanel owner;
                DatePickerDialog picker;
                Calendar calendar;
                SettingsActivity activity;
                String birthday;
                owner = this.owner;
                birthday = owner.pendingGroup.getRecipe().birthday;
                calendar = Calendar.getInstance();
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // stored as MM-dd
                if (birthday != null && birthday.length() == 5) {
                    // The month is parsed zero-based for DatePickerDialog, e.g. "03-15" gives
                    // month 2 and day 15. Any other length keeps today's month and day.
                    month = Integer.parseInt(birthday.substring(0, 2)) - 1;
                    day = Integer.parseInt(birthday.substring(3));
                }
                DatePickerDialog.OnDateSetListener listener = new DateSetListener(owner);
                // The year is always the current one because the stored value carries no year.
                int year = calendar.get(Calendar.YEAR);
                activity = owner.activity;
                picker = new DatePickerDialog(activity,
                        listener, year, month, day);
                // The neutral clear button is added only when a birthday is set; its clicks go to
                // DialogClickListener kind 1.
                hasCurrent = birthday != null && !birthday.isEmpty();
                if (hasCurrent) {
                    picker.setButton(DatePickerDialog.BUTTON_NEUTRAL, "清掉",
                            new DialogClickListener(owner, 1));
                }
                picker.show();
                break;
            }
            case 7: {
                PetSettingsPanel owner;
                ArrayList list;
                ArrayList presets;
                boolean isMember;
                owner = this.owner;
                // Membership decides whether hidden pets get the members-only suffix, and it is
                // passed on to ChoiceDialogListener.
                isMember = owner.eventBus.hasMultiPip();
                presets = PetRegistry.listPresets(false);
                // The list is built in a fixed order, so each label index below matches the entry
                // at the same index in the list ChoiceDialogListener receives.
                list = new ArrayList(presets);
                SettingsActivity activity = owner.activity;
                list.addAll(PetRegistry.listPets(activity, false));
                list.addAll(PetRegistry.listPresets(true));
                list.addAll(PetRegistry.listPets(activity, true));
                String[] labels = new String[list.size()];
                for (int index = 0; index < labels.length; ++index) {
                    PetProfile pet = (PetProfile) list.get(index);
                    // A generated pet shows only the AI marker. Otherwise the members marker
                    // appears only for a hidden pet when the user is not a member.
                    labels[index] = (pet.anime ? "动漫 · " : "宠物 · ") + pet.name + (pet.generated ? "（AI 生成）" : pet.hidden && !isMember ? "（会员）" : "");
                }
                owner.viewBuilder.createDialog().setTitle("悬浮的换成哪一位").setItems(labels, new ChoiceDialogListener(owner, list, isMember)).show();
                break;
            }
            case 8: {
                owner.startGenerate("car");
                break;
            }
            case 9: {
                PetSettingsPanel owner;
                owner = this.owner;
                // Kind 9 sends "anime" or "pet" depending on the static animeMode, while kind 8
                // and the default send fixed modes.
                owner.startGenerate(PetSettingsPanel.animeMode ? "anime" : "pet");
                break;
            }
            default: {
                owner.startGenerate("group");
                break;
            }
        }
    }
}
