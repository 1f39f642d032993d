/*
 * Applies the choices from toggles and pickers on the Dock settings page to the pending recipe, by
 * kind. Most kinds write one LayoutConfig field and call AppUtils.applyState. Kind 3 loads media
 * on the download thread, and the default kind switches fixed boot apps and rebuilds the page.
 * value is an option index or a slider number, and each kind reads it in its own way.
 */
package app.settings;

import android.content.Context;

import app.desktop.DesktopLayouts;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.launcher.MultiCallback;
import app.net.AppExecutors;

import java.util.function.IntConsumer;

/**
 * 设置页的切换/选择，用 switch 按编号分派。
 */
public final class SettingValueConsumer implements IntConsumer {
    public final int kind;
    public final DockSettingsPage host;

    public SettingValueConsumer(DockSettingsPage host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void accept(int value) {
        switch (kind) {
            case 0: {
                RecipeStore layoutGroup = host.pendingGroup;
                // Option 0 turns focus hiding on; any other option turns it off.
                layoutGroup.getRecipe().floatMapFocusHide = value == 0;
                AppUtils.applyState(layoutGroup, layoutGroup.recipe);
                break;
            }
            case 1: {
                RecipeStore layoutGroup = host.pendingGroup;
                layoutGroup.getRecipe().keepAlive = value;
                AppUtils.applyState(layoutGroup, layoutGroup.recipe);
                break;
            }
            case 2: {
                RecipeStore layoutGroup = host.pendingGroup;
                // The stored value is the slider value plus 100, so 60 becomes 160.
                layoutGroup.getRecipe().windowDpi = value + 100;
                AppUtils.applyState(layoutGroup, layoutGroup.recipe);
                break;
            }
            case 3: {
                SettingsRowBuilder act = host;
                Context appCtx = act.activity.getApplicationContext();
                // Three objects are handed over: MediaLoader kind 1 built on the application
                // context, MediaLoader kind 2 built on the page, both with value, and
                // MultiCallback kind 10.
                AppExecutors.runOnDownloadThread(new MediaLoader(appCtx, value, 1), new MediaLoader(act, value, 2),
                        new MultiCallback(act, 10));
                break;
            }
            case 4: {
                RecipeStore layoutGroup = host.pendingGroup;
                // Only option 1 enables sequential windows.
                layoutGroup.getRecipe().windowSequential = (value == 1);
                AppUtils.applyState(layoutGroup, layoutGroup.recipe);
                break;
            }
            default: {
                SettingsRowBuilder act = host;
                RecipeStore layoutGroup = act.pendingGroup;
                LayoutConfig layout = layoutGroup.getRecipe();
                layout.bootFixed = (value == 1);
                // Turning fixed boot on with an empty boot list fills it first from
                // DesktopLayouts.rebuildBootApps; an existing list is kept as it is.
                if (layout.bootFixed && layout.bootApps.isEmpty()) {
                    DesktopLayouts.rebuildBootApps(layout);
                }
                layoutGroup.applyRecipe(layoutGroup.recipe);
                layoutGroup.save();
                layoutGroup.notifyListeners();
                // This branch saves and notifies by itself and then refreshes the page, unlike the
                // applyState branches.
                act.refreshActivity();
                break;
            }
        }
    }
}
