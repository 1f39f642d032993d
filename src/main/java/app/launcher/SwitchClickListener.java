/*
 * A single View.OnClickListener that runs one of eleven click actions, picked by caseId, and casts
 * target, value and extra per case. Some cases act at once: editing the recipe, starting an
 * activity, removing a rule condition or moving up a folder. Others open follow-up dialogs, whose
 * buttons are wired to DialogClickListener and other settings listeners.
 */
package app.launcher;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.elrerex.launcher.YecaiApp;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

import app.action.ActionInfo;
import app.action.FontEntry;
import app.action.OrientationController;
import app.action.ToolInfo;
import app.desktop.LayoutConfig;
import app.desktop.NamedValue;
import app.desktop.RecipeStore;
import app.desktop.Rule;
import app.net.AccountStore;
import app.pet.CarStore;
import app.pet.ClockSlot;
import app.pet.PetPlan;
import app.pet.PetProfile;
import app.pet.PetRegistry;
import app.settings.DalroVoPage;
import app.settings.ChoiceDialogListener;
import app.settings.ConfirmClickListener3;
import app.settings.DeferredAction2;
import app.settings.DismissRefreshListener;
import app.settings.FontSettingsPage;
import app.settings.KeymapTaskPage;
import app.settings.PathLabelPair;
import app.settings.PetSettingsPanel;
import app.settings.SettingsDialogClickListener;
import app.settings.SettingsUiBuilder;
import app.settings.ToolsSettingsPage;
import app.settings.VoiceSettingsPage;
import app.ui.FontDownloader;
import app.voice.VoiceController;
import app.voice.VoiceSearchHelper;
import app.widget.WidgetUtils;

/**
 * View click listener whose behaviour is picked by caseId.
 */
public final class SwitchClickListener implements View.OnClickListener {
    /**
     * Values 0 to 9 pick their own case. Any other value opens the wake-word editor in the default
     * branch.
     */
    public final int caseId;
    public final Object target;
    public final Object value;
    public final Object extra;

