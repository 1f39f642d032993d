/*
 * Receives a value picked on the keymap task page and writes it into the Rule being edited, then
 * refreshes the page. Kind 0 sets the trigger and kind 2 the action; both may open a follow-up
 * picker whose result returns through a new ResultConsumer or PairValueConsumer bound to the same
 * rule. Kinds 1, 3, 4 and 5 store strings. Any other kind wraps the chosen key in a NamedValue for
 * editConstraint.
 */
package app.settings;

import java.util.function.Consumer;

import app.action.ActionCatalog;
import app.action.ActionInfo;
import app.desktop.NamedValue;
import app.desktop.Rule;
import app.launcher.BackgroundTask2;

public final class ResultConsumer implements Consumer
{
    public final KeymapTaskPage owner; public final int kind; public final Rule target;
    public ResultConsumer(final KeymapTaskPage owner, final Rule target, final int kind)
    { this.kind = kind; this.owner = owner; this.target = target; }
    @Override
    public final void accept(final Object obj)
    {
        final int kind = this.kind;
        final KeymapTaskPage self = this.owner;
        switch (kind)
        {
            case 0: final ActionInfo action = (ActionInfo)obj; final Rule rule = this.target; final boolean hadLaunch = rule.hasLaunchTrigger();
                    // The old trigger parameter is kept only when the old and new triggers are
                    // both hasLaunchTrigger or both isLaunchTrigger; any other change clears param
                    // and paramName.
                    final boolean wasLaunch = rule.isLaunchTrigger(); rule.trigger = action.key; if ((!rule.hasLaunchTrigger() || !hadLaunch) && (!rule.isLaunchTrigger() || !wasLaunch)) { rule.param = ""; rule.paramName = ""; }
                    // A trigger that has just become hasLaunchTrigger opens the Bluetooth device
                    // picker; an isLaunchTrigger with no param opens the app list, which answers
                    // through kind 3.
                    self.refreshActivity(); if (rule.hasLaunchTrigger() && !hadLaunch) app.settings.ImagePicker.showBluetoothDevicePicker(self, "连接到哪个蓝牙设备", true, new PairValueConsumer(self, rule, 0)); else if (rule.isLaunchTrigger() && rule.param.isEmpty()) app.settings.ImagePicker.loadItems(self, "哪个应用打开时", new ResultConsumer(self, rule, 3)); break;
            case 1: final String prefix = (String)obj; this.target.actParam = prefix; this.target.actParamName = ""; self.refreshActivity(); break;
            // same records whether the old and new actions take the same argument kind; it must be
            // read before action is overwritten.
            case 2: final ActionInfo sameKind = (ActionInfo)obj; final boolean same = ActionCatalog.getArgKind(this.target.action) == sameKind.kind; this.target.action = sameKind.key;
                    // actParam survives only if the argument kind is unchanged and the new action
                    // is a page or media action or has argument kind 6 or 9; e.g. switching
                    // between two kind-6 actions keeps it.
                    final Rule rule1 = this.target; if (!rule1.isAppOrShortcutAction()) { rule1.pkg = ""; } if (!same || (!rule1.isPageAction() && !this.target.isMediaAction() && ActionCatalog.getArgKind(this.target.action) != 6 && ActionCatalog.getArgKind(this.target.action) != 9)) { rule1.actParam = ""; rule1.actParamName = ""; } self.refreshActivity();
                    final Rule action1 = this.target;
                    // Only the first matching follow-up opens: the app list for a launch action
                    // without a package, the Bluetooth picker for a page action, or the WIFI
                    // chooser for a media action with no parameter.
                    if (action1.isLaunchAction() && action1.pkg.isEmpty())
                        app.settings.ImagePicker.loadItems(self, "选一个应用", new ResultConsumer(self, action1, 5));
                    else if (action1.isPageAction() && action1.actParam.isEmpty())
                        ImagePicker.showBluetoothDevicePicker(self, "bt_connect".equals(action1.action) ? "连接哪个蓝牙设备" : "断开哪个蓝牙设备", !"bt_connect".equals(action1.action), new PairValueConsumer(self, action1, 1));
                    else if (action1.isMediaAction() && action1.actParam.isEmpty())
                        app.settings.ImagePicker.showWifiChooser(self, "wifi_disconnect".equals(action1.action) ? "断开哪个 WIFI" : "连接哪个 WIFI", "wifi_disconnect".equals(action1.action), new ResultConsumer(self, action1, 1)); break;
            // The display name is looked up from the selected string through targetKey.labelOf.
            case 3: final String selected = (String)obj; this.target.param = selected; this.target.paramName = self.targetKey.labelOf(selected).toString(); self.refreshActivity(); break;
            case 4: final String device = (String)obj; this.target.pkg = device; self.refreshActivity(); break;
            case 5: final String app = (String)obj; this.target.pkg = app; self.refreshActivity(); break;
            // editConstraint gets a BackgroundTask2 that carries the rule and the new value.
            default: final ActionInfo constrained = (ActionInfo)obj; final NamedValue value = new NamedValue(constrained.key); self.editConstraint(value, new BackgroundTask2(self, this.target, value, 10)); break;
        }
    }
}
