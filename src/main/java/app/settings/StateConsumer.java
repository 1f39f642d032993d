/*
 * Applies a picker's result to one KeyBinding on the keymap page, chosen by the kind code: kind 0
 * stores a parameter, kind 1 a captured trigger, kind 2 a newly chosen action, and kind 3 or any
 * other an app package. After the action changes, it may open the next picker. That picker calls
 * back into a new StateConsumer or PairConsumer2 on the same binding, so setting up one binding
 * can chain several dialogs.
 */
package app.settings;

import app.action.ActionCatalog;
import app.action.ActionInfo;
import app.action.TriggerSpec;
import app.desktop.KeyBinding;

import java.util.function.Consumer;

public final class StateConsumer implements Consumer {
    public final int kind;
    public final KeymapTaskPage owner;
    public final KeyBinding state;

    public StateConsumer(KeymapTaskPage page, KeyBinding binding, int kindCode) {
        kind = kindCode;
        owner = page;
        state = binding;
    }

    @Override
    public final void accept(Object o) {
        switch (this.kind) {
            case 0: {
                String value;
                SettingsRowBuilder owner;
                value = (String) o;
                owner = this.owner;
                state.param = value;
                // A plain value has no separate display name, so the name is cleared.
                state.paramName = "";
                owner.refreshActivity();
                break;
            }
            case 1: {
                TriggerSpec spec;
                SettingsRowBuilder owner;
                spec = (TriggerSpec) o;
                owner = this.owner;
                String type = spec.type;
                state.src = type;
                state.keyCode = spec.code;
                state.sig = spec.name;
                // Only bc and log triggers keep the spec's detail as a label; other types store an
                // empty label.
                state.sigLabel = ("bc".equals(type) || "log".equals(type)) ? spec.detail : "";
                String seen = spec.value;
                state.seen = seen;
                // The device field is overwritten with the seen value only if it was already set;
                // an empty device stays empty.
                if (!state.device.isEmpty()) {
                    state.device = seen;
                }
                // Internal sources have long-press and pass turned off.
                if (state.isInternalSource()) {
                    state.longPress = false;
                    state.pass = false;
                }
                owner.refreshActivity();
                // The media-key warning is shown after the page refresh.
                if (KeymapTaskPage.isMediaKey(state)) {
                    owner.showMessage("这是媒体键，普通版可能截不到，看下面的说明");
                }
                break;
            }
            case 2: {
                ActionInfo info;
                info = (ActionInfo) o;
                KeymapTaskPage owner = this.owner;
                // The old action's argument kind is read before the new key is stored, so sameKind
                // compares the old kind with the new one.
                boolean sameKind = ActionCatalog.getArgKind(state.action) == info.kind;
                state.action = info.key;
                // Fields the new action does not use are reset: pkg for non-app actions and toKey
                // for non-switch actions.
                if (!state.isAppOrShortcutAction()) {
                    state.pkg = "";
                }
                if (!state.isSwitchAction()) {
                    state.toKey = 0;
                }
                // The parameter survives only when the argument kind is unchanged and the new
                // action is a page or media action or has argument kind 6 or 9. Every other case
                // clears it.
                if (!sameKind || (!state.isPageAction() && !state.isMediaAction()
                        && ActionCatalog.getArgKind(state.action) != 6 && ActionCatalog.getArgKind(state.action) != 9)) {
                    state.param = "";
                    state.paramName = "";
                }
                owner.refreshActivity();
                // At most one follow-up picker opens, checked in the order launch, switch, page,
                // media, and only while the needed field is still empty. Its result returns
                // through kind 4 or 0 here, or PairConsumer2 kind 2 or 1.
                if (state.isLaunchAction() && state.pkg.isEmpty()) {
                    ImagePicker.loadItems(owner, "选一个应用", new StateConsumer(owner, state, 4));
                    break;
                }
                if (state.isSwitchAction() && state.toKey == 0) {
                    ImagePicker.showKeyCaptureDialog(owner, new PairConsumer2(owner, state, 2));
                    break;
                }
                if (state.isPageAction() && state.param.isEmpty()) {
                    boolean connect = "bt_connect".equals(state.action);
                    ImagePicker.showBluetoothDevicePicker(owner, connect ? "连接哪个蓝牙设备" : "断开哪个蓝牙设备", !connect,
                            new PairConsumer2(owner, state, 1));
                    break;
                }
                if (state.isMediaAction() && state.param.isEmpty()) {
                    boolean disconnect = "wifi_disconnect".equals(state.action);
                    ImagePicker.showWifiChooser(owner, disconnect ? "断开哪个 WIFI" : "连接哪个 WIFI", disconnect,
                            new StateConsumer(owner, state, 0));
                    break;
                }
                break;
            }
            case 3: {
                String value;
                SettingsRowBuilder owner;
                value = (String) o;
                owner = this.owner;
                state.pkg = value;
                owner.refreshActivity();
                break;
            }
            default: {
                String value;
                SettingsRowBuilder owner;
                // Kind 4, used for the app picker above, lands here and stores the package the
                // same way kind 3 does.
                value = (String) o;
                owner = this.owner;
                state.pkg = value;
                owner.refreshActivity();
                break;
            }
        }
    }
}
