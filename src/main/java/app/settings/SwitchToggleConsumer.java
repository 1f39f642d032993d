/*
 * Sets one flag on a single KeyBinding from a switch value and redraws the key settings page; the
 * change is held on the item and nothing is saved here.
 */
package app.settings;

import java.util.function.IntConsumer;

import app.desktop.KeyBinding;

// 按键设置的开关回调：kind=0 透传开关，kind=1 绑定设备开关，kind=2 长按开关
public final class SwitchToggleConsumer implements IntConsumer {
    public final int kind; // 0=透传开关, 1=绑定设备开关, 2=长按开关
    public final KeymapTaskPage owner; // 所在的按键设置页
    public final KeyBinding item; // 这一次要改的是哪条键；不是全体键

    public SwitchToggleConsumer(KeymapTaskPage owner, KeyBinding item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void accept(int switchOn) {
        switch (kind) {
            case 0:
                // In every kind only 1 counts as on.
                boolean on0 = switchOn == 1;
                SettingsRowBuilder self0 = owner;
                item.pass = on0;
                self0.refreshActivity();
                return;
            case 1:
                SettingsRowBuilder self1 = owner;
                // When on, the binding is tied to item.seen; when off, device becomes an empty
                // string rather than null.
                item.device = switchOn == 1 ? item.seen : "";
                self1.refreshActivity();
                return;
            default:
                boolean on2 = switchOn == 1;
                SettingsRowBuilder self2 = owner;
                item.longPress = on2;
                self2.refreshActivity();
        }
    }

}
