/*
 * Carries out one home-menu action chosen by a numeric id. Some ids build a panel or an action
 * list and hand it to the activity's menu sheet. Others change the stored layout recipe, reset
 * trip figures, hide the island or open a settings page. Several ids chain into each other: the
 * navigation-map list creates id 10 for its automatic entry, and the music-app list creates ids 8
 * and 9 for picking and clearing. Any id that no case matches, including a negative one, builds
 * the speed-style chip panel.
 */
package app.launcher;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.action.GeoFix;
import app.action.GnssHub;
import app.action.GpsState;
import app.action.LabelledText;
import app.action.LauncherUtils;
import app.action.MapLaunchHelper;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.engine.FloatWindowManager;
import app.widget.DestinationCard;
import app.widget.WidgetUtils;
import app.ui.FlowLayout;
import app.ui.UiStyle;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.qcom.R;
import launcher.ui.ActionItem;

import java.util.ArrayList;

// Runs one of the home menu's actions, chosen by actionId.
public final class MenuAction implements Runnable {
    /**
     * Values 0 to 14 select a specific case; every other value runs the default branch.
     */
    public final int actionId;
    public final HomeMenus menu;
    public MenuAction(HomeMenus menu, int actionId) {
        this.actionId = actionId;
        this.menu = menu;
    }

