/*
 * Runs one of HomeActivity's deferred jobs, chosen by the action code. The jobs show tips, rebuild
 * or refresh the desktop, and decide whether the floating map retracts when the home loses focus.
 * They also prompt about conflicting or newly found floating map apps, handle the leaf long-press,
 * and apply or open pet settings. Each run reads and writes activity fields and static state
 * directly: HomeActivity.current, rebuildAfterUnlock, FloatMapManager and DesktopLog timestamps.
 * Several branches first check again that the activity is alive, in the foreground and free of
 * overlay, edit mode or open menu, since those may have changed by the time the task runs.
 */
package app.launcher;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityWindowInfo;

import app.action.ActionCatalog;
import app.action.AppCategories;
import app.action.Device;
import app.action.MapLaunchHelper;
import app.action.LauncherUtils;
import app.desktop.LaunchAction;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import app.engine.AccessibilityHelper;
import app.engine.CardEngine;
import app.engine.DesktopLog;
import app.engine.FloatMapScanner;
import app.engine.FloatMapManager;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.qcom.R;
import cn.elrerex.launcher.system.BallService;
import cn.elrerex.launcher.system.KeyMapService;
import launcher.ui.ActionItem;
import launcher.ui.WindowFrame;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Deferred actions run on behalf of HomeActivity, picked by the action code. */
public final class HomeActionTask implements Runnable {
    /** action mode */
    public final int action;
    /** associated home activity */
    public final HomeActivity activity;

