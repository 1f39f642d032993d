/*
 * Click handler for two buttons on DockSettingsPage, chosen by action. Action 0 marks the "屏幕方向"
 * section expanded and rebuilds the page. Every other value opens a multi-choice dialog of top
 * status bar items, seeded from the pending layout recipe.
 */
package app.settings;

import android.view.View;

import app.desktop.LayoutConfig;
import app.launcher.ActionRunnable3;

/** 设置页按钮：0 展开「屏幕方向」，其余弹出顶部信息栏显示项的多选。 */
public final class ToolbarClickListener implements View.OnClickListener {
    public final int action;
    public final DockSettingsPage owner;

    public ToolbarClickListener(DockSettingsPage page, int which) { action=which; owner=page; }
    @Override public final void onClick(View view) {
        DockSettingsPage frame=owner;
        switch(action){
            case 0:
                // Adding the key alone changes nothing on screen. refreshActivity must follow so
                // the section is rebuilt expanded.
                frame.expandedKeys.add("屏幕方向");
                frame.refreshActivity();
                break;
            default:
                LayoutConfig recipe=frame.pendingGroup.getRecipe();
                // on holds seven flags in the order lunar, weather, net, GPS, signal, Wi-Fi,
                // battery. The same array instance goes to the dialog and to ActionRunnable3 (code
                // 13).
                boolean[] on={recipe.statusLunar,
                    recipe.statusWeather, recipe.statusNet,
                    recipe.statusGps,
                    recipe.statusSignal,
                    recipe.statusWifi, recipe.statusBattery};
                ImagePicker.showCheckboxDialog(frame, "顶部信息栏显示哪几项",
                        DockSettingsPage.statusItemNames, on,
                        new ActionRunnable3(13,frame,on));
                }
    }


}