    @Override
    public void run() {
        switch (actionId) {
            case 0:
                menu.showLayoutMenu();
                break;
            case 1: {
                HomeMenus menu2 = menu;
                HomeActivity act = menu2.activity;

                LinearLayout lay = new LinearLayout(act);
                lay.setOrientation(LinearLayout.VERTICAL);

                TextView bigNum = UiStyle.createBoldTextView(act, "", 20, UiStyle.inactiveTextColor);
                lay.addView(bigNum, AppUtils.gravityParams(bigNum, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                int chipGap = UiStyle.dpToPx(act, 8);
                int rowGap = UiStyle.dpToPx(act, 8);
                FlowLayout chips = new FlowLayout(act, chipGap, rowGap);
                LinearLayout.LayoutParams chipBoxLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                chipBoxLp.topMargin = UiStyle.dpToPx(act, 12);
                chipBoxLp.gravity = Gravity.CENTER_HORIZONTAL;
                lay.addView(chips, chipBoxLp);

                SeekBar bar = new SeekBar(act);
                // The bar has 35 positions, 0 through 34.
                bar.setMax(34);
                UiStyle.styleSeekBar(bar);

                // Chip presets are passed to the refresher together with the big label, chip row,
                // shared state and seek bar, so one refresh can update all of them.
                int[] chipSpeeds = {0, 60, 80, 100, 120};
                // A one-element array acts as a holder, so the dispatcher can receive a reference
                // before the refresher that needs the dispatcher exists; the slot is filled on the
                // next line.
                Runnable[] chipRefresher = new Runnable[1];
                ValueDispatcher state = new ValueDispatcher(0, menu2, chipRefresher);
                chipRefresher[0] = new TaskRunnable(0, chipSpeeds, menu2, bigNum, chips, state, bar);

                LinearLayout bar2 = new LinearLayout(act);
                bar2.setOrientation(LinearLayout.HORIZONTAL);
                bar2.setGravity(Gravity.CENTER_VERTICAL);

                // Minus and plus share the same state and differ only in the last argument, 0 for
                // minus and 1 for plus.
                StepClickListener minusL = new StepClickListener(menu2, state, 0);
                View minus = UiStyle.createIconButton(menu2.activity, R.drawable.ic_minus, UiStyle.inactiveTextColor, 56, 26, minusL);
                minus.setBackground(UiStyle.createRippleBackground(act, UiStyle.accentColor, 28));

                StepClickListener plusL = new StepClickListener(menu2, state, 1);
                View plus = UiStyle.createIconButton(menu2.activity, R.drawable.ic_plus, UiStyle.inactiveTextColor, 56, 26, plusL);
                plus.setBackground(UiStyle.createRippleBackground(act, UiStyle.accentColor, 28));

                bar2.addView(minus, new LinearLayout.LayoutParams(UiStyle.dpToPx(act, 56), UiStyle.dpToPx(act, 56)));
                bar2.addView(bar, new LinearLayout.LayoutParams(0, UiStyle.dpToPx(act, 48), 1));
                bar2.addView(plus, new LinearLayout.LayoutParams(UiStyle.dpToPx(act, 56), UiStyle.dpToPx(act, 56)));
                LinearLayout.LayoutParams barBoxLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                barBoxLp.topMargin = UiStyle.dpToPx(act, 10);
                lay.addView(bar2, barBoxLp);

                // The listener is attached after the row is built and shares the dispatcher with
                // the step buttons, so drags and button taps go through the same state.
                bar.setOnSeekBarChangeListener(new SeekBarListener(0, bigNum, state));

                // One refresh before the panel opens, so the label, chips and bar start out
                // showing the current value.
                chipRefresher[0].run();

                act.menuSheet.addPanel("超速提醒", "超过这个速度，车速变成暖橙色；再超一成会闪一下。只变色，不出声。", lay);
                break;
            }
            case 2: {
                HomeActivity act = menu.activity;
                GnssHub hub = GnssHub.getInstance(act);
                GeoFix trip = hub.tripState;
                // The trip distance and top speed are zeroed in both the saved trip state and the
                // live GPS state; if only one were zeroed, the other would show stale figures. The
                // save and notify calls follow.
                trip.tripMeters = 0;
                trip.maxKmh = 0;
                GpsState gs = hub.state;
                gs.tripMeters = 0;
                gs.maxKmh = 0;
                hub.saveTrip();
                hub.notifyListeners();
                act.showToast("本程已清零");
                break;
            }
            case 3:
                menu.activity.openSettings("pet");
                break;
            case 4: {
                HomeMenus menu2 = menu;
                HomeActivity act = menu2.activity;
                LinearLayout lay = new LinearLayout(act);
                lay.setOrientation(LinearLayout.VERTICAL);
                menu2.showSizeOptions(lay);
                act.menuSheet.addPanel("常用目的地怎么显示", null, lay);
                break;
            }
            case 5:
                DestinationCard.showEditDialog(menu.activity, menu.activity.recipeStore, -1, null);
                break;
            case 6: {
                HomeMenus menu2 = menu;
                HomeActivity act = menu2.activity;
                String current = act.recipeStore.getRecipe().navMap;
                // A missing navMap is treated as an empty string, which this list takes to mean
                // automatic, so the automatic entry gets the current-use marker.
                if (current == null) {
                    current = "";
                }
                ArrayList<ActionItem> items = new ArrayList<>();
                String autoLabel = "自动" + (current.isEmpty() ? "（现在用的）" : "");
                Runnable autoAction = new MenuAction(menu2, 10);
                items.add(new ActionItem(R.drawable.ic_refresh, autoAction, autoLabel, false));
                ArrayList<LabelledText> apps = act.apps.snapshot();
                int i = 0;
                int total = apps.size();
                while (i < total) {
                    LabelledText app = apps.get(i);
                    // Packages for which hasUserId is true are skipped, and the remaining ones are
                    // offered only if isNavApp accepts them.
                    if (!LauncherUtils.hasUserId(app.packageName)) {
                        String pkg = app.packageName;
                        if (MapLaunchHelper.isNavApp(act, pkg)) {
                            String label = app.label.toString();
                            // The current-use marker is appended only when the package equals the
                            // stored navMap.
                            String title = label + (pkg.equals(current) ? "（现在用的）" : "");
                            // Mode 2 of BackgroundTask2 receives the chosen package and its label.
                            Runnable pickAction = new BackgroundTask2(menu2, pkg, label, 2);
                            items.add(new ActionItem(R.drawable.ic_home_open, pickAction, title, false));
                        }
                    }
                    i++;
                }
                // The hint text depends on isNotSystemUid, because the two cases describe
                // different places a map can already be showing.
                String hint = MapLaunchHelper.isNotSystemUid()
                        ? "桌面上正浮着悬浮地图时先发给它；没有才用这里选的。选「自动」先找高德。"
                        : "窗口里正显示着地图、或者地图全屏开着时先发给它；都没有才用这里选的。选「自动」先找高德。";
                act.menuSheet.addActions("用哪个地图导航", hint, items);
                break;
            }
            case 7: {
                HomeMenus menu2 = menu;
                String current = WidgetUtils.currentWidgetKey();
                ArrayList<ActionItem> items = new ArrayList<>();
                // With a default set, the entry reads as change and a clear entry is added; with
                // none set, only the choose entry appears.
                String pickLabel = current != null ? "更换" : "选择";
                Runnable pickAction = new MenuAction(menu2, 8);
                items.add(new ActionItem(R.drawable.ic_apps, pickAction, pickLabel, false));
                if (current != null) {
                    items.add(ActionItem.of(R.drawable.ic_close, "取消默认", new MenuAction(menu2, 9)));
                }
                HomeActivity act = menu2.activity;
                String hint;
                if (current == null) {
                    hint = "还没设置。设置以后，没在放歌时点封面、点播放就打开它。";
                } else {
                    hint = "现在是「" + act.apps.labelOf(current) + "」。没在放歌时点封面、点播放就打开它。";
                }
                act.menuSheet.addActions("默认音乐应用", hint, items);
                break;
            }
            case 8:
                menu.showMusicPicker(null);
                break;
            case 9: {
                HomeActivity act = menu.activity;
                RecipeStore rs = act.recipeStore;
                LayoutConfig layoutConfig = rs.getRecipe();
                // An empty string clears the default music app. The recipe is then applied in
                // memory, saved and announced to listeners, in that order.
                layoutConfig.musicApp = "";
                rs.applyRecipe(rs.recipe);
                rs.save();
                rs.notifyListeners();
                act.showToast("已取消，下次点媒体卡片会再问一次");
                break;
            }
            case 10: {
                HomeActivity act = menu.activity;
                RecipeStore rs = act.recipeStore;
                LayoutConfig layoutConfig = rs.getRecipe();
                // An empty navMap is the automatic choice that case 6 marks as current; it goes
                // through the same apply, save and notify sequence.
                layoutConfig.navMap = "";
                rs.applyRecipe(rs.recipe);
                rs.save();
                rs.notifyListeners();
                act.showToast("导航用的地图：自动");
                break;
            }
            case 11:
                menu.activity.openSettings("island");
                break;
            case 12: {
                HomeMenus menu2 = menu;
                RecipeStore rs = menu2.activity.recipeStore;
                LayoutConfig layoutConfig = rs.getRecipe();
                if (menu2.activity.portrait) {
                    // Setting both coordinates to -1 resets the island position for the current
                    // orientation only; the other orientation keeps its stored position.
                    layoutConfig.portraitIslandX = -1;
                    layoutConfig.portraitIslandY = -1;
                } else {
                    layoutConfig.islandX = -1;
                    layoutConfig.islandY = -1;
                }
                AppUtils.applyState(rs, rs.recipe);
                break;
            }
            case 13: {
                HomeMenus menu2 = menu;
                int n = FloatWindowManager.countActiveApps();
                // The toast reports the count only when it is positive, for example 3 gives the
                // refreshed-three-windows message.
                menu2.activity.showToast(n > 0 ? AppUtils.concatIntBetween(n, "刷新了 ", " 个窗口的画面") : "没有开着的画中画窗口");
                break;
            }
            case 14: {
                HomeActivity act = menu.activity;
                // Four hours is 4 × 3,600,000 = 14,400,000 ms added to wall-clock time. The value
                // is stored in the shell preferences so it lasts across restarts, and it is also
                // pushed to the island view so the view hides at once.
                long until = System.currentTimeMillis() + 4 * 3600000L;
                act.getSharedPreferences("shell", Context.MODE_PRIVATE).edit().putLong("islandHiddenUntil", until).apply();
                act.islandView.setHiddenUntil(until);
                act.showToast("野菜岛藏起来了，4 小时后回来。想提前叫回来：设置 → 桌面 → 野菜岛");
                break;
            }
            default: {
                HomeMenus menu2 = menu;
                HomeActivity act = menu2.activity;
                int gap = UiStyle.dpToPx(act, 8);
                FlowLayout chips = new FlowLayout(act, gap, gap);
                // Same holder pattern as case 1: mode 0 of BackgroundTask2 gets the array that
                // holds itself, so it can run itself again when a chip changes.
                Runnable[] refresher = new Runnable[1];
                Runnable chipRefresher = new BackgroundTask2(menu2, chips, refresher, 0);
                refresher[0] = chipRefresher;
                chipRefresher.run();
                act.menuSheet.addPanel("车速样式", "组件条那种扁格子里一律用灯条的画法。", chips);
                break;
            }
        }
    }
}