    public HomeActionTask(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                activity.showTip("往回滑就回到桌面");
                return;
            case 1:
                // A deferred rebuild is skipped for an activity that is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // The static flag is set before the rebuild request and the rebuild itself.
                    HomeActivity.rebuildAfterUnlock = true;
                    LauncherUtils.requestRebuild(activity, "解锁后建桌面", false);
                    HomeActivity.rebuildDesktop(activity);
                }
                return;
            case 2:
                activity.refreshHome();
                return;
            case 3: {
                HomeActivity home = activity;
                // Acts only while the map is not already hidden, this home has lost window focus,
                // is in the foreground and is the current instance.
                if (!home.floatMapHidden && !home.hasWindowFocus() && home.foreground && HomeActivity.current == home) {
                    // On API 29+, when this activity is on the main display, not paused, and an
                    // external display exists, the lost focus is put down to the other screen and
                    // the map stays.
                    if (Build.VERSION.SDK_INT >= 29
                            && !home.onExternalDisplay && !home.paused && FloatMapManager.hasExternalDisplay(home)) {
                        DesktopLog.log("焦点去了另一块屏，悬浮地图不收");
                    } else {
                        KeyMapService keyMapService = AccessibilityHelper.service;
                        FloatMapManager floatMapManager = FloatMapManager.instance;
                        Rect floatBounds = null;
                        // Breaking out of this labelled block skips the rest of the window scan
                        // and falls through to the settings check below.
                        focusCheck:
                        {
                            if (keyMapService != null && floatMapManager != null) {
                                // Bounds are taken only while the map is visible with a non-empty
                                // last rect; they are copied into a new Rect.
                                if (floatMapManager.isMapVisible() && !floatMapManager.lastRect.isEmpty()) {
                                    floatBounds = new Rect(floatMapManager.lastRect);
                                }
                                if (floatBounds != null && !floatBounds.isEmpty()) {
                                    List<AccessibilityWindowInfo> windows;
                                    try {
                                        windows = keyMapService.getWindows();
                                    } catch (Throwable ignored) {
                                        // window list unavailable: go on to the settings check
                                        break focusCheck;
                                    }
                                    String ourPkg = keyMapService.getPackageName();
                                    Rect r = new Rect();
                                    // Only focused windows are looked at. One from this app's
                                    // package ends the scan. One from another package, or with no
                                    // package, is measured against the map. The first one that
                                    // isn't ours and doesn't cover enough makes the method return
                                    // without hiding.
                                    for (AccessibilityWindowInfo w : windows) {
                                        if (!w.isFocused()) continue;
                                        String wp = AccessibilityHelper.getWindowPackage(w);
                                        if (ourPkg.equals(wp)) break;
                                        if (wp == null || !wp.equals(floatMapManager.currentPackage)) {
                                            w.getBoundsInScreen(r);
                                            // The overlap must be at least half the map area; the
                                            // products are taken in long. For a 400x300 map
                                            // (120000, half 60000), a 300x200 overlap (60000)
                                            // counts as covering, but 200x200 (40000) or no
                                            // overlap at all does not.
                                            if (r.intersect(floatBounds)
                                                    && !((long) r.width() * r.height()
                                                    < (long) floatBounds.width() * floatBounds.height() * 0.5F)) {
                                                break;
                                            }
                                        }
                                        // Reached for a focused window of the map's own package,
                                        // or one that covers less than half the map.
                                        DesktopLog.log("拿走焦点的窗口没盖住地图位一半（提示框这类），悬浮地图不收");
                                        return;
                                    }
                                }
                            }
                        }
                        // With floatMapFocusHide off, the map stays. Otherwise floatMapHidden is
                        // set first, so later runs of this case skip the whole check.
                        if (!home.recipeStore.getRecipe().floatMapFocusHide) {
                            DesktopLog.log("桌面丢了焦点，设置里选了提示框弹出时不收，悬浮地图不收");
                        } else {
                            home.floatMapHidden = true;
                            FloatMapManager.getInstance(home).changeSuppress(true);
                            // Stamps the time of the event before appending the log line.
                            DesktopLog.lastEventAt = SystemClock.elapsedRealtime();
                            DesktopLog.append(DesktopLog.formatTime(System.currentTimeMillis())
                                    + " 桌面被盖住，悬浮地图收起");
                        }
                    }
                }
                return;
            }
            case 4:
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.cardEngine.factory.name();
                    activity.showTip("窗口后端换成".concat(activity.cardEngine.factory.name()));
                }
                return;
            case 5:
                // Case 14 is posted to the handler rather than run inline, so it runs as a later
                // message.
                activity.handler.post(new HomeActionTask(activity, 14));
                return;
            case 6:
                // Turns off preview on every window frame, skipping null entries.
                for (WindowFrame wf : activity.windowFrames) if (wf != null) wf.setPreviewing(false);
                return;
            case 7:
                // Acts only when this is the current instance and is paused but still in the
                // foreground. This is treated as a tap on the other screen, so the map is marked
                // uncovered and refreshed.
                if (activity.paused && HomeActivity.current == activity && activity.foreground) {
                    activity.otherScreenTapped = true;
                    DesktopLog.log("桌面暂停但还露着、另一块屏亮着：当成点了另一块屏，悬浮地图不收");
                    FloatMapManager.getInstance(activity).covered = false;
                    FloatMapManager.getInstance(activity).refresh();
                }
                return;
            case 8: {
                HomeActivity home = activity;
                if (!Device.isLocked() && !home.isFinishing() && !home.isDestroyed() && home.foreground
                        && !home.overlayVisible && !home.inEditMode && !home.menuSheet.isOpen()) {
                    LayoutConfig config = home.recipeStore.getRecipe();
                    FloatMapManager floatMapManager = FloatMapManager.getInstance(home);
                    // Keys are package names in slot order, so a map app placed in two slots
                    // counts once and keeps its first slot.
                    LinkedHashMap map = new LinkedHashMap<>();
                    // Only the slots of the tree for the current orientation are scanned.
                    for (Integer slot : (ArrayList<Integer>) config.currentTree(home.portrait).slotList()) {
                        int index = slot;
                        WidgetSpec spec = config.slots[index];
                        if (spec.isPackage() && FloatMapManager.isMapPackage(spec.pkg)
                                && floatMapManager.isInstalled(spec.pkg) && !map.containsKey(spec.pkg)) {
                            map.put(spec.pkg, slot);
                        }
                    }
                    // Below two distinct installed map apps, the conflict key is cleared, so a
                    // later conflict prompts again.
                    if (map.size() < 2) {
                        home.floatConflictKey = null;
                    } else {
                        // The key is the ordered package list as a string, such as "[p1, p2]". The
                        // sheet opens only when that set differs from the last one prompted, so
                        // the same conflict is not asked twice in a row.
                        String key = map.keySet().toString();
                        if (!key.equals(home.floatConflictKey)) {
                            home.floatConflictKey = key;
                            StringBuilder names = new StringBuilder();
                            ArrayList list = new ArrayList<>();
                            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                                String name = String.valueOf(home.apps.labelOf((String) entry.getKey()));
                                if (names.length() > 0) {
                                    names.append("、");
                                }
                                names.append("「");
                                names.append(name);
                                names.append("」");
                                String title = AppUtils.concat("只留「", name, "」");
                                // One "keep only" action is built for each app; each gets the
                                // whole map and its own entry.
                                KeepFloatMapTask keep = new KeepFloatMapTask(home, map, entry, name, 0);
                                list.add(new ActionItem(R.drawable.ic_layout, keep, title, false));
                            }
                            DismissAction dismiss = new DismissAction(1);
                            list.add(new ActionItem(R.drawable.ic_close, dismiss, "先这样", false));
                            home.menuSheet.addActions("同时只能显示一个悬浮地图",
                                    "桌面上放了 " + map.size() + " 个悬浮地图：" + names
                                            + "。它们共用一个通道，同一时间只能浮一个，另一格只会显示说明。留哪一个？",
                                    list);
                        }
                    }
                }
                return;
            }
            case 9:
                activity.refreshWindows();
                return;
            case 10: {
                HomeActivity home = activity;
                if (!Device.isLocked() && !home.isFinishing() && !home.isDestroyed() && home.foreground
                        && !home.overlayVisible && !home.inEditMode) {
                    View hint = home.hintView;
                    if ((hint == null || hint.getVisibility() != View.VISIBLE) && !home.menuSheet.isOpen()) {
                        LayoutConfig config = home.recipeStore.getRecipe();
                        FloatMapManager floatMapManager = FloatMapManager.getInstance(home);
                        ArrayList slots = config.currentTree(home.portrait).slotList();
                        // A floating map already on this page: nothing to suggest.
                        for (Object slot : slots) {
                            WidgetSpec spec = config.slots[(Integer) slot];
                            if (spec.isPackage() && FloatMapManager.isMapPackage(spec.pkg)
                                    && floatMapManager.isInstalled(spec.pkg)) {
                                return;
                            }
                        }
                        SharedPreferences prefs = home.getSharedPreferences("shell", 0);
                        String candidate = null;
                        // Picks the first known floating map app that is installed and has not yet
                        // been asked about.
                        for (Object known : FloatMapScanner.floatingMapApps) {
                            String pkg = (String) known;
                            if (!prefs.getBoolean("floatAsked:" + pkg, false) && floatMapManager.isInstalled(pkg)) {
                                candidate = pkg;
                                break;
                            }
                        }
                        if (candidate != null && !slots.isEmpty()) {
                            // The asked flag is saved before the sheet opens, so each app is
                            // suggested at most once, even if dismissed.
                            prefs.edit().putBoolean("floatAsked:".concat(candidate), true).apply();
                            // The default target is slot 0 if the page has it, else the first
                            // listed slot. The first slot whose package is in the 导航 category
                            // overrides it. For slots [3, 0, 5] with such an app at 5 the target
                            // is 5; without one it is 0.
                            int target = slots.contains(Integer.valueOf(0)) ? 0
                                    : ((Integer) slots.get(0)).intValue();
                            for (Integer slot : (ArrayList<Integer>) slots) {
                                int index = slot;
                                WidgetSpec spec = config.slots[index];
                                if (spec.isPackage() && "导航".equals(AppCategories.categoryOf(home, spec.pkg, null))) {
                                    target = index;
                                    break;
                                }
                            }
                            ArrayList list = new ArrayList<>();
                            ActionTask2 place = new ActionTask2(home, target, candidate, 0);
                            list.add(new ActionItem(R.drawable.ic_layout, place, "放到地图位", false));
                            DismissAction dismiss = new DismissAction(1);
                            list.add(new ActionItem(R.drawable.ic_close, dismiss, "先不用", false));
                            home.menuSheet.addActions("发现悬浮地图",
                                    "「" + home.apps.labelOf(candidate)
                                            + "」能浮在桌面的地图位上。要放到地图位吗？放好后记得给它开「显示在其他应用上层」。以后想换，在 高级功能 → 窗口 → 悬浮地图 里换。",
                                    list);
                        }
                    }
                }
                return;
            }
            case 11: {
                HomeActivity home = activity;
                // Only on a stock system at SDK 28, shown at most once because android9Told is
                // saved before the sheet opens.
                if (Device.isStockSystem() && MapLaunchHelper.sdkInt() == 28 && !home.isFinishing() && !home.isDestroyed()
                        && home.foreground && !home.overlayVisible && !home.inEditMode) {
                    View hint = home.hintView;
                    if ((hint == null || hint.getVisibility() != View.VISIBLE) && !home.menuSheet.isOpen()) {
                        SharedPreferences prefs = home.getSharedPreferences("shell", 0);
                        if (!prefs.getBoolean("android9Told", false)) {
                            prefs.edit().putBoolean("android9Told", true).apply();
                            ArrayList list = new ArrayList<>();
                            DismissAction dismiss = new DismissAction(1);
                            list.add(new ActionItem(R.drawable.ic_info, dismiss, "知道了", false));
                            home.menuSheet.addActions("安卓 9 属于测试支持",
                                    "遇到问题请在「关于桌面 → 建议与反馈」里告诉我们。",
                                    list);
                        }
                    }
                }
                return;
            }
            case 12:
                activity.performVoiceAssistantCheck();
                return;
            case 13: {
                HomeActivity a = activity;
                LaunchAction longAct = a.recipeStore.getRecipe().leafLong;
                // A configured long-press action other than the garden toggle is run through
                // BallService with haptic feedback. Otherwise the long-press toggles the overlay,
                // based on the host activity's overlayVisible.
                if (longAct != null && !ActionCatalog.gardenToggleAction.key.equals(longAct.action)) {
                    a.leafView.performHapticFeedback(0);
                    BallService.runAction(a, longAct);
                } else {
                    HomeOverlay petOverlay = a.overlay;
                    HomeActivity host = petOverlay.activity;
                    host.leafView.performHapticFeedback(0);
                    if (host.overlayVisible) {
                        petOverlay.hide(false);
                    } else {
                        petOverlay.show(true, false);
                    }
                }
                return;
            }
            case 14:
                // Shows a pending label only for the current, focused instance that is not in
                // transition. The label is cleared before it is shown, so it appears once; if the
                // checks fail it is kept.
                if (HomeActivity.current == activity) {
                    if (!activity.isFinishing() && !activity.isDestroyed() && !activity.inTransition
                            && activity.hasWindowFocus()) {
                        CardEngine engine = activity.cardEngine;
                        String label = engine.pendingLabel;
                        engine.pendingLabel = null;
                        if (label != null) activity.showTip(label);
                    }
                }
                return;
            case 15: {
                RecipeStore store = activity.recipeStore;
                // The flag is changed in memory, applied, saved, and only then are listeners told.
                store.getRecipe().petFloat = false;
                store.applyRecipe(store.recipe);
                store.save();
                store.notifyListeners();
                activity.showTip("在设置「组件 → 萌伴」里能再打开");
                return;
            }
            case 16:
                activity.openSettings("pet");
                return;
            case 17:
                activity.reloadLayout();
                return;
            // Any code from 18 up restores the home.
            default:
                activity.restoreHome();
                return;
        }
    }
}
