/*
 * Runs one of several one-shot actions, picked by the integer kind: scheduling or running the pet
 * cloud sync, bringing home up, starting the floating ball, reporting refreshed picture-in-picture
 * windows, turning Bluetooth on, or launching the current widget's app. Kinds 1 and 2 work as a
 * pair. Kind 1 runs PetCloudSync.sync on whatever thread executes it, records any error, then
 * posts a kind-2 task to PetCloudSync.mainHandler. Kind 2 then clears paused and notifies
 * listeners on the handler's thread.
 */
package app.pet;

import android.content.Context;
import android.widget.Toast;

import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.system.BallService;

import app.action.BgStarter;
import app.action.LauncherUtils;
import app.action.MapLaunchHelper;

import app.engine.FloatWindowManager;

import app.launcher.AppUtils;

import app.net.ApiException;

import app.widget.WidgetUtils;

import app.desktop.LayoutConfig;

public final class BackgroundTask implements Runnable {
    public final Context context;
    public final int kind;

    @Override
    public final void run() {
        // Kinds 0 to 7 have their own cases; any other value, negative ones included, falls
        // through to the widget launch in default.
        switch (kind) {
            case 0:
                PetCloudSync.scheduleSync(context);
                break;
            case 1:
                Context ctx = context;
                try {
                    PetCloudSync.sync(ctx);
                    PetCloudSync.syncError = null;
                } catch (Throwable th) {
                    // An ApiException's own message is kept as the sync error; any other Throwable
                    // gets one fixed generic message.
                    PetCloudSync.syncError = (th instanceof ApiException) ? th.getMessage() : "没同步上";
                    AppUtils.logWarning("对账没跑完：", th, "YecaiPetCloud");
                }
                // Posted after both success and failure, so paused is cleared and listeners hear
                // about it either way.
                PetCloudSync.mainHandler.post(new BackgroundTask(2, ctx));
                break;
            case 2:
                PetCloudSync.paused = false;
                PetCloudSync.notifyListeners();
                // ready works as a one-shot request flag: it is cleared here and exactly one more
                // sync is scheduled.
                if (PetCloudSync.ready) {
                    PetCloudSync.ready = false;
                    PetCloudSync.scheduleSync(context);
                }
                break;
            case 3:
                BgStarter.runAction(context, "home", "", 0, "");
                break;
            case 4:
                int i = BallService.state;
                LayoutConfig config = YecaiApp.instance.ruleEngine.getRecipe();
                // The ball is started only when no instance is running, the current recipe has it
                // switched on, and overlay permission is granted.
                if (BallService.running == null && config.ballOn && BallService.hasOverlayPermission(context)) {
                    BallService.start(context, false);
                }
                break;
            case 5:
                int n = FloatWindowManager.countActiveApps();
                // Given n = 3, the count goes between the two text fragments; given n = 0, a fixed
                // no-window message is used instead. A duration of 0 is Toast.LENGTH_SHORT.
                String msg = n > 0 ? AppUtils.concatIntBetween(n, "刷新了 ", " 个窗口的画面") : "没有开着的画中画窗口";
                Toast.makeText(context, msg, 0).show();
                break;
            case 6:
                LauncherUtils.setBluetooth(context, true);
                break;
            case 7:
                BgStarter.bringHomeToFront(context, "home", "", true);
                break;
            default:
                String wk = WidgetUtils.currentWidgetKey();
                // With no current widget key, nothing is launched.
                if (wk != null) {
                    MapLaunchHelper.launchAppWithFallback(context, wk);
                }
                break;
        }
    }

    public BackgroundTask(int action, Context context) {
        this.kind = action;
        this.context = context;
    }
}
