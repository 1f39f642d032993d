/*
 * Applies a setup-page switch to the pending recipe through applyState. The exceptions are kind 3,
 * which also writes the system auto-time settings, kind 4, which saves directly, and the default,
 * which writes car volume preferences.
 */
package app.settings;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import app.action.VolumeController;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

import java.util.function.IntConsumer;

// 设置页开关的回调，action 决定改哪一项，host 是所在的设置页
public final class SystemSettingConsumer implements IntConsumer {
    public final int action; // 要改的设置项
    public final SetupPage host; // 所在的设置页

    public SystemSettingConsumer(SetupPage host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void accept(int switchOn) {
        switch (action) {
            case 0:
                RecipeStore pending0 = host.pendingGroup;
                // uiDpi stores the raw value; ClickHandler kind 2 resets it to 0.
                pending0.getRecipe().uiDpi = switchOn;
                AppUtils.applyState(pending0, pending0.recipe);
                return;
            case 1:
                RecipeStore pending1 = host.pendingGroup;
                // releaseOnLock here, and bootAutoStart in the next kind, are true only for the
                // value 1.
                pending1.getRecipe().releaseOnLock = switchOn == 1;
                AppUtils.applyState(pending1, pending1.recipe);
                return;
            case 2:
                RecipeStore pending2 = host.pendingGroup;
                pending2.getRecipe().bootAutoStart = switchOn == 1;
                AppUtils.applyState(pending2, pending2.recipe);
                return;
            case 3:
                boolean timeOn = switchOn == 1;
                SettingsRowBuilder self = host;
                Context context = self.activity;
                // Writing Settings.Global needs a system-level permission on Android. Without it
                // the write throws and the message is shown, but autoTime below is still stored in
                // the recipe.
                try {
                    Settings.Global.putInt(context.getContentResolver(), "auto_time", timeOn ? 1 : 0);
                    Settings.Global.putInt(context.getContentResolver(), "auto_time_zone", timeOn ? 1 : 0);
                } catch (Throwable t) {
                    self.showMessage("没有权限修改系统设置，需要平台签名版");
                }
                RecipeStore pending3 = self.pendingGroup;
                pending3.getRecipe().autoTime = timeOn;
                AppUtils.applyState(pending3, pending3.recipe);
                return;
            case 4:
                RecipeStore pending4 = host.pendingGroup;
                pending4.getRecipe().perfTier = switchOn;
                // The recipe is applied, saved and listeners notified directly, and then the page
                // is redrawn.
                pending4.applyRecipe(pending4.recipe);
                pending4.save();
                pending4.notifyListeners();
                host.refreshActivity();
                return;
            default:
                Context act = host.activity;
                // On sets mode 1. Off also removes locked_fp before setting mode 0. apply() writes
                // the preferences asynchronously.
                if (switchOn == 1) {
                    Handler handler = VolumeController.mainHandler;
                    act.getApplicationContext().getSharedPreferences("car_volume", 0).edit().putInt("mode", 1).apply();
                } else {
                    Handler handler = VolumeController.mainHandler;
                    act.getApplicationContext().getSharedPreferences("car_volume", 0).edit().remove("locked_fp").putInt("mode", 0).apply();
                }
                host.refreshActivity();
        }
    }

}
