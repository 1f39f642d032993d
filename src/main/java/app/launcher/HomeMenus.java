package app.launcher;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.desktop.DesktopLayouts;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import app.net.AccountStore;
import app.net.ApiClient;
import app.net.AppExecutors;
import app.pet.PetProfile;
import app.pet.PetRegistry;
import app.settings.PetSettingsPanel;
import app.settings.ShareDialogClick;
import app.ui.FlowLayout;
import app.ui.UiStyle;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;
import app.widget.WidgetUtils;
import launcher.ui.ActionItem;
import launcher.ui.PanelListener;
import launcher.ui.WindowFrame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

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
        // An out-of-range slot, a missing frame and a frame not yet laid out all give null.
        WindowFrame frame = slot >= 0 && slot < activity.windowFrames.length ? activity.windowFrames[slot] : null;
        if (frame == null || frame.getWidth() <= 0 || frame.getHeight() <= 0) return null;
        return new int[]{frame.getWidth(), frame.getHeight()};
    }

    /** Full-width rows with a gap above, for the rows of a sheet. */
    public LinearLayout.LayoutParams rowParams() {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = UiStyle.dpToPx(activity, 10.0f);
        return params;
    }

    /** Where the app opens by default: full screen, any free window, or its own window. */
    public String describeDefaultSlot(LayoutConfig config, String pkg) {
        // homeSlotOf gives -2 for full screen, any other negative value for automatic, and a slot
        // index otherwise.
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
        if (activity.cardEngine.factory.activeCount() > 0 && activity.cardEngine.trimLevel > 0) {
            items.add(new ActionItem(R.drawable.ic_lock, new LauncherTask(this, pkg, 2),
                    "默认开在哪…（现在是" + describeDefaultSlot(config, pkg) + "）", false));
            items.add(new ActionItem(R.drawable.ic_tune, new LauncherTask(this, pkg, 13), "显示大小（DPI）", false));
        }
        if (config.visibleDockApps().contains(pkg)) {
            items.add(new ActionItem(R.drawable.ic_minus, new LauncherTask(this, pkg, 6), "从快捷栏拿掉", false));
        } else {
            items.add(new ActionItem(R.drawable.ic_apps, new BackgroundTask2(this, config, pkg, 1), "放到快捷栏", false));
        }
        items.add(new ActionItem(R.drawable.ic_info, new LauncherTask(this, pkg, 3), "应用信息", false));
        items.add(ActionItem.of(R.drawable.ic_trash, "卸载", new LauncherTask(this, pkg, 4)));
        // The subtitle counts slots from 1, so slot 0 shows as 第 1 格; a slot of -1 gives no
        // subtitle.
        activity.menuSheet.addActions(activity.apps.labelOf(pkg), slot >= 0 ? "第 " + (slot + 1) + " 格" : null, items);
    }

    /** Lets the user pick where the app opens: automatically, full screen, or one window. */
    public void showDefaultOpenMenu(String pkg) {
        LayoutConfig config = activity.recipeStore.getRecipe();
        int current = config.homeSlotOf(pkg);
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(R.drawable.ic_apps, new ActionRunnable(this, pkg, -1, 2), mark("自动（找空的窗口）", current == -1), false));
        items.add(new ActionItem(R.drawable.ic_home_open, new LauncherTask(this, pkg, 10), mark("全屏", current == -2), false));
        // Only the slots of the tree for the current orientation are offered.
        for (int slot : config.currentTree(activity.portrait).slotList()) {
            items.add(new ActionItem(R.drawable.ic_lock, new ActionRunnable(this, pkg, slot, 2),
                    mark(activity.sidebar.describeSlot(slot), current == slot), false));
        }
        activity.menuSheet.addActions("默认开在哪", activity.apps.labelOf(pkg), items);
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
        // The button index doubles as the value: 0 for false, 1 for true.
        addOptionRow(container, "宽度", new String[]{"按文字长短", "铺满一行"}, config.destFill ? 1 : 0, 1);
        addOptionRow(container, "对齐", new String[]{"靠左", "居中"}, config.destCenter ? 1 : 0, 2);
    }

    void addOptionRow(LinearLayout container, String title, String[] labels, int selected, int mode) {
        container.addView(UiStyle.createTextView(activity, title, 13.0f, UiStyle.hintColor), rowParams());
        int gap = UiStyle.dpToPx(activity, 8.0f);
        FlowLayout row = new FlowLayout(activity, gap, gap);
        // One consumer per row; its mode is the one showSizeOptions passes (0 count, 1 width, 2
        // alignment), and each button carries its own index and the selected one.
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
        activity.menuSheet.addPanel("字号", "跟随就是用全局的字号。", container);
    }

    /** Rebuilds the text-size rows of the slot; a choice goes through IndexListener. */
    public void refreshLayout(LinearLayout container, int slot) {
        container.removeAllViews();
        // slots[slot] is used without a null check, so the slot must hold a spec; only a strip or
        // a single widget adds rows.
        WidgetSpec spec = activity.recipeStore.getRecipe().slots[slot];
        if (spec.isBar()) {
            for (String key : spec.widgets) {
                Integer size = spec.fonts.get(key);
                // A strip member with no size of its own shows as 0, the follow-global choice.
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

    /** A pick from a picker as a slot's content: a widget key stays a widget, anything else is an app. */
    public static WidgetSpec specFor(String pick) {
        return WidgetUtils.isKnownKey(pick) ? WidgetSpec.ofWidget(pick) : WidgetSpec.forPackage(pick);
    }

    /** Hands a pick on to whatever asked for it; an app that can't be launched is refused. */
    public void handlePick(String pick, Consumer sink) {
        // Widget keys and launcher actions pass without a launch check; only a plain package must
        // be launchable.
        if (!WidgetUtils.isKnownKey(pick) && !LayoutConfig.isAction(pick) && !activity.apps.isLaunchable(pick)) {
            activity.showToast("打不开「" + activity.apps.labelOf(pick) + "」");
            return;
        }
        // For a pet widget the character is asked for first, and the sink gets the pet key built
        // from the chosen id, not the bare pick.
        if (WidgetUtils.isPet(pick)) showCharacterPicker(pick, id -> sink.accept(WidgetUtils.toPetKey((String) id)));
        else sink.accept(pick);
    }

    /** Puts an app into a home slot, or empties the slot when pkg is null. */
    public void chooseAppForSlot(String pkg, int slot) {
        if (pkg == null) activity.applyWidgetSpec(slot, new WidgetSpec());
        else activity.openInSlot(pkg, slot);
    }

    /**
     * Opens the app picker for a home slot. A widget slot (widgetSlot) offers the default strip as
     * its default; an app slot opens the chosen app in its window.
     */
    public void placeItem(int slot, boolean widgetSlot) {
        PanelListener listener = widgetSlot ? new LauncherCallback(this, slot) : new IndexedCallback(this, slot);
        activity.appDrawer.openPage(activity.sidebar.describeSlot(slot) + "放什么", listener, true);
    }

    /** The widgets that can go into a slot; the one there now is marked. */
    public void showAddWidget(int slot) {
        WidgetSpec current = activity.recipeStore.getRecipe().slots[slot];
        ArrayList<ActionItem> items = new ArrayList<>();
        for (String key : WidgetUtils.cardKeys) {
            // current is null for an empty slot; then nothing is marked.
            boolean now = current != null && current.isWidget() && key.equals(current.widget);
            items.add(new ActionItem(WidgetUtils.cardIconRes(key),
                    () -> handlePick(key, pick -> activity.applyWidgetSpec(slot, specFor((String) pick))),
                    mark(WidgetUtils.titleFor(key), now), false));
        }
        activity.menuSheet.addActions("放一个组件", activity.sidebar.describeSlot(slot), items);
    }

    /** The long-press menu of a slot that holds no app: an empty slot, a widget or a widget strip. */
    public void showWidgetMenu(int slot) {
        WidgetSpec spec = activity.recipeStore.getRecipe().slots[slot];
        ArrayList<ActionItem> items = new ArrayList<>();
        String title;
        // A null spec falls through to the empty-slot branch.
        if (spec != null && spec.isBar()) {
            title = "组件条";
            items.add(new ActionItem(R.drawable.ic_widget, new ActionRunnable2(this, slot, 27), "编辑组件条", false));
            items.add(new ActionItem(R.drawable.ic_apps, new ActionRunnable2(this, slot, 22), "换成应用", false));
            items.add(new ActionItem(R.drawable.ic_widget, new ActionRunnable2(this, slot, 21), "换成别的组件…", false));
            items.add(new ActionItem(R.drawable.ic_tune, new ActionRunnable2(this, slot, 28), "字号", false));
            items.add(ActionItem.of(R.drawable.ic_minus, "清空这一格", new ActionRunnable2(this, slot, 20)));
        } else if (spec != null && spec.isWidget()) {
            title = WidgetUtils.titleFor(spec.widget);
            items.add(new ActionItem(R.drawable.ic_apps, new ActionRunnable2(this, slot, 19), "换成应用", false));
            items.add(new ActionItem(R.drawable.ic_widget, new ActionRunnable2(this, slot, 18), "换成别的组件…", false));
            if (WidgetUtils.isQuick(spec.widget)) {
                items.add(new ActionItem(R.drawable.ic_tune, new ActionRunnable2(this, slot, 16), "选开关", false));
            } else if (WidgetUtils.isPet(spec.widget)) {
                items.add(new ActionItem(R.drawable.ic_pet, new ActionRunnable(this, spec.widget, slot, 0), "换一位", false));
            }
            items.add(new ActionItem(R.drawable.ic_tune, new ActionRunnable2(this, slot, 17), "字号", false));
            items.add(ActionItem.of(R.drawable.ic_minus, "清空这一格", new ActionRunnable2(this, slot, 15)));
        } else {
            title = "空格";
            items.add(new ActionItem(R.drawable.ic_apps, new ActionRunnable2(this, slot, 24), "放一个应用", false));
            items.add(new ActionItem(R.drawable.ic_widget, new ActionRunnable2(this, slot, 25), "放一个组件", false));
        }
        activity.menuSheet.addActions(title, activity.sidebar.describeSlot(slot), items);
    }

    /** Chooses the switches of the quick-toggle widget in this slot; each change is saved at once. */
    public void showQuickToggles(int slot) {
        // slots[slot] must hold a spec; showWidgetMenu offers this only for a quick-toggle widget.
        String key = activity.recipeStore.getRecipe().slots[slot].widget;
        showQuickSwitches(key, new ActivityState(this, slot, key, 0));
    }

    /** The switch grid for a quick-toggle key; onChanged gets the list after every change. */
    public void showQuickSwitches(String key, Consumer onChanged) {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        // A copy, so the taps edit this list and not the one parseItems returned.
        buildQuickToggleGrid(container, new ArrayList<>(WidgetUtils.parseItems(key)), onChanged);
        activity.menuSheet.addPanel("快捷开关", "最多 4 格，音量和亮度各占 2 格", container);
    }

    /**
     * The characters to choose from (made ones first, then the presets); the current one, given as
     * a pet widget key or an id, is marked.
     */
    public void showCharacterPicker(String key, Consumer onPick) {
        // Both forms reduce to an id, so a pet key and a bare id mark the same entry.
        String current = WidgetUtils.isPet(key) ? WidgetUtils.petIdOf(key) : key;
        ArrayList<ActionItem> items = new ArrayList<>();
        // false comes first, so the non-anime characters come before the anime ones.
        for (boolean anime : new boolean[]{false, true}) {
            ArrayList<PetProfile> pets = PetRegistry.listPets(activity, anime);
            // Presets are appended to the made ones, so within each group the made characters come
            // first.
            pets.addAll(PetRegistry.listPresets(anime));
            for (PetProfile pet : pets) {
                // Hidden characters are never offered.
                if (pet.hidden) continue;
                items.add(new ActionItem(R.drawable.ic_pet, () -> onPick.accept(pet.id), mark(pet.name, pet.id.equals(current)), false));
            }
        }
        activity.menuSheet.addActions("换一位", null, items);
    }

    /** Shows the icon of the app that key names. */
    public void bindImage(ImageView view, String key) {
        view.setImageDrawable(activity.apps.getIcon(key));
    }

    /**
     * Makes the character the one of every pet widget on the desktop, or of the floating pet when
     * there is none; then onSuccess runs.
     */
    public void bindCharacter(String petId, Runnable onSuccess) {
        RecipeStore store = activity.recipeStore;
        LayoutConfig config = store.getRecipe();
        // With no pet widget in the layout, the choice goes to the floating pet instead.
        if (PetSettingsPanel.collectPetIds(config).isEmpty()) config.floatId = petId;
        else PetSettingsPanel.replaceComponent(config, petId);
        // Applied before onSuccess runs, so the callback sees the new character in place.
        AppUtils.applyState(store, store.recipe);
        if (onSuccess != null) onSuccess.run();
    }

    /** Rebuilds the switch buttons; a tap adds or removes one and hands the list to onChanged (ShortcutToggleListener). */
    public void buildQuickToggleGrid(LinearLayout container, ArrayList selected, Consumer onChanged) {
        container.removeAllViews();
        int gap = UiStyle.dpToPx(activity, 8.0f);
        FlowLayout row = new FlowLayout(activity, gap, gap);
        for (String key : WidgetUtils.toggleKeys) {
            row.addView(UiStyle.createTabButton(activity, WidgetUtils.labelFor(key), selected.contains(key),
                    new ShortcutToggleListener(this, selected.indexOf(key), selected, key, container, onChanged)));
        }
        container.addView(row, rowParams());
    }

    static final String[] DOCK_ACTIONS = {"@settings", "@apps", "@swap", "@single", "@syshome", "@recipes", "@voice"};
    static final int[] DOCK_ACTION_ICONS = {R.drawable.ic_tune, R.drawable.ic_apps, R.drawable.ic_swap,
            R.drawable.ic_single, R.drawable.ic_fn_syshome, R.drawable.ic_fn_layouts, R.drawable.ic_fn_voice};

    /** The launcher functions that dock slot i can hold (ActionRunnable2 kinds 7 to 13), or nothing. */
    public void showDockSlotMenu(int i) {
        ArrayList<String> dock = activity.recipeStore.getRecipe().dockApps;
        // A slot past the end of the dock list counts as empty, so no function is marked.
        String current = i < dock.size() ? dock.get(i) : "";
        ArrayList<ActionItem> items = new ArrayList<>();
        for (int k = 0; k < DOCK_ACTIONS.length; k++) {
            items.add(new ActionItem(DOCK_ACTION_ICONS[k], new ActionRunnable2(this, i, 7 + k),
                    mark(LayoutConfig.actionLabel(DOCK_ACTIONS[k]), DOCK_ACTIONS[k].equals(current)), false));
        }
        items.add(ActionItem.of(R.drawable.ic_minus, "空着", new ActionRunnable2(this, i, 2)));
        activity.menuSheet.addActions("快捷栏第 " + (i + 1) + " 格放什么功能", null, items);
    }

    /** The quick-icon cell idx of the landscape or portrait layout gets the picked app or function. */
    public void showShortcutIconPicker(int idx, boolean landscape) {
        activity.appDrawer.openPage("放到快捷图标第 " + (idx + 1) + " 格", new FlagCallback(this, landscape, idx, 0), true);
    }

    /** Picks the default music app; after runs once it is set (it may be null). */
    public void showMusicPicker(Runnable after) {
        activity.menuSheet.hide();
        activity.appDrawer.openPage("选一个音乐软件", new ResultCallback(this, after), false);
    }
    /**
     * The cloud saves: the list (the cached copy at once, then the server's), switching to one by
     * a tap, and saving the current desktop; without a login only the login button shows.
     */
    public void showLayoutMenu() {
        AccountStore account = YecaiApp.instance.broadcastHub;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Without a token only the login button is shown and no request is made.
        if (!account.hasToken()) {
            panel.addView(UiStyle.createButton(activity, "登录", true, new ArchiveClickHandler(this, 0)), rowParams());
            activity.menuSheet.addPanel("云端存档", "登录以后能把桌面存到云端，换车机也能用", panel);
            return;
        }
        TextView status = UiStyle.createTextView(activity, "正在取云端存档…", 13.0f, UiStyle.hintColor);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        panel.addView(status, rowParams());
        panel.addView(list, rowParams());
        panel.addView(UiStyle.createButton(activity, "把现在的桌面存到云端", true, new ArchiveClickHandler(this, 1)), rowParams());
        // The cached list is shown first so the panel has content while the request runs; a broken
        // cache is only logged, and the server's list still follows.
        String cached = activity.getSharedPreferences("shell", 0).getString("cloudRecipes", null);
        if (cached != null) {
            try {
                fillCloudRecipes(list, status, new JSONArray(cached));
            } catch (JSONException e) {
                AppUtils.logWarning("cloudRecipes", e, "HomeMenus");
            }
        }
        activity.menuSheet.addPanel("云端存档", null, panel);
        // The token is read here and captured; the request itself runs on the download thread.
        String token = account.readSecret("token");
        AppExecutors.runOnDownloadThread(() -> ApiClient.getJson("/recipes", token),
                new MultiTask(this, list, status, 1), new TaskCallback(1, list, status));
    }

    /** One row per cloud save; a tap switches the desktop to it. */
    public void fillCloudRecipes(LinearLayout list, TextView status, JSONArray recipes) {
        list.removeAllViews();
        status.setText(recipes.length() == 0 ? "云端还没有存档" : "点一下切换到那份存档");
        for (int i = 0; i < recipes.length(); i++) {
            JSONObject recipe = recipes.optJSONObject(i);
            // Entries that are not objects are skipped; a missing name gives an empty label and a
            // missing id gives 0.
            if (recipe == null) continue;
            String name = recipe.optString("name");
            list.addView(UiStyle.createButton(activity, name, false,
                    new ShareDialogClick(this, recipe.optLong("id"), name, 3)), rowParams());
        }
    }
    /** What the island shows; a choice (DeferredCall's default kind) stores the mode of that row. */
    public void showIslandModes(String[] labels, int current) {
        ArrayList<ActionItem> items = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            items.add(new ActionItem(R.drawable.ic_lyrics, new DeferredCall(this, i, 17), mark(labels[i], i == current), false));
        }
        activity.menuSheet.addActions("显示内容", null, items);
    }
    /**
     * The menu of a home slot (the window's "more" button): an app slot can go to the main screen,
     * be pinned, get another app, open full screen or close; any other slot gets the widget menu.
     */
    public void showSlotMenu(int slot) {
        LayoutConfig config = activity.recipeStore.getRecipe();
        WidgetSpec spec = config.slots[slot];
        // A null slot and a widget slot both go to the widget menu, which handles either.
        if (spec == null || !spec.isPackage()) {
            showWidgetMenu(slot);
            return;
        }
        // locked is indexed like slots.
        boolean locked = config.locked[slot];
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(R.drawable.ic_maximize, new ActionRunnable2(this, slot, 3), "换到主屏", false));
        items.add(new ActionItem(locked ? R.drawable.ic_unlock : R.drawable.ic_lock, new ActionRunnable2(this, slot, 4),
                locked ? "取消固定" : "固定（侧栏满了也不收起）", false));
        items.add(new ActionItem(R.drawable.ic_apps, new ActionRunnable2(this, slot, 5), "换一个应用", false));
        items.add(new ActionItem(R.drawable.ic_home_open, new LauncherTask(this, spec.pkg, 9), "全屏打开（窗口留着）", false));
        items.add(ActionItem.of(R.drawable.ic_close, "关闭", new ActionRunnable2(this, slot, 6)));
        activity.menuSheet.addActions(activity.apps.labelOf(spec.pkg),
                activity.sidebar.describeSlot(slot) + (locked ? " · 已固定" : ""), items);
    }

    /** The long-press menu of dock entry i: an app can be opened or looked up; any entry can be swapped for a function or cleared. */
    public void showDockItemMenu(String item, int i) {
        // A launcher function is neither an app nor empty: it gets the swap and remove items but
        // not open or info.
        boolean isApp = item != null && !item.isEmpty() && !LayoutConfig.isAction(item);
        ArrayList<ActionItem> items = new ArrayList<>();
        if (isApp) {
            items.add(new ActionItem(R.drawable.ic_home_open, new LauncherTask(this, item, 0), "打开", false));
            items.add(new ActionItem(R.drawable.ic_info, new LauncherTask(this, item, 3), "应用信息", false));
        }
        items.add(new ActionItem(R.drawable.ic_tune, new DeferredCall(this, i, 15), "换成野菜功能…", false));
        if (item != null && !item.isEmpty()) {
            items.add(ActionItem.of(R.drawable.ic_minus, "从快捷栏拿掉", new DeferredCall(this, i, 16)));
        }
        String title = isApp ? activity.apps.labelOf(item) : item == null || item.isEmpty() ? "空位" : LayoutConfig.actionLabel(item);
        activity.menuSheet.addActions(title, "快捷栏第 " + (i + 1) + " 格", items);
    }
}