    public SwitchClickListener(Object target, Object value, Object extra, int caseId) {
        this.caseId = caseId;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Always builds case 7, moving the Consumer into extra and the ActionInfo into value.
     */
    public SwitchClickListener(AlertDialog target, Consumer extra, ActionInfo value) {
        this(target, value, extra, 7);
    }

    @Override
    public final void onClick(View v) {
        final int i = caseId;
        final Object owner = target;
        final Object value = this.value;
        final Object extra = this.extra;
        switch (i) {
            case 0:
                {
                    HomeMenus self = (HomeMenus) target;
        ArrayList order = (ArrayList) value;
        Consumer cb = (Consumer) extra;
        // An empty selection only shows a toast. Otherwise the overlay is hidden before the
        // quick-key string from WidgetUtils goes to the callback.
        if (order.isEmpty()) {
            self.activity.showToast("至少挑一个");
        } else {
                self.activity.overlay.hide(false);
            String s = WidgetUtils.toQuickKey(order);
            cb.accept(s);
        }
        break;
                }
            case 1:
                {
                RecipeStore store = ((HomeMenus) owner).activity.recipeStore;
        // After the new speed style is applied, the Runnable held in the one-element array at
        // click time runs.
        store.getRecipe().speedStyle = (String) value;
        AppUtils.applyState(store, store.recipe);
        ((Runnable[]) extra)[0].run();
        break;
}
            case 2:
                {
                ((DalroVoPage) owner).submitJob(((String[]) value)[0], (String) extra);
        break;
}
            case 3:
                {
                // Moves one folder up. It stays put at a root with no parent, or when the current
                // folder equals the file of the first PathLabelPair, and only otherwise reruns the
                // listing.
                File current = ((File[]) owner)[0];
        File parent = current.getParentFile();
        if (parent == null) return;
        if (((PathLabelPair[]) value)[0].file.equals(current)) return;
        ((File[]) owner)[0] = parent;
        ((Runnable[]) extra)[0].run();
        break;
}
            case 4:
                {
                FontSettingsPage self = (FontSettingsPage) owner;
        FontEntry e = (FontEntry) value;
        // A download starts only for a font whose id is not yet in fontsByName. The bar text is
        // reset to 0% before progress is bound to it.
        if (!FontDownloader.fontsByName.containsKey(e.id)) {
            TextView pvBar = (TextView) extra;
            pvBar.setText("正在下载 0%");
            self.bindPreviewDownload(e, pvBar);
        }
        break;
}
            case 5:
                {
                ToolsSettingsPage self = (ToolsSettingsPage) target;
        Intent it = (Intent) value;
        try {
            // Adds FLAG_ACTIVITY_NEW_TASK before starting. Any exception is reported with the
            // tool's title.
            self.activity.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            self.showMessage("打不开「" + ((ToolInfo) extra).title + "」");
        }
        break;
}
            case 6:
                {
                PetSettingsPanel self = (PetSettingsPanel) target;
        AccountStore pairs = self.eventBus;
        // The checks run in this order: login token, membership, loaded state, expiry, a job still
        // running, merges left. The confirm dialog opens only when all of them pass.
        if (!pairs.hasToken()) {
            self.showMessage("先登录（会员功能）");
            self.openSettingsLink("acct");
        } else if (!pairs.hasMultiPip()) {
            self.showMessage("合体是会员功能");
            self.openSettingsLink("acct");
        } else {
            ClockSlot ps = self.petState;
            if (ps == null) {
                String hint = self.loadError;
                // With no state loaded yet, the load error is shown if there is one, and the
                // balance is fetched again.
                self.showMessage(hint != null ? hint : "正在读取次数，稍等一下");
                self.refreshBalance();
            } else {
                PetPlan d = ps.detail;
                if (d.isExpired()) {
                    self.showMessage(PetSettingsPanel.expireText(d));
                } else if (self.uploading || self.petState.pet != null && self.petState.pet.isProcessing()) {
                    self.showMessage("上一个还在生成，等它好了再来");
                } else if (d.mergesLeft <= 0) {
                    self.showLoadingDialog(d.mergeSku, "萌伴合体 · 买一次",
                            "萌伴合体 · 1 次", d.mergePrice,
                            "等待付款…付完回到这里再点「合体」", "买好了，再点一次「合体」吧",
                            new DeferredAction2(self, 0));
                } else {
                    String petId = (String) value;
                    PetProfile pet = PetRegistry.findPet(petId);
                    String carId = (String) extra;
                    // Confirming runs DialogClickListener case 5 with the pet id and car id. That
                    // case starts the merge job.
                    self.viewBuilder.createDialog()
                            .setTitle("让" + pet.name + "开" + CarStore.carDisplayName(carId) + "？")
                            .setMessage("用掉 1 次合体（还剩 " + d.mergesLeft + " 次），大约一分钟。萌伴的图和车的图会交给 AI 画在一起，和照片生成一样先过内容审核、画完车机取回后服务器立刻删除。")
                            .setPositiveButton("合体", new DialogClickListener(self, petId, carId, 5))
                            .setNegativeButton("取消", null).show();
                }
            }
        }
        break;
}
            case 7:
                {
                AlertDialog self = (AlertDialog) target;
        // The dialog is dismissed before the chosen action goes to the consumer.
        self.dismiss();
        ((Consumer) extra).accept((ActionInfo) value);
        break;
}
            case 8:
                {
                KeymapTaskPage self = (KeymapTaskPage) target;
        Rule r = (Rule) value;
        // The condition is removed from the rule in memory only. Saving is left to the page.
        r.conds.remove((NamedValue) extra);
        self.refreshActivity();
        break;
}
            case 9:
                {
                VoiceSettingsPage self = (VoiceSettingsPage) target;
        VoiceController vc = (VoiceController) value;
        int selected = ((LayoutConfig) extra).cloud;
        OrientationController[] vs = VoiceSearchHelper.voices;
        // Row 0 is "none" and rows 1 to 12 are the first twelve voices, so voices needs at least
        // twelve entries. A match at index 4 preselects row 5, and with no match row 0 stays
        // selected.
        String[] names = new String[13];
        names[0] = "不用（车机自己的播报）";
        int idx = 0;
        for (int index = 0; index < 12; index++) {
            names[index + 1] = ((String) vs[index].windowHolder) + " · " + (String) vs[index].owned;
            if (vs[index].displayId == selected) idx = index + 1;
        }
        // Membership changes the title and is passed to ChoiceDialogListener, which handles the
        // picks.
        boolean m = YecaiApp.instance.broadcastHub.hasMultiPip();
        self.viewBuilder.createDialog()
                .setTitle(m
                        ? "云端音色（点一下先听）"
                        : "云端音色（会员可选，先听听）")
                .setSingleChoiceItems(names, idx, new ChoiceDialogListener(self, vc, m, vs))
                .setPositiveButton("好了", null)
                .setOnDismissListener(new DismissRefreshListener(self, vc))
                .show();
        break;
}
            default:
                {
                VoiceSettingsPage self = (VoiceSettingsPage) target;
        SettingsUiBuilder ui = self.viewBuilder;
        // The input is prefilled with the current wake word and the cursor is placed at the end.
        // Save goes to SettingsDialogClickListener case 1 and reset to ConfirmClickListener3 case
        // 3.
        EditText input = ui.buildInput("四个汉字，比如 你好野菜", false);
        String current = (String) extra;
        input.setText(current);
        input.setSelection(input.length());
        ui.createDialog()
                .setTitle("唤醒词")
                .setView(self.wrapWithPadding(input))
                .setPositiveButton("保存", new SettingsDialogClickListener(self, input, current, (VoiceController) value, 1))
                .setNeutralButton("恢复默认", new ConfirmClickListener3(self, 3))
                .setNegativeButton("取消", null)
                .show();
        break;
}
        }
    }
}
