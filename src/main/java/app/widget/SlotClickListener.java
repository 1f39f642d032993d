/*
 * Handles taps on the shortcut editor's buttons, and the action code picks what a tap does. Code 0
 * opens the app picker to add a widget to the edited bar slot, code 1 forwards to the owner's
 * moreHandler as a long click, and any other code leaves editing mode. For code 0 it reads the
 * slot's WidgetSpec from the activity's recipe and stops with a toast when the bar is full or
 * nothing more can be added. Otherwise it estimates the new cell's size and hands that, with
 * copies of the widget and weight lists, to a ShortcutCallback run by the picker.
 */
package app.widget;

import app.action.SystemInfo;
import app.desktop.WidgetSpec;
import app.launcher.HomeActions;
import app.launcher.HomeMenus;
import app.launcher.LyricCache;
import app.launcher.ShortcutCallback;
import app.ui.UiStyle;

import android.view.View;

import cn.elrerex.launcher.HomeActivity;

import java.util.ArrayList;
import java.util.Iterator;

import launcher.ui.AppPickerPanel;
import launcher.ui.WindowFrame;

public final class SlotClickListener implements View.OnClickListener {
    public final int action;
    public final ShortcutEditor owner;

    public SlotClickListener(ShortcutEditor o, int a) {
        action = a;
        owner = o;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
        case 0:
            final LyricCache w = owner.host;
            if (w == null) {
                return;
            }
            WindowFrame wf = (WindowFrame) w.state;
            final HomeActions host = wf.callbacks;
            final int slot = wf.slot;
            final HomeMenus ctl = host.activity.menus;
            final HomeActivity act = ctl.activity;
            WidgetSpec spec = act.recipeStore.getRecipe().slots[slot];
            final ArrayList<String> started = new ArrayList<>(spec.widgets);
            if (started.size() >= 4) {
                act.showToast("组件条最多放 4 个组件");
                return;
            }
            boolean canAdd = spec.isBar() && spec.widgets.size() < 4
                    && spec.resolvedNames().size() < WidgetSpec.maxFontWidgets && SystemInfo.isSystemPrivileged();
            boolean anyAddable = canAdd;
            // Adding is possible when canAdd holds or when at least one of the 12 card keys is not
            // yet on the bar.
            for (int i = 0; i < 12; i++) {
                if (!started.contains(WidgetUtils.cardKeys[i])) {
                    anyAddable = true;
                }
            }
            if (!anyAddable) {
                act.showToast("能加的组件都已经在条上了");
                return;
            }
            final ArrayList<Float> weights = new ArrayList<>(spec.weights);
            // 按现有权重估算新加一格的尺寸，沿条的长边方向
            int[] seg = ctl.getCellSize(slot);
            int[] bank;
            if (seg != null) {
                boolean h = seg[0] >= seg[1];
                float total = 0.0f;
                Iterator iterator = spec.weights.iterator();
                while (iterator.hasNext()) {
                    Float weight = (Float) iterator.next();
                    total += weight != null ? weight : 1.0f;
                }
                int size = spec.widgets.size();
                // Null weights count as 1, and when the weights sum to zero or less the widget
                // count divides instead. The +1 gives the new cell one weight unit after 10dp per
                // existing widget is taken off the long side. Example: long side 1000px, weights 1
                // and 1, 10dp = 30px gives (1000 - 60) / 3 = 313, so a horizontal bar yields {313,
                // seg[1]}.
                float divisor = total <= 0.0f ? size : total;
                int round = Math.round(((h ? seg[0] : seg[1]) - UiStyle.dpToPx(act, 10) * size) / (divisor + 1.0f));
                if (round > 0) {
                    bank = new int[2];
                    if (h) {
                        bank[0] = round;
                        bank[1] = seg[1];
                    } else {
                        bank[0] = seg[0];
                        bank[1] = round;
                    }
                } else {
                    bank = null;
                }
            } else {
                bank = null;
            }
            final int[] afterCard = bank;
            AppPickerPanel pickerPanel = act.appDrawer;
            // The callback gets the copied lists, so spec's own lists are not the ones it
            // receives. afterCard is null when no size could be estimated.
            ShortcutCallback onAdd = new ShortcutCallback(ctl, started, weights,
                    slot, spec, afterCard, canAdd);
            pickerPanel.animateNext = true;
            pickerPanel.openPage("给组件条加一个组件", onAdd, true);
            return;
        case 1:
            owner.moreHandler.onLongClick(owner);
            return;
        default:
            owner.setEditing(false);
            return;
        }
    }
}
