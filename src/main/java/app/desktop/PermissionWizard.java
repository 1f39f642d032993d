/*
 * Drives a step-by-step permission setup and builds the editor rows for a launch action's
 * parameters. The three constructor values are kept as plain Objects and cast where used: ctx to
 * HomeActivity or SettingsRowBuilder, sp to Handler, and onChange to HomeActions. Each method
 * therefore needs a host of the matching type. Step progress is read from the shell shared
 * preferences. stepLabel numbers a step within the sequence that applies to the running build, and
 * showActionEditor hands the supplied callback to the listeners of every row it adds.
 */
package app.desktop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.qcom.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Function;

import app.action.ActionCatalog;
import app.action.ActionInfo;
import app.action.AppRepository;
import app.action.PermissionUtils;

import app.launcher.HomeActions;
import app.launcher.ClickDispatcher2;
import app.launcher.PrefsClickListener;
import app.launcher.TaggedClickListener;

import app.settings.DevicePickCallback;
import app.settings.IntValueSetter;
import app.settings.ImagePicker;
import app.settings.SettingsRowBuilder;
import app.settings.TargetPickListener;

import launcher.ui.Action;
import launcher.ui.ActionItem;

public final class PermissionWizard {

    public final Object ctx;
    public final Object sp;
    public final Object onChange;

    public PermissionWizard(Object host, Object prefs, Object onChange) {
        this.ctx = host;
        this.sp = prefs;
        this.onChange = onChange;
    }

    /**
     * With no param, bt_connect shows a not-yet-chosen placeholder and other actions show an
     * any-device text. Otherwise the display name is preferred, falling back to the raw param.
     */
    public static String describeDevice(LaunchAction a) {
        if (a.param.isEmpty()) return "bt_connect".equals(a.action) ? "（还没选设备）" : "任意设备";
        return a.paramName.isEmpty() ? a.param : a.paramName;
    }

    /**
     * Builds the list of step ids that apply. System-uid builds drop steps 1, 3, 5 and 6, and step
     * 4 appears only when the vendor check in PermissionUtils passes. The prefix is need's 1-based
     * position over the list size. For example, a non-system build failing that check gets
     * [0,1,2,3,5,6], so need 3 gives step 4/6. A step missing from the list gives an empty prefix.
     */
    public static String stepLabel(int need) {
        boolean isRoot = PermissionUtils.isSystemUid();
        ArrayList<Integer> seq = new ArrayList<>();
        seq.add(0);
        if (!isRoot) seq.add(1);
        seq.add(2);
        if (!isRoot) seq.add(3);
        if (PermissionUtils.isXiaomi()) seq.add(4);
        if (!isRoot) seq.add(5);
        if (!isRoot) seq.add(6);
        int idx = seq.indexOf(need);
        return idx < 0 ? "" : "第 " + (idx + 1) + "/" + seq.size() + " 步 · ";
    }

    public void showStepPrompt(int step, String title, String message, Intent intent, int guide, boolean gotoSystem) {
        // Offers two choices in the menu sheet, both sharing the shell preferences. The first
        // hands the intent, guide and gotoSystem flag to an Action. The second passes guide with
        // the code 7 to a PrefsClickListener.
        SharedPreferences prefs = ((HomeActivity) ctx).getSharedPreferences("shell", 0);
        ((HomeActions) onChange).activity.menuSheet.addActions(stepLabel(step) + title, message,
                Arrays.asList(new ActionItem[]{
                        new ActionItem(R.drawable.ic_tune, new Action(this, prefs, guide, gotoSystem, intent), "去开", false),
                        new ActionItem(R.drawable.ic_info, new PrefsClickListener(this, prefs, guide, 7), "跳过", false)}));
    }

    public boolean needsBatteryPermission() {
        // System-uid builds never need it. Otherwise it is needed until permWizardBattery is
        // stored true or the app already ignores battery optimization.
        if (PermissionUtils.isSystemUid()) return false;
        HomeActivity activity = (HomeActivity) ctx;
        return !activity.getSharedPreferences("shell", 0).getBoolean("permWizardBattery", false)
                && !PermissionUtils.isIgnoringBatteryOptimization(activity);
    }

