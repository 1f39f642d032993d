/*
 * Handles the Dock settings page buttons by action number. The actions jump to the permissions
 * section, open accessibility settings, capture the apps now in the windows as boot apps, or pick
 * the floating-map app from a sorted list; any other number opens the guide link. The capture
 * branch applies, saves, notifies and refreshes the page, then confirms with a message.
 */
package app.settings;

import android.view.View;

import app.action.LabelledText;
import app.action.MapLaunchHelper;
import app.desktop.DesktopLayouts;
import app.desktop.RecipeStore;
import app.launcher.ActionConsumer;
import cn.elrerex.launcher.system.KeyMapService;
import layout.WeightFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 设置界面的各种点击,用 switch 按编号分派.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final int action;
    public final DockSettingsPage host;

    public SettingsClickListener(DockSettingsPage host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:   // 去开启权限 -> 显示设置"权限"
                host.openSettingsLink("perms");
                break;
            case 1:   // 打开无障碍
                KeyMapService.openAccessibilitySettings(host.activity);
                break;
            case 2: {   // 记下现在窗口里的应用
                SettingsRowBuilder act = host;
                RecipeStore layoutGroup = act.pendingGroup;
                // Replaces the boot app list with what DesktopLayouts.rebuildBootApps finds now.
                DesktopLayouts.rebuildBootApps(layoutGroup.getRecipe());
                layoutGroup.applyRecipe(layoutGroup.recipe);
                layoutGroup.save();
                layoutGroup.notifyListeners();
                act.refreshActivity();
                act.showMessage("已记下现在窗口里的应用");
                break;
            }
            case 3: {   // 选悬浮地图应用
                SettingsRowBuilder act = host;
                ActionConsumer cb = new ActionConsumer(act, 8);
                // The snapshot is copied into a new ArrayList, so sorting only reorders this copy.
                ArrayList all = new ArrayList<>(act.targetKey.snapshot());
                WeightFunction mapFirst = new WeightFunction(1);
                // Sorts ascending by the WeightFunction score, so lower scores come first.
                Collections.sort(all, Comparator.comparingInt(mapFirst));
                String[] items = new String[all.size()];
                for (int i = 0; i < all.size(); i++) {
                    LabelledText c = (LabelledText) all.get(i);
                    // The score is computed again for each item to choose its tag: 0 marks likely
                    // floatable, 1 possibly floatable, and anything else gets no tag.
                    int score = mapFirst.applyAsInt(c);
                    // 按排序分数标出能否悬浮
                    String tag = (score == 0) ? "\u3000· 能浮" : (score == 1) ? "\u3000· 可能能浮" : "";
                    // Each item shows the title and tag on the first line and the key on the
                    // second.
                    items[i] = c.title + tag + "\n" + c.key;
                }
                act.viewBuilder.createDialog().setTitle("哪个应用是悬浮地图")
                        .setItems(items, new DialogClickListener3(14, cb, all))
                        .setNegativeButton("取消", null).show();
                break;
            }
            default:
                // Any other action opens the fixed guide link through MapLaunchHelper.
                MapLaunchHelper.openUrl(host.activity, "https://files.example/s/guide");
                break;
        }
    }
}
