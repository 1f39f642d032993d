/*
 * Runs one per-app menu entry: the action code decides what to do with the package name in arg,
 * usually through the owner's HomeActivity. Several codes share a behaviour. Codes 0, 7, 9, 15 and
 * 17 launch the app, 2 and 8 show the default-open menu, and 3, 16 and any unlisted code open app
 * details. Recipe changes follow one pattern: change store.getRecipe() and then commit with
 * AppUtils.applyState. Code 13 builds the per-app DPI panel, which shares one preview consumer and
 * one runnable slot among its controls.
 */
package app.launcher;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.action.MapLaunchHelper;
import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import app.engine.Card;
import app.engine.CardEngine;
import app.ui.UiStyle;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.qcom.R;

import java.util.LinkedHashMap;

public final class LauncherTask implements Runnable {
    /**
     * Codes without their own case fall to the default branch, which opens the app's details.
     */
    public final int action;
    public final HomeMenus owner;
    public final String arg;

    public LauncherTask(HomeMenus owner, String arg, int action) {
        this.action = action;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        final String pkg = this.arg;
        final HomeMenus owner = this.owner;
        switch (this.action) {
            case 0 -> owner.activity.launchApp(pkg);
            case 1 -> {
                final HomeActivity activity = owner.activity;
                final int at = activity.findSlotOf(pkg);
                // The slot's spec is reset to a fresh WidgetSpec only when the app is found in a
                // slot and the factory has at least one entry. The app is bound in either case.
                if (at >= 0 && activity.cardEngine.factory.count() > 0) {
                    activity.applyWidgetSpec(at, new WidgetSpec());
                }
                activity.cardEngine.bindApp(pkg);
            }
            case 2 -> owner.showDefaultOpenMenu(pkg);
            case 3 -> MapLaunchHelper.openAppDetails(owner.activity, pkg);
            case 4 -> {
                final HomeActivity activity = owner.activity;
                // When the uninstall screen cannot be requested, the user gets a toast instead.
                if (!MapLaunchHelper.requestUninstall(activity, pkg)) {
                    activity.showToast("\u6253\u4e0d\u5f00\u7cfb\u7edf\u7684\u5378\u8f7d\u754c\u9762");
                }
            }
            case 6 -> {
                final RecipeStore store = owner.activity.recipeStore;
                store.getRecipe().clearTaskApp(pkg);
                AppUtils.applyState(store, store.recipe);
            }
            case 7 -> owner.activity.launchApp(pkg);
            case 8 -> owner.showDefaultOpenMenu(pkg);
            case 9 -> owner.activity.launchApp(pkg);
            case 10 -> {
                final RecipeStore store = owner.activity.recipeStore;
                store.getRecipe().setHomeSlot(pkg, -2);
                AppUtils.applyState(store, store.recipe);
            }
            case 11 -> {
                final Card card = owner.activity.cardEngine.getCard(pkg);
                if (card != null) {
                    card.expand();
                }
            }
            case 12 -> {
                final Card card = owner.activity.cardEngine.getCard(pkg);
                if (card != null) {
                    card.collapse();
                }
            }
            case 13 -> {
                final HomeMenus m = this.owner;
                final HomeActivity activity = m.activity;
                final int scaled = CardEngine.scaledDensityDpi(activity.cardEngine.appContext);
                final int windowDpi = activity.recipeStore.getRecipe().windowDpi;
                // A positive windowDpi in the recipe wins; otherwise the scaled density is used.
                // For example, windowDpi 0 and scaled 320 give 320.
                final int defaultDpi = (windowDpi > 0) ? windowDpi : scaled;
                final LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                final TextView current = UiStyle.createBoldTextView(activity, "", 20.0F, UiStyle.inactiveTextColor);
                layout.addView(current, AppUtils.gravityParams(current, Gravity.CENTER, -1, -2));
                final TextView hint = UiStyle.createTextView(activity, "", 13.0F, UiStyle.hintColor);
                hint.setGravity(Gravity.CENTER);
                hint.setLineSpacing(0.0F, 1.35F);
                final LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
                hp.topMargin = UiStyle.dpToPx(activity, 4.0F);
                layout.addView(hint, hp);
                final SeekBar bar = new SeekBar(activity);
                // Progress p stands for DPI p + 100.
                bar.setMax(400);
                final LinkedHashMap<String, Integer> overrides = activity.recipeStore.getRecipe().appDpi;
                final Integer saved = overrides.get(pkg);
                // A saved per-app override takes priority over the default. Start 240 gives
                // progress 140; 80 is clamped to 0 and 600 to 400.
                final int start = saved != null ? saved : defaultDpi;
                // the bar covers DPI 100..500
                bar.setProgress(Math.max(0, Math.min(400, start - 100)));
                UiStyle.styleSeekBar(bar);
                final DpiPreviewConsumer consumer = new DpiPreviewConsumer(m, pkg, current, scaled, hint);
                final LinearLayout tuner = new LinearLayout(activity);
                tuner.setOrientation(LinearLayout.HORIZONTAL);
                tuner.setGravity(Gravity.CENTER_VERTICAL);
                int iconBtnSize = UiStyle.dpToPx(activity, 56.0F);
                // A one-element array is handed to both step buttons and the seek bar listener, so
                // all three share the same UiTask slot.
                final Runnable[] runnables = {new UiTask(1, m, bar, consumer, pkg)};

                View dpiMinusBtn = UiStyle.createIconButton(m.activity, R.drawable.ic_minus, UiStyle.inactiveTextColor, 56, 26, new SeekBarStepListener(bar, runnables, 0));
                dpiMinusBtn.setBackground(UiStyle.createRippleBackground(activity, UiStyle.accentColor, 28.0F));

                View dpiPlusBtn = UiStyle.createIconButton(m.activity, R.drawable.ic_plus, UiStyle.inactiveTextColor, 56, 26, new SeekBarStepListener(bar, runnables, 1));
                dpiPlusBtn.setBackground(UiStyle.createRippleBackground(activity, UiStyle.accentColor, 28.0F));

                tuner.addView(dpiMinusBtn, new LinearLayout.LayoutParams(iconBtnSize, iconBtnSize));
                tuner.addView(bar, new LinearLayout.LayoutParams(0, UiStyle.dpToPx(activity, 48.0F), 1.0F));
                tuner.addView(dpiPlusBtn, new LinearLayout.LayoutParams(iconBtnSize, iconBtnSize));

                final LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
                tp.topMargin = UiStyle.dpToPx(activity, 10.0F);
                layout.addView(tuner, tp);
                bar.setOnSeekBarChangeListener(new SeekBarListener(2, consumer, runnables));
                String resetLabel = "恢复默认";
                // The reset listener gets defaultDpi, the same fallback used to seed the bar.
                final View resetButton = UiStyle.createButton(activity, resetLabel, false, new DpiResetClickListener(m, pkg, bar, defaultDpi, consumer, 0));
                final LinearLayout.LayoutParams rldp = new LinearLayout.LayoutParams(-2, -2);
                rldp.topMargin = UiStyle.dpToPx(activity, 14.0F);
                rldp.gravity = Gravity.CENTER_HORIZONTAL;
                layout.addView(resetButton, rldp);
                // Fills the labels once before the panel is shown, using the unclamped start
                // value.
                consumer.accept(saved != null ? saved : defaultDpi);
                String dialogTitle = "显示大小（DPI） · " + activity.apps.labelOf(pkg);
                String dialogHint = "只影响这个应用的窗口。数字越小，画面里的内容越小、显示得越多。部分应用改动后会重新加载当前页面。";
                // The panel title includes the app's label from activity.apps.
                activity.menuSheet.addPanel(dialogTitle, dialogHint, layout);
            }
            case 14 -> {
                final Card card = owner.activity.cardEngine.getCard(pkg);
                if (card != null) {
                    card.collapse();
                }
            }
            case 15 -> owner.activity.launchApp(pkg);
            case 5 -> {
                final RecipeStore store = owner.activity.recipeStore;
                store.getRecipe().addToFirstEmpty(pkg);
                AppUtils.applyState(store, store.recipe);
            }
            case 16 -> MapLaunchHelper.openAppDetails(owner.activity, pkg);
            case 17 -> owner.activity.launchApp(pkg);
            default -> MapLaunchHelper.openAppDetails(owner.activity, pkg);
        }
    }
}