    public boolean tryStart(int id, String title, Intent intent) {
        Activity activity = (HomeActivity) ctx;
        // Any Throwable from starting the intent, such as no activity able to handle it, is
        // swallowed and reported as false. The toast appears only after a successful start.
        try {
            activity.startActivity(intent);
            Toast.makeText(activity, stepLabel(id) + title, Toast.LENGTH_LONG).show();
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Defers the check by 300 ms through the Handler held in sp. The posted runnable receives this
     * wizard and mode 0.
     */
    public void scheduleCheck() {
        ((Handler) sp).postDelayed(new app.launcher.PermissionWizard(this, 0), 300L);
    }

    public boolean shouldShowWizard() {
        int guide = ((HomeActivity) ctx).getSharedPreferences("shell", 0).getInt("permWizardStep", 0);
        // permWizardStep defaults to 0, so with nothing stored the wizard shows. A negative stored
        // step hides it unless the battery step is still needed.
        return guide >= 0 || needsBatteryPermission();
    }

    public void pickBluetoothDevice(LaunchAction a, Function onChange) {
        // Any action other than bt_connect is handled as a disconnect: it gets the disconnect
        // title and passes true as the picker's third argument.
        boolean bt = "bt_connect".equals(a.action);
        String title = bt ? "连接哪个蓝牙设备" : "断开哪个蓝牙设备";
        DevicePickCallback onPick = new DevicePickCallback(0, this, onChange);
        ImagePicker.showBluetoothDevicePicker((SettingsRowBuilder) ctx, title, !bt, onPick);
    }

    public void showActionEditor(String title, LaunchAction a, Function onChange) {
        // The summary starts with the catalog label, or the raw id for an unknown action. It then
        // appends one target description chosen in priority order: app label, Bluetooth device,
        // network, volume percent or step count.
        ActionInfo info = ActionCatalog.findAction(a.action);
        String detail = info != null ? info.label : a.action;
        int argKind = ActionCatalog.getArgKind(a.action);
        boolean hasTarget = argKind == 1 || argKind == 2;
        SettingsRowBuilder host = (SettingsRowBuilder) ctx;
        // Text for an intent launch with no stored network. wifi_connect replaces it below with a
        // not-yet-chosen placeholder.
        String intentParam = "现在连着的那个";
        AppRepository apps = host.targetKey;
        // This case needs both argument kind 1 or 2 and a package. Kind 1 or 2 without a package
        // falls through to the later cases.
        if (hasTarget && !a.pkg.isEmpty()) detail = detail + "：" + apps.labelOf(a.pkg);
        else if (a.isPackageLaunch()) detail = detail + "：" + describeDevice(a);
        else if (a.isIntentLaunch())
            detail = detail + "：" + (a.param.isEmpty()
                    ? ("wifi_connect".equals(a.action) ? "（还没选网络）" : "现在连着的那个") : a.param);
        else if (ActionCatalog.getArgKind(a.action) == 6) detail = detail + "：" + ActionCatalog.parsePercent(a.param) + "%";
        else if (ActionCatalog.getArgKind(a.action) == 9) detail = detail + "：" + ActionCatalog.parseCount(a.param) + " 格";

        // The summary row is always added first, and the parameter rows below follow it in a fixed
        // order.
        host.addLabeledButtonRow(title, detail, "选择", new TaggedClickListener(1, this, a, onChange, title));

        int kind = ActionCatalog.getArgKind(a.action);
        if (kind == 1 || kind == 2) {
            // launch actions need an app; the other kind falls back to the saved music app
            boolean needsApp = ActionCatalog.getArgKind(a.action) == 1;
            host.addLabeledButtonRow("　　应用",
                    !a.pkg.isEmpty() ? apps.labelOf(a.pkg).toString() : (needsApp ? "还没选" : "默认（存档里的音乐应用）"),
                    "选应用", new ClickDispatcher2(5, this, onChange));
        }
        if (a.isPackageLaunch()) {
            host.addLabeledButtonRow("　　蓝牙设备", describeDevice(a), "选设备", new TargetPickListener(this, a, onChange, 0));
        }
        if (a.isIntentLaunch()) {
            // Uses the same text choice as the summary: the stored network, else a placeholder for
            // wifi_connect, else the currently-connected text.
            if (a.param.isEmpty()) {
                if ("wifi_connect".equals(a.action)) intentParam = "（还没选网络）";
            } else {
                intentParam = a.param;
            }
            host.addLabeledButtonRow("　　WIFI", intentParam, "选网络", new TargetPickListener(this, a, onChange, 1));
        }
        if (ActionCatalog.getArgKind(a.action) == 6) {
            // Volume slider from 0 to 100 percent. The IntValueSetter receives the action, the
            // callback and mode 0.
            ImagePicker.addSliderRow(host, "　　音量", ActionCatalog.parsePercent(a.param), 0, 100, "%",
                    new IntValueSetter(a, onChange, 0));
        }
        if (ActionCatalog.getArgKind(a.action) == 9) {
            // Step slider from 1 to 20. Mode 1 tells this setter apart from the volume one.
            ImagePicker.addSliderRow(host, "　　调几格", ActionCatalog.parseCount(a.param), 1, 20, " 格",
                    new IntValueSetter(a, onChange, 1));
        }
        // Helper rows and hints come after the parameter rows. The action's hint and its
        // unavailable-permission hint can both be shown, in that order.
        host.addWifiHelperRow(a.action);
        host.maybeShowVolumeWarning(a.action);
        ActionInfo hintInfo = ActionCatalog.findAction(a.action);
        String hint = hintInfo != null ? hintInfo.hint : null;
        if (hint != null) host.showHint(hint);
        String needPerm = ActionCatalog.getUnavailableHint(a.action);
        if (needPerm != null) host.showHint(needPerm);
    }

}
