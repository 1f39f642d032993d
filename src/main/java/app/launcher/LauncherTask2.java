/*
 * Runs one of several startup jobs on the application object, chosen by taskId. Case 0 detects the
 * card factory again and swaps it when it changed, then syncs the trim level and the recipe. Case
 * 2 and the default both check the same gates before handing off to BootReceiver.handleBoot, and
 * the default first starts the floating ball and the boot-triggered tasks.
 */
package app.launcher;

import android.content.Context;

import app.action.ActionDispatcher;
import app.action.MapLaunchHelper;
import app.desktop.RecipeStore;
import app.engine.CardEngine;
import app.engine.CardFactory;
import app.shell.ResizeCompat;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.system.BallService;
import cn.elrerex.launcher.system.BootReceiver;

import java.util.ArrayList;
import java.util.Iterator;

// 桌面启动相关任务，按 taskId 分发
public final class LauncherTask2 implements java.lang.Runnable {
    /**
     * Values other than 0, 1 and 2 all run the default branch.
     */
    public final int taskId;
    public final YecaiApp app;

    public LauncherTask2(YecaiApp app, int taskId) {
        this.taskId = taskId;
        this.app = app;
    }

    @Override
    public void run() {
        switch (this.taskId) {
            case 0: {
                // The factories are compared by reference, so only a different instance counts as
                // a change.
                CardEngine fo = this.app.floatManager;
                CardFactory detected = fo.detectFactory();
                CardFactory oldFactory = fo.factory;
                // 工厂变了：换上新的，并按优先级变化给出提示
                if (detected != oldFactory) {
                    // lostSystem means the priority went from positive to zero or below, and
                    // gotBetter is the reverse. Both are computed before fo.factory is replaced,
                    // so they compare the old factory with the new one.
                    boolean lostSystem = oldFactory.priority() > 0 && detected.priority() <= 0;
                    boolean gotBetter = fo.factory.priority() <= 0 && detected.priority() > 0;
                    detected.name();
                    fo.factory.name();
                    // Existing cards are cleared while the old factory is still set, and only then
                    // is the new one installed.
                    fo.clearAll();
                    fo.factory = detected;
                    String reason = null;
                    if (lostSystem) {
                        Context appContext = ResizeCompat.appContext;
                        // The Shizuku-lost message is set only when Shizuku is preferred or resize
                        // mode is on. The connected message is used only when no lost message was
                        // set.
                        if (MapLaunchHelper.isShizukuPreferred() || ResizeCompat.enabled) {
                            reason = "Shizuku 断了，先换回普通模式的布局；连上后自动换回";
                        }
                    }
                    if (reason == null && gotBetter && MapLaunchHelper.isNotSystemUid()) reason = "Shizuku 已连上，换成画中画布局";
                    if (reason != null) fo.pendingLabel = reason;
                    // The listener list is copied before each runnable is called, so a runnable
                    // that adds or removes listeners cannot break this loop.
                    ArrayList snap = new ArrayList(fo.list);
                    Iterator it1 = snap.iterator();
                    while (it1.hasNext()) ((java.lang.Runnable) it1.next()).run();
                }
                // This runs even when the factory did not change.
                app.floatManager.setTrimLevel(app.broadcastHub.currentTrimLevel());
                if (MapLaunchHelper.isNotSystemUid()) {
                    RecipeStore store = app.ruleEngine;
                    // Saves and notifies only when applyRecipe reports a change.
                    if (store.applyRecipe(store.getRecipe())) {
                        store.save();
                        store.notifyListeners();
                    }
                }
                return;
            }
            case 1: {
                app.manager.refreshAll();
                return;
            }
            case 2: {
                int when = BootReceiver.lastBootId;
                // Does nothing if the home screen has already started. Without bootAutoStart, it
                // goes on only when this app is the launcher home.
                if (HomeActivity.homeStarted) return;
                if (!app.ruleEngine.getRecipe().bootAutoStart) {
                    boolean dmin = MapLaunchHelper.isLauncherHome(app);
                    if (!dmin) return;
                }
                BootReceiver.handleBoot(app, "解锁");
                return;
            }
            default: {
                // The floating ball and boot-triggered tasks always run here, before any gate.
                // Only the handoff to handleBoot depends on bootAutoStart, the launcher-home check
                // and whether the home screen has started.
                int boot = BootReceiver.lastBootId;
                BallService.start(app, app.ruleEngine.getRecipe());
                ActionDispatcher.runTriggeredTasks(app, "boot", "");
                if (app.ruleEngine.getRecipe().bootAutoStart) {
                    if (HomeActivity.homeStarted) return;
                    BootReceiver.handleBoot(app, "BOOT_COMPLETED");
                    return;
                }
                boolean boot2 = MapLaunchHelper.isLauncherHome(app);
                if (!boot2) return;
                if (HomeActivity.homeStarted) return;
                BootReceiver.handleBoot(app, "BOOT_COMPLETED");
                return;
            }
        }
    }
}
