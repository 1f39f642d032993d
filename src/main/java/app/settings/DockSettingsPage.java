/*
 * Draws the desktop settings for thirteen section keys and sends each change back through small
 * listener objects. onItemClick reads current values from pendingGroup.getRecipe() only to choose
 * which toggle index, slider value or button label to show. The writes happen in the listener
 * classes, each picked by a kind number. Some rows change only page state, such as
 * activity.editingAlt, or write the recipe in place through a lambda. The helpers turn value
 * arrays into toggle labels and map stored floats back to an index. Ball actions are edited on a
 * copy and written into the live recipe when the editor reports a change.
 */
package app.settings;

import android.widget.LinearLayout;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.launcher.ClickDispatcher;
import app.launcher.ClickDispatcher2;
import app.launcher.FlagCallback;
import app.ui.UiStyle;
import cn.elrerex.launcher.SettingsActivity;
import layout.BarChartView;
import layout.CanvasLayout;
import layout.LayoutPresets;
import layout.SegmentInfo;

/**
 * The desktop's own sections: layout, screen, dock, quick bar, garden, ball, theme, island,
 * widgets, weather, windows, touch and the floating map. Each row writes the recipe through the
 * listener classes of this package.
 */
public final class DockSettingsPage extends SettingsRowBuilder {
    /** The order of the recipe's status flags that ToolbarClickListener hands to the dialog. */
    public static final String[] statusItemNames = {"农历", "天气", "网速", "GPS", "信号", "WiFi", "电量"};
    /** Touch slop multipliers; the touch row picks one by index. */
    public static final float[] scaleFactors = {0.5f, 1.0f, 1.5f, 2.0f};

    // Search rows: label, section, keywords.
    public static final String[][] layoutSettings = {{"布局", "layout", "布局 经典 居中 分栏 自定义 间距 开机打开 记下现在窗口里的应用"}};
    public static final String[][] screenSettings = {{"屏幕方向", "screen", "屏幕方向 横屏 竖屏 全屏 导航栏 状态栏 状态栏高度 时钟 顶部信息栏"}};
    public static final String[][] dockSettings = {{"Dock", "dock", "dock 毛玻璃 时钟 应用名 图标大小 个数 透明度 叶子锁定"}};
    public static final String[][] quickbarSettings = {{"快捷图标", "quickbar", "快捷图标 快捷栏 放到快捷图标"}};
    public static final String[][] gardenSettings = {{"菜园", "garden", "菜园 歌词行数"}};
    public static final String[][] ballSettings = {{"悬浮球", "ball", "悬浮球 悬浮窗权限 一直显示 大小 透明度 锁定位置 贴边 单击 长按"}};
    public static final String[][] themeSettings = {{"外观", "theme", "主题色 强调色 配色 背衬 调暗 壁纸 字体"}};
    public static final String[][] islandSettings = {{"灵动岛", "island", "灵动岛 只显示提示 显示歌名 显示歌词"}};
    public static final String[][] widgetStyleItems = {{"组件样式", "widget", "组件 透明度 文字颜色 封面旋转 封面大小"}};
    public static final String[][] weatherSettings = {{"天气", "weather", "天气 城市 刷新天气 自动定位"}};
    public static final String[][] windowItems = {{"窗口", "window", "窗口 保活 dpi 依次打开 开机固定"}};
    public static final String[][] touchSettings = {{"触控", "touch", "触控 灵敏度 防误触 高德 昼夜"}};
    public static final String[][] floatingMapItems = {{"悬浮地图", "floatmap", "悬浮地图 哪个应用是悬浮地图 失焦隐藏"}};

    /**
     * Index 0 is off and 1 is on, so a boolean b is shown as b ? 1 : 0 throughout.
     */
    public static final String[] NO_YES = {"关", "开"};

    public DockSettingsPage(SettingsHost host) {
        super(host);
    }

    /** Puts an action into quick-bar slot index and redraws the page. */
    public static void absorb(DockSettingsPage page, boolean portrait, int index, String key) {
        // A FlagCallback of kind 1 is created for this one slot and orientation, and the action
        // key is passed to it.
        new FlagCallback(page, portrait, index, 1).onPick(key);
        page.refreshActivity();
    }

    /** Rebuilds the rows when this page is the one shown. */
    public void refreshPage() {
        // The rows are rebuilt only while this instance is the activity's shown page, so a call
        // that comes after the user has moved to another page does nothing.
        if (activity.shownPage == this) refreshActivity();
    }

    @Override
    public String[] getOptions() {
        return new String[]{"layout", "screen", "dock", "quickbar", "garden", "ball", "theme", "island",
                "widget", "weather", "window", "touch", "floatmap"};
    }

