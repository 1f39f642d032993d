/*
 * Click listener that serves six unrelated views, with kind choosing the branch. Because of this,
 * target and extra are untyped and each branch casts them to what it needs. Kind 0 builds a
 * chooser dialog for generated pet images. Kind 1 toggles a boolean flag and restyles its tab.
 * Kind 2 opens an app picker for a dock slot. Kind 3 sets the widget bar mode and reruns a
 * refresh. Kind 4 pops up a dock folder's launchable apps. Any other kind opens a dashboard
 * destination. A mismatched cast for a kind fails with ClassCastException at click time.
 */
package app.settings;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.desktop.ItemGroup;
import app.launcher.AppUtils;
import app.launcher.DialogClickListener;
import app.launcher.HomeMenus;
import app.launcher.LyricCache;
import app.launcher.TaskRunnable;
import app.launcher.ValueConsumer;
import app.pet.PetState;
import app.widget.DestinationCard;
import app.ui.UiStyle;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import launcher.ui.DashboardView;
import launcher.ui.DockPanel;
import launcher.ui.GridLayoutConfig;

import java.util.ArrayList;

public final class MultiClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final int index;
    /**
     * Holds whatever the branch needs: a PetState, a TextView array, a label String, a Runnable
     * array, a folder key or a String array.
     */
    public final Object extra;
    /**
     * Both constructors fill the same fields; they differ only in parameter order and in the
     * declared type of extra.
     */
    public MultiClickListener(Object target, int index, Object[] extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.extra = extra;
    }
    public MultiClickListener(Object target, Object extra, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.index = index;
    }
    @Override public final void onClick(View view) {
        Object extra = this.extra;
        int index = this.index;
        Object target = this.target;
        switch (kind) {
            case 0: { // extra = PetState
                PetState st = (PetState) extra;
                // The selected index lives in a one-element array. This lets the cycle listeners,
                // the refresh task and the confirm button read and change the same value.
                int[] chosen = {index};
                PetSettingsPanel p = (PetSettingsPanel) target;
                String token = p.eventBus.readSecret("token");
                Context cx = p.activity;
                DisplayMetrics dm = cx.getResources().getDisplayMetrics();
                // The preview square is the smaller of 70% of the screen width and 60% of the
                // screen height. For example, 1920x720 gives min(1344, 432) = 432 px.
                int px = Math.round(Math.min(dm.widthPixels * 0.70f, dm.heightPixels * 0.60f));

                LinearLayout box = new LinearLayout(cx);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setGravity(Gravity.CENTER_HORIZONTAL);
                box.setPadding(UiStyle.dpToPx(cx, 16), UiStyle.dpToPx(cx, 4), UiStyle.dpToPx(cx, 16), 0);

                final ImageView shot = new ImageView(cx);
                shot.setScaleType(ImageView.ScaleType.FIT_CENTER);
                shot.setBackground(UiStyle.createRoundedDrawable(cx, UiStyle.surfaceColor, 16f));
                int pad12 = UiStyle.dpToPx(cx, 10);
                shot.setPadding(pad12, pad12, pad12, pad12);
                box.addView(shot, new LinearLayout.LayoutParams(px, px));

                LinearLayout bar = new LinearLayout(cx);
                bar.setGravity(Gravity.CENTER_VERTICAL);
                final TextView where = UiStyle.createTextView(cx, "", 14, UiStyle.disabledColor);
                where.setGravity(Gravity.CENTER);

                // The refresh task is kept in a holder array, so every CycleClickListener reaches
                // the same task by reference.
                final Runnable[] refresh = new Runnable[1];
                refresh[0] = new TaskRunnable(p, chosen, st, where, shot, token);

                // Navigation controls are added only when st.exp exceeds 1; otherwise the dialog
                // shows just the picture and the hint.
                if (st.exp > 1) {
                    bar.addView(UiStyle.createTabButton(cx, "‹ 上一张", false, new CycleClickListener(chosen, st, refresh, 0)));
                    bar.addView(where, new LinearLayout.LayoutParams(UiStyle.dpToPx(cx, 72), ViewGroup.LayoutParams.WRAP_CONTENT));
                    bar.addView(UiStyle.createTabButton(cx, "下一张 ›", false, new CycleClickListener(chosen, st, refresh, 1)));
                    // Tapping the picture uses CycleClickListener kind 2, alongside kinds 0 and 1
                    // on the two buttons.
                    shot.setOnClickListener(new CycleClickListener(chosen, st, refresh, 2));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                    lp.topMargin = UiStyle.dpToPx(cx, 10);
                    box.addView(bar, lp);
                }

                boolean car2 = "car".equals(st.petType);
                TextView hint = UiStyle.createTextView(cx, car2
                                ? "挑好了就存下这辆，接着选一位萌伴和它合体（含一次）" : "挑好了就照着它做眨眼、说话、举伞的样子，大约一分钟，不另算次数", 13, UiStyle.hintColor);
                LinearLayout.LayoutParams hl = AppUtils.gravityParams(hint, Gravity.CENTER, -2, -2);
                hl.topMargin = UiStyle.dpToPx(cx, 8);
                box.addView(hint, hl);

                // The first run fills the image and the position label before the dialog is shown.
                refresh[0].run();

                p.viewBuilder.createDialog().setTitle(car2 ? "挑一辆最像的" : "挑一张最像的").setView(box)
                        .setPositiveButton(car2 ? "就要这一辆" : "就要这一张",
                                new DialogClickListener(p, st, chosen, 6))
                        .setNegativeButton("再看看", null).show();
                break;
            }
            case 1: {
                boolean[] chosen = (boolean[]) target;
                // XOR with true flips the flag in place and keeps the new value: false becomes
                // true, and styleTabText then receives true.
                boolean on = chosen[index] ^= true;
                UiStyle.styleTabText(((TextView[]) extra)[0], on);
                break;
            }
            // The picker title joins the label in extra with a fixed suffix; the choice comes back
            // through ValueConsumer kind 4 together with the slot index.
            case 2: ImagePicker.loadItems((DockSettingsPage) target, AppUtils.concat(new StringBuilder(), (String) extra, "开机打开"), new ValueConsumer((DockSettingsPage) target, index, 4));
                break;
            case 3: {
                ((GridLayoutConfig) target).widgetBarMode = index;
                ((Runnable[]) extra)[0].run();
                break;
            }
            case 4: {
                HomeMenus menus = ((DockPanel) target).callbacks.activity.menus;
                HomeActivity home = menus.activity;
                ItemGroup folder = home.recipeStore.getRecipe().findFolder((String) extra);
                ArrayList<String> apps = new ArrayList<>();
                if (folder != null) {
                    // Only packages that the app list reports as launchable are offered, so a
                    // folder whose apps are all gone counts as empty.
                    for (String pkg : (ArrayList<String>) folder.items) {
                        if (home.apps.isLaunchable(pkg)) {
                            apps.add(pkg);
                        }
                    }
                }
                if (apps.isEmpty()) {
                    home.showToast("这个文件夹里没有应用了");
                } else {
                    DockPanel dock = home.dock;
                    View cell = null;
                    // A negative or out-of-range index leaves cell null, and the popup is then
                    // shown without an anchor rectangle.
                    if (index >= 0) {
                        ViewGroup items = dock.itemContainer;
                        if (index < items.getChildCount()) {
                            cell = items.getChildAt(index);
                        }
                    }
                    // 弹出位置取该格子相对根视图的区域
                    Rect anchor = null;
                    // Both positions are in window coordinates and are subtracted from each other.
                    // For example, a cell at (300, 620) with the root at (0, 60) gives left 300
                    // and top 560.
                    if (cell != null && cell.isShown()) {
                        int[] cellPos = new int[2];
                        int[] rootPos = new int[2];
                        cell.getLocationInWindow(cellPos);
                        home.rootLayout.getLocationInWindow(rootPos);
                        int left = cellPos[0] - rootPos[0];
                        int top = cellPos[1] - rootPos[1];
                        anchor = new Rect(left, top, cell.getWidth() + left, cell.getHeight() + top);
                    }
                    home.folderPopup.show(folder.title, apps, anchor, null, null, new LyricCache(menus));
                }
                break;
            }
            default:
                // The index and the string array in extra pick the destination; the rule engine
                // comes from the application instance.
                DestinationCard.openDestination(((DashboardView) target).getContext(), YecaiApp.instance.ruleEngine, index, (String[]) extra);
                break;
        }
    }
}
