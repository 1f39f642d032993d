/*
 * Handles clicks on a keymap task page for one key binding; the kind picks the action. The choices
 * are opening an app list, a key capture dialog, a Bluetooth device list, a Wi-Fi list or a
 * grouped action list, or saving the binding. Each picker gets a StateConsumer or PairConsumer2
 * built from the same page and binding plus its own kind number, and that consumer carries the
 * result back.
 */
package app.settings;

import android.view.View;

import app.action.ActionCatalog;
import app.desktop.KeyBinding;

import java.util.ArrayList;

public final class ItemActionClick implements View.OnClickListener {
    public final KeymapTaskPage page;
    public final KeyBinding binding;
    public final int kind;

    public ItemActionClick(KeymapTaskPage keymapTaskPage, KeyBinding keyBinding, int i) {
        this.kind = i;
        this.page = keymapTaskPage;
        this.binding = keyBinding;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                KeymapTaskPage keymapTaskPage = this.page;
                StateConsumer stateConsumer = new StateConsumer(keymapTaskPage, this.binding, 3);
                keymapTaskPage.getClass();
                // Opens the app list with a fixed title; the chosen item comes back through state
                // consumer kind 3.
                ImagePicker.loadItems(keymapTaskPage, "选一个应用", stateConsumer);
                return;
            case 1:
                KeymapTaskPage keymapTaskPage2 = this.page;
                PairConsumer2 pairConsumer2 = new PairConsumer2(keymapTaskPage2, this.binding, 0);
                keymapTaskPage2.getClass();
                ImagePicker.showKeyCaptureDialog(keymapTaskPage2, pairConsumer2);
                return;
            case 2:
                KeymapTaskPage keymapTaskPage3 = this.page;
                KeyBinding keyBinding = this.binding;
                PairConsumer2 pairConsumer22 = new PairConsumer2(keymapTaskPage3, keyBinding, 1);
                keymapTaskPage3.getClass();
                // The binding's current action picks the wording and the flag. For "bt_connect",
                // the list opens with the connect title and false; for any other action, with the
                // disconnect title and true.
                boolean equals = "bt_connect".equals(keyBinding.action);
                ImagePicker.showBluetoothDevicePicker(keymapTaskPage3, equals ? "连接哪个蓝牙设备" : "断开哪个蓝牙设备", equals ^ true, pairConsumer22);
                return;
            case 3:
                KeymapTaskPage keymapTaskPage4 = this.page;
                KeyBinding keyBinding2 = this.binding;
                StateConsumer stateConsumer2 = new StateConsumer(keymapTaskPage4, keyBinding2, 0);
                keymapTaskPage4.getClass();
                // Here the flag is passed as computed: true only when the action is
                // "wifi_disconnect", which also picks the disconnect title.
                boolean equals2 = "wifi_disconnect".equals(keyBinding2.action);
                ImagePicker.showWifiChooser(keymapTaskPage4, equals2 ? "断开哪个 WIFI" : "连接哪个 WIFI", equals2, stateConsumer2);
                return;
            case 4:
                this.page.captureKeyDialog(this.binding);
                return;
            case 5:
                KeymapTaskPage keymapTaskPage5 = this.page;
                // The keymap page is reopened only when saving reports success; otherwise the
                // current screen stays.
                if (keymapTaskPage5.saveKeymap(this.binding)) {
                    keymapTaskPage5.openPage("keymap");
                    return;
                }
                return;
            // Covers kind 6 and any value outside 0 to 5.
            default:
                KeymapTaskPage keymapTaskPage6 = this.page;
                keymapTaskPage6.getClass();
                // Builds a new list, so the catalog lists themselves are left unchanged. Extra
                // actions come first, then key actions, and the binding's current action is passed
                // as the current choice.
                ArrayList arrayList = new ArrayList(ActionCatalog.extraActions);
                arrayList.addAll(ActionCatalog.keyActions);
                KeyBinding keyBinding3 = this.binding;
                ImagePicker.showGroupedChoiceDialog(keymapTaskPage6, "执行操作", arrayList, keyBinding3.action, new StateConsumer(keymapTaskPage6, keyBinding3, 2));
                return;
        }
    }
}
