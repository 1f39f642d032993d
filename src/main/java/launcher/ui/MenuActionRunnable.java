/*
 * Carries deferred actions for the box-editing panel, with mode choosing the action. Mode 2 does
 * the most work: it confirms a pending long press, focuses the pressed slot and builds that slot's
 * menu. Each menu entry holds a BoardActionRunnable or a SwapRunnable bound to the same host and
 * slot.
 */
package launcher.ui;

import android.view.HapticFeedbackConstants;
import android.view.View;

import app.desktop.WidgetSpec;
import app.launcher.AppUtils;
import app.sysinfo.SystemReport;
import cn.elrerex.launcher.qcom.R;
import layout.Box;
import layout.CanvasLayout;

import java.util.ArrayList;
import java.util.List;

/** 框编辑面板的延迟动作：0 关菜单，1 按朝向重置画布，2 长按后弹出这个框的操作菜单，其余收起遮罩。 */
public final class MenuActionRunnable implements Runnable {
    public final GridLayoutConfig host;
    public final int mode;

    public MenuActionRunnable(GridLayoutConfig host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: host.closeMenu(); break;
            // reset runs before the canvas is swapped, as in the other edits. The specs are
            // cleared because they are keyed by slots of the old canvas.
            case 1: host.reset(); host.canvas = CanvasLayout.forOrientation(host.portrait);
                     host.widgetSpecs.clear(); host.focusIndex = -1; host.dirty = true; host.refresh(); break;
            case 2:
                // 仍处于长按状态且未锁定时，落定这一格并弹出菜单
                if (host.touchState != 1 || host.locked) break;
                // Setting touchState to 0 consumes the long press, so a second run of this action
                // stops at the check above.
                host.touchState = 0;
                host.focusIndex = host.pressedIndex;
                host.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                host.refresh();
                int s0 = host.pressedIndex;
                List<ActionItem> items = new ArrayList<>();
                Box b0 = host.canvas.findBySlot(s0);
                // With no box for the slot, no menu appears, although the focus, haptic feedback
                // and refresh have already happened.
                if (b0 == null) break;

                // 放/换内容 / 放组件条 / 设为主窗 / 和邻格合并 / 删除
                WidgetSpec sp = host.specAt(s0);
                String contentTitle = sp.isEmptySpec()
                        ? "\u653e\u5185\u5bb9" : "\u6362\u5185\u5bb9"; // 放内容 / 换内容
                items.add(new ActionItem(R.drawable.ic_apps, new BoardActionRunnable(host, s0, 0), contentTitle, false));
                // The bar entry is offered only when the slot does not already hold a bar.
                if (!sp.isBar()) {
                    items.add(new ActionItem(R.drawable.ic_layout, new SwapRunnable(host, b0, s0),
                            "\u653e\u7ec4\u4ef6\u6761\uff08\u5929\u6c14\u3001\u5a92\u4f53\u3001\u65f6\u949f\u6392\u6210\u4e00\u6392\uff09", false)); // 放组件条（天气、媒体、时钟排成一排）
                }
                // Set-as-main is offered only when the slot's size key is app and the slot is not
                // already mainSlot.
                if ("app".equals(SystemReport.getSizeKey(host.specAt(s0))) && host.canvas.mainSlot != s0) {
                    items.add(new ActionItem(R.drawable.ic_window, new BoardActionRunnable(host, s0, 1),
                            "\u8bbe\u4e3a\u4e3b\u7a97\uff08Dock \u4e0a\u70b9\u5e94\u7528\u9ed8\u8ba4\u5f00\u5728\u8fd9\uff09", false)); // 设为主窗（Dock 上点应用默认开在这）
                }

                // One merge entry is added per neighbouring box, named by the neighbour's label or
                // by a fixed text when it is empty.
                for (Box nb : host.canvas.boxes) {
                    if (nb.id == s0 || !host.canvas.areNeighbors(s0, nb.id)) continue;
                    WidgetSpec nbSpec = host.specAt(nb.id);
                    String nbName = nbSpec.isEmptySpec() ? "\u7a7a\u6846" :
                            String.valueOf(host.actions.labelFor(nbSpec)); // 空框
                    String mergeLabel = AppUtils.concat("\u548c\u65c1\u8fb9\u7684\u300c", nbName,
                            "\u300d\u5408\u5e76\u6210\u4e00\u4e2a");
                    items.add(new ActionItem(R.drawable.ic_swap, new SwapRunnable(host, s0, nb), mergeLabel, false)); // 和旁边的「」合并成一个
                }

                items.add(ActionItem.of(R.drawable.ic_trash, "\u5220\u9664\u8fd9\u4e2a\u6846", new BoardActionRunnable(host, s0, 2))); // 删除这个框

                String title = sp.isEmptySpec() ? "\u7a7a\u6846" : String.valueOf(host.actions.labelFor(sp)); // 空框
                // The subtitle is built as width, a separator, height and then a unit suffix; a
                // box 2 wide and 3 high gives 2, then 3.
                StringBuilder sizeText = new StringBuilder().append(b0.width).append(" \u00d7 ");
                host.actions.activity.menuSheet.addActions(title, AppUtils.appendIntAndText(
                        b0.height, " \u683c", sizeText), items);
                break;
            // Any mode other than 0, 1 or 2 hides the overlay.
            default: host.overlay.setVisibility(View.GONE);
        }
    }
}