    @Override
    public void onItemClick(String key) {
        LayoutConfig r = pendingGroup.getRecipe();
        switch (key) {
            case "layout":
                // Math.max clamps a negative index from indexOfOr to 0, so an unknown layoutMode
                // selects "经典".
                addToggleRow("布局", new String[]{"经典", "居中", "分栏", "自定义"},
                        Math.max(0, SettingsUiBuilder.indexOfOr(LayoutConfig.LAYOUT_MODES, r.layoutMode, 0)), new SettingIntConsumer2(this, 3));
                addToggleRow("间距", labels(LayoutConfig.SIZES_B), indexOfValue(r.gap, 0, LayoutConfig.SIZES_B), new OptionConsumer(this, 5));
                addToggleRow("开机打开窗口里的应用", NO_YES, r.onStart ? 1 : 0, new SettingIntConsumer2(this, 2));
                container.addView(viewBuilder.addButton("记下现在窗口里的应用", new SettingsClickListener(this, 2)), viewBuilder.topMarginParams(6));
                // This toggle changes only activity.editingAlt, not the recipe. The redraw then
                // switches the presets and canvas buttons below between landscape and portrait.
                addToggleRow("分屏", new String[]{"横屏", "竖屏"}, activity.editingAlt ? 1 : 0, i -> {
                    activity.editingAlt = i == 1;
                    refreshActivity();
                });
                boolean alt = activity.editingAlt;
                // The static preset list is copied so the split presets can be added without
                // changing it. A split preset joins the portrait list only when its name starts
                // with "p_", and the landscape list otherwise.
                java.util.ArrayList<SegmentInfo> splits = new java.util.ArrayList<>(alt ? LayoutPresets.portraitPresets : LayoutPresets.mainPresets);
                for (SegmentInfo p : LayoutPresets.splitPresets) if (p.name.startsWith("p_") == alt) splits.add(p);
                android.widget.LinearLayout presetRow = viewBuilder.newRow();
                for (SegmentInfo p : splits) presetRow.addView(presetTile(p, r, alt));
                container.addView(wrapInCard(presetRow), viewBuilder.topMarginParams(6));
                CanvasLayout canvas = r.canvasOf(alt);
                // "用画好的布局" appears only for a canvas that exists and has boxes. The draw button
                // below is always offered and may receive a null canvas.
                if (canvas != null && !canvas.boxes.isEmpty())
                    container.addView(viewBuilder.addButton("用画好的布局", new OrientationToggleListener(this, canvas, false, alt)), wrapContentParams(6));
                container.addView(viewBuilder.addButton("自己画一个布局", new OrientationToggleListener(this, canvas, true, alt)), wrapContentParams(6));
                break;
            case "screen":
                addToggleRow("屏幕方向", new String[]{"自动", "横屏", "竖屏"},
                        SettingsUiBuilder.indexOfOr(LayoutConfig.ORIENTATIONS, r.orientation, 0), new OptionConsumer(this, 0));
                // Two flags map to four choices: both on is 0, fullscreen only is 1, hideNav only
                // is 2, neither is 3.
                addToggleRow("全屏", new String[]{"全屏并隐藏导航栏", "只全屏", "只隐藏导航栏", "都不"},
                        r.fullscreen ? (r.hideNav ? 0 : 1) : (r.hideNav ? 2 : 3), new OptionConsumer(this, 1));
                // The index is inverted here: a visible status bar is option 0.
                addToggleRow("状态栏", new String[]{"显示", "隐藏"}, r.statusBar ? 0 : 1, new OptionConsumer(this, 2));
                addToggleRow("状态栏高度", labels(LayoutConfig.SIZES_C), indexOfValue(r.statusBarHeight, 0, LayoutConfig.SIZES_C), new OptionConsumer(this, 3));
                addToggleRow("状态栏时钟", new String[]{"自动", "显示", "隐藏"},
                        SettingsUiBuilder.indexOfOr(LayoutConfig.AUTO_ON_OFF, r.statusClock, 0), new OptionConsumer(this, 4));
                container.addView(viewBuilder.addButton("顶部信息栏显示哪几项", new ToolbarClickListener(this, 1)), viewBuilder.topMarginParams(6));
                break;
            case "dock":
                // "main".equals is null-safe, so any dockMode other than "main", null included,
                // shows "窗口".
                addToggleRow("Dock 位置", new String[]{"窗口", "主屏"}, "main".equals(r.dockMode) ? 1 : 0, new SettingChangeListener(this, 3));
                addToggleRow("毛玻璃", NO_YES, r.dockFrost ? 1 : 0, new SettingChangeListener(this, 0));
                addToggleRow("时钟", new String[]{"显示", "隐藏"}, r.dockClock ? 0 : 1, new SettingChangeListener(this, 1));
                addToggleRow("应用名", NO_YES, r.dockNames ? 1 : 0, new SettingChangeListener(this, 2));
                // The labels come from SIZE_LABELS, but the selected index is looked up by value
                // in SIZES_A.
                addToggleRow("图标大小", LayoutConfig.SIZE_LABELS, indexOfValue(r.dockSize, 0, LayoutConfig.SIZES_A), new SettingChangeListener(this, 5));
                addToggleRow("个数", labels(LayoutConfig.SIZES_D), indexOfValue(r.dockCount, 0, LayoutConfig.SIZES_D), new SettingChangeListener(this, 7));
                addToggleRow("锁定叶子", NO_YES, r.leafLock ? 1 : 0, new SettingChangeListener(this, 6));
                addPercentSlider("透明度", r.dockTransparency, 0, 100, new SettingChangeListener(this, 8), null);
                // One button is drawn per dock slot up to r.dockCount, and each passes its slot
                // index i.
                for (int i = 0; i < r.dockCount; i++) container.addView(viewBuilder.addButton("Dock 第 " + (i + 1) + " 格", new app.launcher.ClickAction(this, i, 1)), viewBuilder.topMarginParams(6));
                break;
            case "quickbar":
                // quickIcon is stored as the index itself, so it is passed straight through with
                // no lookup.
                addToggleRow("图标大小", LayoutConfig.SIZE_LABELS, r.quickIcon, new SettingsIntListener(this, 2));
                // Two passes: i = 0 edits the landscape bar and i = 1 the portrait bar.
                for (int i = 0; i < 2; i++) {
                    boolean portrait = i == 1;
                    app.desktop.ItemQueue bar = r.quickBarOf(portrait);
                    java.util.List<String> items = bar.items;
                    addSettingRow(portrait ? "竖屏快捷图标" : "横屏快捷图标", null);
                    // Draws every filled slot plus one trailing empty slot while below maxItems.
                    // Example: 3 items with maxItems 5 gives j = 0..3, four buttons, the last
                    // showing "空". A full bar gets no empty slot.
                    for (int j = 0; j <= items.size() && j < bar.maxItems; j++) {
                        String app = j < items.size() ? items.get(j) : "";
                        container.addView(viewBuilder.addButton("第 " + (j + 1) + " 格：" + (app.isEmpty() ? "空" : LayoutConfig.actionLabel(app)),
                                new DialogClickListener4(this, portrait, j, 1)), viewBuilder.topMarginParams(6));
                        // Only filled slots after the first get a move-up button. Slot 0 cannot
                        // move up and the trailing empty slot has nothing to move.
                        if (j > 0 && j < items.size()) container.addView(viewBuilder.addButton("上移第 " + (j + 1) + " 格", new DialogClickListener4(this, portrait, j, 0)), viewBuilder.topMarginParams(6));
                    }
                }
                break;
            case "garden":
                addToggleRow("菜园歌词行数", labels(LayoutConfig.SHADOW_PX), indexOfValue(r.gardenLyricLines, 0, LayoutConfig.SHADOW_PX), new SettingIntConsumer2(this, 4));
                break;
            case "ball":
                addToggleRow("悬浮球", NO_YES, r.ballOn ? 1 : 0, new OptionIntConsumer(this, 0));
                addToggleRow("一直显示", NO_YES, r.ballAlways ? 1 : 0, new OptionIntConsumer(this, 1));
                addToggleRow("大小", labels(LayoutConfig.PANEL_SIZES), indexOfValue(r.ballSize, 0, LayoutConfig.PANEL_SIZES), new OptionIntConsumer(this, 2));
                addToggleRow("透明度", labels(LayoutConfig.PANEL_SCALES), indexOfValue(r.ballAlpha, 0, LayoutConfig.PANEL_SCALES), new OptionIntConsumer(this, 3));
                addToggleRow("锁定位置", NO_YES, r.ballLock ? 1 : 0, new OptionIntConsumer(this, 4));
                addToggleRow("贴边", NO_YES, r.ballSnap ? 1 : 0, new OptionIntConsumer(this, 5));
                // Each row edits the recipe action that its ValueExtractor returns.
                addBallActionRow("单击", new ValueExtractor(2));
                addBallActionRow("长按", new ValueExtractor(4));
                break;
            case "theme":
                addSettingRow("主题色", null);
                android.widget.LinearLayout accentRow = viewBuilder.newRow();
                int[] presets = app.ui.ThemeColors.PRESET_COLORS;
                // The tile marked chosen is the one equal to r.accent, and an accent of 0 counts
                // as the first preset. So with accent 0 the first tile is marked.
                for (int i = 0; i < presets.length; i++) accentRow.addView(createActionTile(presets[i], new app.launcher.ActionTask(this, presets[i], 5),
                        app.ui.ThemeColors.PRESET_NAMES[i], presets[i] == (r.accent == 0 ? presets[0] : r.accent)), viewBuilder.leftMarginParams(4));
                // The "更多" tile has colour 0, is never marked chosen, and opens TaskRunner kind
                // 11.
                accentRow.addView(createActionTile(0, new app.launcher.TaskRunner(this, 11), "更多", false), viewBuilder.leftMarginParams(4));
                container.addView(wrapInCard(accentRow), viewBuilder.topMarginParams(6));
                addToggleRow("配色", new String[]{"自动", "白", "叶绿", "自定义"},
                        SettingsUiBuilder.indexOfOr(LayoutConfig.TINT_MODES, r.color, 0), new SettingIntConsumer2(this, 5));
                // The custom colour picker appears only while the tint mode is "custom".
                if ("custom".equals(r.color)) addColorPicker(r.customColor, new SettingIntConsumer2(this, 6), "自定义颜色");
                addToggleRow("背衬", new String[]{"自动", "柔和", "毛玻璃", "关"},
                        SettingsUiBuilder.indexOfOr(LayoutConfig.SHADOW_MODES, r.backing, 0), new SettingIntConsumer2(this, 0));
                addPercentSlider("调暗", r.dim, 0, 100, new SettingIntConsumer2(this, 1), null);
                container.addView(viewBuilder.addButton("壁纸", new ThemeClickListener(this, 0)), viewBuilder.topMarginParams(6));
                container.addView(viewBuilder.addButton("字体", new ThemeClickListener(this, 1)), viewBuilder.topMarginParams(6));
                break;
            case "island":
                addToggleRow("灵动岛显示内容", new String[]{"关闭", "只显示提示", "显示歌名", "显示歌词"},
                        SettingsUiBuilder.indexOfOr(LayoutConfig.ISLAND_MODES, r.islandMode, 1), i -> {
                            RecipeStore s = pendingGroup;
                            // The lambda stores the mode string by index straight into the recipe,
                            // then applies it. No other listener class is involved.
                            s.getRecipe().islandMode = LayoutConfig.ISLAND_MODES[i];
                            AppUtils.applyState(s, s.recipe);
                        });
                container.addView(viewBuilder.addButton("现在叫回野菜岛", new ClickDispatcher(this, 4)), viewBuilder.topMarginParams(6));
                break;
            case "widget":
                addPercentSlider("组件透明度", r.barTransparency, 0, 100, new SettingConsumer(this, 0), null);
                addColorPicker(r.widgetInk, new SettingConsumer(this, 1), "文字颜色");
                addToggleRow("封面旋转", NO_YES, r.coverSpin ? 1 : 0, new SettingConsumer(this, 2));
                addPercentSlider("封面大小", r.mediaCoverPct, 0, 100, new SettingConsumer(this, 3), null);
                break;
            case "weather":
                addToggleRow("天气城市", new String[]{"自动定位", "手动选"}, "manual".equals(r.weatherMode) ? 1 : 0, new SettingsIntListener(this, 5));
                if ("manual".equals(r.weatherMode)) addKeyValueRow("城市", r.weatherCityName);
                container.addView(viewBuilder.addButton("选城市", new WeatherRefreshClick(this, 0)), viewBuilder.topMarginParams(6));
                container.addView(viewBuilder.addButton("刷新天气", new WeatherRefreshClick(this, 1)), viewBuilder.topMarginParams(6));
                break;
            case "window":
                // The dpi field shows windowDpi minus 100 in a 0–400 range. A stored 320 appears
                // as 220.
                addIntInput("保活", r.keepAlive, 0, 10, "个", new SettingValueConsumer(this, 1));
                addIntInput("窗口 dpi", r.windowDpi - 100, 0, 400, "", new SettingValueConsumer(this, 2));
                // This toggle reads the current state from
                // LauncherUtils.isForceResizable(activity), not from the recipe.
                addToggleRow("兼容模式", NO_YES, app.action.LauncherUtils.isForceResizable(activity) ? 1 : 0, new SettingValueConsumer(this, 3));
                addToggleRow("依次打开", NO_YES, r.windowSequential ? 1 : 0, new SettingValueConsumer(this, 4));
                addToggleRow("开机固定", NO_YES, r.bootFixed ? 1 : 0, new SettingValueConsumer(this, 5));
                break;
            case "touch":
                // An unknown slopScale falls back to index 1, so it is shown as 1.0×.
                addToggleRow("触控灵敏度", labels(scaleFactors), indexOfFloat(r.slopScale), new SettingsIntListener(this, 4));
                // Inverted like the status bar: amapDayNight true is option 0 ("开").
                addToggleRow("高德昼夜", new String[]{"开", "关"}, r.amapDayNight ? 0 : 1, new SettingsIntListener(this, 3));
                break;
            default:
                // The default branch serves "floatmap" and any key not matched above.
                // floatMapFocusHide true is option 0 ("隐藏").
                addToggleRow("失焦隐藏", new String[]{"隐藏", "不隐藏"}, r.floatMapFocusHide ? 0 : 1, new SettingValueConsumer(this, 0));
                container.addView(viewBuilder.addButton("哪个应用是悬浮地图", new SettingsClickListener(this, 3)), viewBuilder.topMarginParams(6));
                break;
        }
    }

