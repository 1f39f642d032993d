package app.settings;

import android.view.View;

import app.action.ActionCatalog;
import app.desktop.Rule;

/**
 * Buttons of the task editor, chosen by kind: 0 save, 1 trigger's Bluetooth device, 2 trigger's
 * app, 3 the action, 4 back to the default app, 5 the action's app, 6 the action's Bluetooth
 * device, 7 its WIFI, 8 add a condition, 9 the trigger. Picked values come back through
 * ResultConsumer / PairValueConsumer bound to the same task.
 */
public final class ClickHandler2 implements View.OnClickListener {
    public final KeymapTaskPage page;
    public final Rule task;
    public final int kind;

    public ClickHandler2(KeymapTaskPage page, Rule task, int kind) {
        this.page = page;
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        KeymapTaskPage p = page;
        Rule t = task;
        // Picked values return by kind: ResultConsumer 0 trigger, 1 WIFI, 2 action, 3 trigger app,
        // 5 action app, 6 condition; PairValueConsumer 0 trigger device, 1 action device.
        switch (kind) {
            // The editor is left for the task list only when saveTask succeeds; otherwise it stays
            // open.
            case 0:
                if (p.saveTask(t)) p.openPage("tasks");
                return;
            case 1:
                ImagePicker.showBluetoothDevicePicker(p, "连接到哪个蓝牙设备", true, new PairValueConsumer(p, t, 0));
                return;
            case 2:
                ImagePicker.loadItems(p, "哪个应用打开时", new ResultConsumer(p, t, 3));
                return;
            case 3:
                ImagePicker.showGroupedChoiceDialog(p, "执行操作", ActionCatalog.actions, t.action, new ResultConsumer(p, t, 2));
                return;
            // An empty package means the default app, so no picker is needed, just a redraw.
            case 4:
                t.pkg = "";
                p.refreshActivity();
                return;
            case 5:
                ImagePicker.loadItems(p, "选一个应用", new ResultConsumer(p, t, 5));
                return;
            // Both the title and the picker's flag follow whether the action is bt_connect.
            case 6: {
                boolean connect = "bt_connect".equals(t.action);
                ImagePicker.showBluetoothDevicePicker(p, connect ? "连接哪个蓝牙设备" : "断开哪个蓝牙设备", !connect, new PairValueConsumer(p, t, 1));
                return;
            }
            // As with Bluetooth, the title and flag follow whether the action is wifi_disconnect.
            case 7: {
                boolean disconnect = "wifi_disconnect".equals(t.action);
                ImagePicker.showWifiChooser(p, disconnect ? "断开哪个 WIFI" : "连接哪个 WIFI", disconnect, new ResultConsumer(p, t, 1));
                return;
            }
            // A new condition has no current choice, so null is passed as the selection.
            case 8:
                ImagePicker.showGroupedChoiceDialog(p, "加约束", ActionCatalog.conditions, null, new ResultConsumer(p, t, 6));
                return;
            // Kind 9 and any unlisted kind open the trigger picker.
            default:
                ImagePicker.showGroupedChoiceDialog(p, "触发条件", ActionCatalog.systemActions, t.trigger, new ResultConsumer(p, t, 0));
        }
    }
}
