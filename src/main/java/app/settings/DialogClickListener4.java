/*
 * Click listener on settings rows whose mode selects the action: mode 0 swaps a quick-bar slot
 * with the one before it, 1 opens a full-page chooser of actions to place in a quick-bar slot, and
 * any other mode opens a withdrawal form on the account section. In the first two modes checked
 * picks the quick bar and index is the slot; in the last, checked decides whether the form opens
 * and index is the amount passed to formatPrice.
 */
package app.settings;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.desktop.ItemQueue;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.launcher.LookupSupplier;
import launcher.ui.TileSpec;

import java.util.ArrayList;

public final class DialogClickListener4 implements View.OnClickListener {
    public final int mode;
    public final SettingsRowBuilder owner;
    public final boolean checked;
    public final int index;

    public DialogClickListener4(SettingsRowBuilder owner, boolean checked, int index, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.checked = checked;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
            RecipeStore store = ((DockSettingsPage) owner).pendingGroup;
            LayoutConfig r = store.getRecipe();
            // Slot index is swapped with index - 1, so this mode expects an index of at least 1;
            // for example, index 3 exchanges slots 2 and 3.
            int i = index, j = i - 1;
            ItemQueue data = r.quickBarOf(checked);
            // Since j is i - 1, size is always i. For example, index 3 with two stored items pads
            // the list with empty strings until it holds four.
            int size = Math.max(i, j);
            // Pad the list so both slots exist before swapping
            while (data.items.size() <= size) data.items.add("");
            String temp = data.items.get(i);
            data.items.set(i, data.items.get(j));
            data.items.set(j, temp);
            AppUtils.applyState(store, store.recipe);
            break;
        }
        case 1: {
            DockSettingsPage host = (DockSettingsPage) owner;
            ArrayList<TileSpec> choices = new ArrayList<>();
            String[][] groups = LayoutConfig.ACTION_GROUPS;
            for (String[] group : groups) {
                // The loop starts at 1, so the first entry of each group never becomes a choice.
                for (int k = 1; k < group.length; k++) {
                    String key = group[k];
                    choices.add(new TileSpec(new LookupSupplier(host, key, 1), LayoutConfig.actionLabel(key), () -> DockSettingsPage.absorb(host, checked, index, key)));
                }
            }
            // The title shows the slot counted from one. Tapping a tile and the page's own pick
            // callback both end in DockSettingsPage.absorb with the same bar and slot.
            host.dialogHost.openPageFull("放到快捷图标第 " + (index + 1) + " 格", false, pick -> DockSettingsPage.absorb(host, checked, index, (String) pick), choices, false);
            break;
        }
        default: {
            AccountSection section = (AccountSection) owner;
            // When checked is false the click does nothing.
            if (checked) {
            LinearLayout form = new LinearLayout(section.activity);
            form.setOrientation(LinearLayout.VERTICAL);
            EditText account = section.viewBuilder.buildInput("支付宝账号（手机号或邮箱）", false);
            EditText realName = section.viewBuilder.buildInput("支付宝实名认证的真实姓名", false);
            form.addView(account, section.viewBuilder.topMarginParams(0));
            form.addView(realName, section.viewBuilder.topMarginParams(12));
            section.viewBuilder.createDialog()
                .setTitle("提现 " + SettingsUiBuilder.formatPrice(index) + " 元到支付宝")
                .setMessage("作者核对后手动转到这个支付宝，一般几天内到账。账号和姓名对不上会被退回，钱回到余额。支付宝账号和姓名只用来打款。")
                .setView(section.wrapWithPadding(form))
                .setPositiveButton("申请提现", new PaymentDialogListener(section, account, realName, 1))
                .setNegativeButton("取消", null)
                .show();
        }
            break;
        }
        }
    }
}
