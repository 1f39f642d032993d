package app.launcher;

import android.widget.ImageView;
import android.widget.LinearLayout;

import app.desktop.DesktopLayouts;
import app.desktop.LayoutConfig;
import app.desktop.WidgetSpec;
import app.ui.FlowLayout;
import app.ui.UiStyle;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.qcom.R;
import app.widget.WidgetUtils;
import launcher.ui.ActionItem;
import launcher.ui.WindowFrame;

import java.util.ArrayList;
import java.util.HashMap;

/** The home screen's menus and pickers; the item actions are the runnables beside it. */
public final class HomeMenus {
    public final HomeActivity activity;
    /** Image views waiting for their picture, by image key. */
    public final HashMap<String, ImageView> imageViews = new HashMap<>();

    public HomeMenus(HomeActivity activity) {
        this.activity = activity;
    }

    /** Width and height in px of the window in this slot, or null while it has no size. */
    public int[] getCellSize(int slot) {
        WindowFrame frame = slot >= 0 && slot < activity.windowFrames.length ? activity.windowFrames[slot] : null;
        if (frame == null || frame.getWidth() <= 0 || frame.getHeight() <= 0) return null;
        return new int[]{frame.getWidth(), frame.getHeight()};
    }

    /** Full-width rows with a gap above, for the rows of a sheet. */
    public LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = UiStyle.dpToPx(activity, 10.0f);
        return params;
    }

    /** Where the app opens by default: full screen, any free window, or its own window. */
    public String describeDefaultSlot(LayoutConfig config, String pkg) {
        int slot = config.homeSlotOf(pkg);
        if (slot == -2) return "全屏";
        if (slot < 0) return "自动";
        return activity.sidebar.describeSlot(slot);
    }

    /** The long-press menu of an app; slot is the cell it was pressed in, or -1. */
    public void showAppMenu(String pkg, int slot) {
        LayoutConfig config = activity.recipeStore.getRecipe();
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(R.drawable.ic_home_open, new LauncherTask(this, pkg, 0), "打开", false));
        // The default-slot choice needs windows: an active engine and a trim level above zero.
        if (activity.engine.factory.activeCount() > 0 && activity.engine.trimLevel > 0) {
            items.add(new ActionItem(R.drawable.ic_lock, new LauncherTask(this, pkg, 2),
                    "默认开在哪…（现在是" + describeDefaultSlot(config, pkg) + "）", false));
            items.add(new ActionItem(R.drawable.ic_tune, new LauncherTask(this, pkg, 13), "显示大小（DPI）", false));
        }
        if (config.visibleDockApps().contains(pkg)) {
            items.add(new ActionItem(R.drawable.ic_minus, new LauncherTask(this, pkg, 6), "从快捷栏拿掉", false));
        } else {
            items.add(new ActionItem(R.drawable.ic_apps, new LauncherTask(this, pkg, 5), "放到快捷栏", false));
        }
        items.add(new ActionItem(R.drawable.ic_info, new LauncherTask(this, pkg, 3), "应用信息", false));
        items.add(ActionItem.of(R.drawable.ic_trash, "卸载", new LauncherTask(this, pkg, 4)));
        activity.menuSheet.show(activity.apps.labelOf(pkg).toString(), slot >= 0 ? "第 " + (slot + 1) + " 格" : null, items);
    }

    /** Lets the user pick where the app opens: automatically, full screen, or one window. */
    public void showDefaultOpenMenu(String pkg) {
        LayoutConfig config = activity.recipeStore.getRecipe();
        int current = config.homeSlotOf(pkg);
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(R.drawable.ic_apps, new ActionRunnable(this, pkg, -1, 2), mark("自动（找空的窗口）", current == -1), false));
        items.add(new ActionItem(R.drawable.ic_home_open, new LauncherTask(this, pkg, 10), mark("全屏", current == -2), false));
        for (int slot : config.currentTree(activity.portrait).slotList()) {
            items.add(new ActionItem(R.drawable.ic_lock, new ActionRunnable(this, pkg, slot, 2),
                    mark(activity.sidebar.describeSlot(slot), current == slot), false));
        }
        activity.menuSheet.show("默认开在哪", activity.apps.labelOf(pkg).toString(), items);
    }

    /**
     * Fills the container with the choices for the destination card: how many to show, whether
     * they fill the row, and whether they are centred. A choice rebuilds the rows.
     */
    public void showSizeOptions(LinearLayout container) {
        container.removeAllViews();
        LayoutConfig config = activity.recipeStore.getRecipe();
        // destShow is the count itself; 0 shows them all.
        addOptionRow(container, "显示几个", new String[]{"全部", "1 个", "2 个", "3 个", "4 个", "5 个", "6 个"},
                Math.max(0, Math.min(6, config.destShow)), 0);
        addOptionRow(container, "宽度", new String[]{"按文字长短", "铺满一行"}, config.destFill ? 1 : 0, 1);
        addOptionRow(container, "对齐", new String[]{"靠左", "居中"}, config.destCenter ? 1 : 0, 2);
    }

    void addOptionRow(LinearLayout container, String title, String[] labels, int selected, int mode) {
        container.addView(UiStyle.createTextView(activity, title, 13.0f, UiStyle.hintColor), rowParams());
        int gap = UiStyle.dpToPx(activity, 8.0f);
        FlowLayout row = new FlowLayout(activity, gap, gap);
        SettingConsumer consumer = new SettingConsumer(this, mode);
        for (int i = 0; i < labels.length; i++) {
            row.addView(UiStyle.createTabButton(activity, labels[i], i == selected,
                    new OptionClickListener(this, i, selected, consumer, container)));
        }
        container.addView(row, rowParams());
    }

    /** Text size of the widget in this slot; a widget strip gets one row per member. */
    public void showFontMenu(int slot) {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        refreshLayout(container, slot);
        activity.dialogs.showViewDialog("字号", "跟随就是用全局的字号。", container);
    }

    /** Rebuilds the text-size rows of the slot; a choice goes through IndexListener. */
    public void refreshLayout(LinearLayout container, int slot) {
        container.removeAllViews();
        WidgetSpec spec = activity.recipeStore.getRecipe().slots[slot];
        if (spec.isBar()) {
            for (String key : spec.widgets) {
                Integer size = spec.fonts.get(key);
                addFontRow(container, slot, key, WidgetUtils.titleFor(key), size == null ? 0 : size);
            }
        } else if (spec.isWidget()) {
            addFontRow(container, slot, null, WidgetUtils.titleFor(spec.widget), spec.fontSize);
        }
    }

    void addFontRow(LinearLayout container, int slot, String key, String title, int current) {
        container.addView(UiStyle.createTextView(activity, title, 13.0f, UiStyle.hintColor), rowParams());
        int gap = UiStyle.dpToPx(activity, 8.0f);
        FlowLayout row = new FlowLayout(activity, gap, gap);
        IndexListener listener = new IndexListener(this, slot, key, container);
        // 0 follows the global size; the others are percents.
        for (int pct : new int[]{0, 70, 85, 100, 115, 130, 150}) {
            row.addView(UiStyle.createTabButton(activity, DesktopLayouts.percentLabel(pct), pct == current,
                    v -> listener.accept(pct)));
        }
        container.addView(row, rowParams());
    }

    static String mark(String label, boolean current) {
        return current ? label + "（现在）" : label;
    }
}