    /**
     * The ball's action editor (PermissionWizard.showActionEditor) on a copy of one of its actions;
     * each change goes into the recipe through TaskCallback kind 11, which also clears what the
     * picked kind doesn't keep, and redraws the page.
     */
    private void addBallActionRow(String title, ValueExtractor field) {
        app.desktop.LaunchAction saved = (app.desktop.LaunchAction) field.apply(pendingGroup.getRecipe());
        // The editor works on a copy so that the stored action changes only when the callback
        // runs.
        app.desktop.LaunchAction edit = new app.desktop.LaunchAction(saved.action);
        edit.pkg = saved.pkg;
        edit.param = saved.param;
        edit.paramName = saved.paramName;
        new app.desktop.PermissionWizard(this, null, null).showActionEditor(title, edit, v -> {
            // The app row hands on the picked package; the other rows the edited action.
            if (v instanceof String) edit.pkg = (String) v;
            // The change is made inside pendingGroup.load on the live recipe that the extractor
            // reads again. The action kind itself is left to TaskCallback 11 through the
            // definition that findAction returns.
            pendingGroup.load(live -> {
                app.desktop.LaunchAction a = (app.desktop.LaunchAction) field.apply(live);
                a.pkg = edit.pkg;
                a.param = edit.param;
                a.paramName = edit.paramName;
                new app.launcher.TaskCallback(11, field, app.action.ActionCatalog.findAction(edit.action)).deliver(live);
            });
            refreshActivity();
            return null;
        });
    }

    /** A preset's mini preview (BarChartView) and name; a tap switches the desktop to it. */
    LinearLayout presetTile(SegmentInfo preset, LayoutConfig r, boolean portrait) {
        LinearLayout tile = new LinearLayout(activity);
        tile.setOrientation(LinearLayout.VERTICAL);
        BarChartView preview = new BarChartView(activity, r.buildTree(preset), r.slots, portrait);
        preview.setStage(preset.enabled);
        // Marked only when its name matches the current layout key for that orientation and that
        // orientation is not on a drawn canvas. With a canvas layout no preset is marked.
        preview.setChosen(preset.name.equals(r.layoutKey(portrait)) && !r.isCanvasLayout(portrait));
        // The preview is 120 dp wide, and -2 (WRAP_CONTENT) lets its height follow the content.
        tile.addView(preview, new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 120f), -2));
        tile.addView(UiStyle.createTextView(activity, preset.label, 12f, UiStyle.disabledColor));
        int pad = UiStyle.dpToPx(activity, 5f);
        tile.setPadding(pad, pad, pad, pad);
        tile.setBackground(UiStyle.createRippleBackground(activity, 0, 10f));
        tile.setContentDescription(preset.label);
        tile.setOnClickListener(new ClickDispatcher2(10, this, preset));
        return tile;
    }

    /**
     * Values become decimal strings: {8, 12} gives {"8", "12"}.
     */
    static String[] labels(int[] values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = String.valueOf(values[i]);
        return out;
    }

    static String[] labels(float[] values) {
        String[] out = new String[values.length];
        // Float formatting plus "×": 0.5f gives "0.5×" and 1.0f gives "1.0×".
        for (int i = 0; i < values.length; i++) out[i] = values[i] + "×";
        return out;
    }

    static int indexOfFloat(float value) {
        // Compares floats exactly. A value such as 0.75f matches nothing and falls through to 1,
        // the 1.0× entry.
        for (int i = 0; i < scaleFactors.length; i++) if (scaleFactors[i] == value) return i;
        return 1;
    }
}
