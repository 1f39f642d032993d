/*
 * Routes callbacks from the desktop's views and menus to the owning HomeActivity, reading and
 * editing the current LayoutConfig through its RecipeStore. Methods that change the layout edit
 * the object returned by getRecipe() and then pass store.recipe to AppUtils.applyState, so the
 * edit comes before the save. Drag state is shared between the card engine and the window frames:
 * notifyChanged switches both on, while clearDragOverlay and mode 8 of updateWindowFraction switch
 * them off. Launch requests go through launchApp and handleCommand, which choose between
 * fullscreen, the sidebar, an existing window and a replaceable slot.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Rect;

import app.action.AppCategories;
import app.action.LaunchGuard;
import app.action.MapLaunchHelper;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import app.engine.CardEngine;
import app.engine.Card;
import app.engine.FloatMapManager;
import app.settings.SettingsUiBuilder;
import app.ui.UiStyle;
import app.ui.WallpaperRenderer;
import app.voice.DispatchTask;
import app.voice.SpeakTask;
import app.voice.VoiceController;
import app.widget.LauncherHost;
import app.widget.WidgetUtils;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.qcom.R;
import input.MathUtil;
import layout.SplitLayout;
import layout.SplitNode;
import layout.Arrangement;
import launcher.ui.ActionItem;
import launcher.ui.DragOverlay;
import launcher.ui.DashboardView;
import launcher.ui.IslandView;
import launcher.ui.WindowFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// 桌面各部件回调到 HomeActivity 的动作；mode 为 8 时 updateWindowFraction 只结束拖动
public final class HomeActions implements LauncherHost {
    /**
     * Any value other than 8 makes updateWindowFraction save the island's position as fractions of
     * its bounds.
     */
    public final int mode;
    public final HomeActivity activity;

    public HomeActions(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Runs only while a drag overlay exists. It removes the overlay from the root layout and
     * clears the reference, so a second call does nothing. It then turns drag state off on the
     * engine and on the frames, and notifies FloatMapManager listeners.
     */
    public void clearDragOverlay() {
        DragOverlay dragOverlay = this.activity.dragOverlay;
        if (dragOverlay != null) {
            this.activity.rootLayout.removeView(dragOverlay);
            this.activity.dragOverlay = null;
            this.activity.cardEngine.setAllActive(false);
            for (WindowFrame frameLayout : this.activity.windowFrames) {
                if (frameLayout == null) continue;
                frameLayout.setDragging(false);
            }
            FloatMapManager.getInstance(this.activity).notifyListeners();
        }
    }

    public void updateWindowFraction() {
        switch (this.mode) {
            case 8: {
                this.activity.cardEngine.setAllActive(false);
                for (WindowFrame frameLayout : this.activity.windowFrames) {
                    if (frameLayout == null) continue;
                    frameLayout.setDragging(false);
                }
                return;
            }
            default: {
                float[] fractions;
                // Stores the island's centre as fractions of islandBounds, each clamped to 0..1.
                // Example: bounds of 1000x500 at the origin, an island left of 400 and a width of
                // 200 give x = (400+100)/1000 = 0.5; a top of 50 and a height of 100 give y =
                // 100/500 = 0.2. Nothing is saved when islandBounds returns null.
                Rect rect = this.activity.islandBounds();
                if (rect != null) {
                    float left = (float) this.activity.islandView.getLeft() + this.activity.islandView.getTranslationX() - rect.left;
                    float top = (float) this.activity.islandView.getTop() + this.activity.islandView.getTranslationY() - rect.top;
                    float width = (float) rect.width();
                    float height = (float) rect.height();
                    float viewWidth = (float) this.activity.islandView.getWidth();
                    float viewHeight = (float) this.activity.islandView.getHeight();
                    if (width > 0.0f && height > 0.0f) {
                        fractions = new float[]{WallpaperRenderer.clamp((left + viewWidth / 2.0f) / width, 0.0f, 1.0f), WallpaperRenderer.clamp((top + viewHeight / 2.0f) / height, 0.0f, 1.0f)};
                    } else {
                        // Empty bounds would divide by zero, so the island falls back to top
                        // centre (0.5, 0).
                        fractions = new float[]{0.5f, 0.0f};
                    }
                    RecipeStore store = this.activity.recipeStore;
                    LayoutConfig layoutConfig = store.getRecipe();
                    boolean portrait = this.activity.portrait;
                    float fractionX = fractions[0];
                    float fractionY = fractions[1];
                    // Portrait and landscape keep separate positions, so a drag in one orientation
                    // leaves the other untouched.
                    if (portrait) {
                        layoutConfig.portraitIslandX = fractionX;
                        layoutConfig.portraitIslandY = fractionY;
                    } else {
                        layoutConfig.islandX = fractionX;
                        layoutConfig.islandY = fractionY;
                    }
                    AppUtils.applyState(store, store.recipe);
                }
                return;
            }
        }
    }

    /**
     * Starts a drag by marking every card active and putting each existing window frame into
     * dragging mode. clearDragOverlay or mode 8 of updateWindowFraction undo this.
     */
    public void notifyChanged() {
        this.activity.cardEngine.setAllActive(true);
        for (WindowFrame frameLayout : this.activity.windowFrames) {
            if (frameLayout == null) continue;
            frameLayout.setDragging(true);
        }
    }

    /** The menu of a slot (its window's "more" button, or a long press on an empty slot). */
    public void removeAt(int slot) {
        this.activity.menus.showSlotMenu(slot);
    }

    /** Opens the picker for what goes into a slot; widgetSlot offers the widget strip default. */
    public void setSlotEnabled(int slot, boolean widgetSlot) {
        this.activity.menus.placeItem(slot, widgetSlot);
    }

    public void hideMenus() {
        // Closes the overlay only while the garden is showing, but always animates the drawer out
        // and hides the menu sheet.
        if (this.activity.gardenShown) {
            this.activity.overlay.hide(false);
        }
        this.activity.appDrawer.animateOut();
        this.activity.menuSheet.hide();
    }

    public CharSequence labelFor(WidgetSpec widgetSpec) {
        // A package shows its app label, a widget strip shows a fixed name and a widget shows its
        // title. Any other spec gets an empty label.
        if (widgetSpec.isPackage()) {
            return this.activity.apps.labelOf(widgetSpec.pkg);
        }
        if (widgetSpec.isBar()) {
            return "组件条";
        }
        if (widgetSpec.isWidget()) {
            return WidgetUtils.titleFor(widgetSpec.widget);
        }
        return "";
    }

    public void saveLayout() {
        RecipeStore store = this.activity.recipeStore;
        store.getRecipe();
        AppUtils.applyState(store, store.recipe);
    }

    public boolean canAcceptInput() {
        HomeActivity homeActivity = this.activity;
        // Input is accepted only when the activity is resumed and not transitioning, and not
        // locked unless the lock is bypassed. No menu sheet, interactive drawer, garden or folder
        // popup may cover the desktop.
        return homeActivity.resumed && (!homeActivity.inputLocked || homeActivity.lockBypassed) && !homeActivity.transitioning && !homeActivity.menuSheet.isOpen() && !homeActivity.appDrawer.isInteractive() && !homeActivity.gardenShown && !homeActivity.folderPopup.isOpen();
    }

    public boolean showTemporaryMessage(String text) {
        IslandView popupBar;
        // Returns whether the text was shown. A drag overlay takes the hint first. Otherwise the
        // garden's bar is used while the garden shows, else the island. A bar refuses the text
        // when its mode is "off" or its hiddenUntil time still lies in the future.
        if (this.activity.dragOverlay != null) {
            this.activity.dragOverlay.showHint(text);
            return true;
        }
        if (this.activity.gardenShown && this.activity.dashboard != null) {
            popupBar = this.activity.dashboard.popupBar;
        } else {
            popupBar = this.activity.islandView;
        }
        if (!"off".equals(popupBar.mode)) {
            if (popupBar.hiddenUntil <= System.currentTimeMillis()) {
                // The text is sticky until hideTask runs. Removing the old callback first leaves
                // one timer, which fires 60 s after the latest message.
                popupBar.pendingText = text;
                popupBar.pendingSticky = true;
                popupBar.removeCallbacks(popupBar.hideTask);
                popupBar.postDelayed(popupBar.hideTask, 60000L);
                popupBar.refresh();
                return true;
            }
        }
        return false;
    }

    public void resetHideTimer(String text, long delayMs) {
        IslandView popupBar = this.activity.islandView;
        // Reschedules the hide only on bars still showing this exact text, so an older message's
        // delay cannot cut short a newer message posted meanwhile.
        if (text != null && text.equals(popupBar.pendingText)) {
            popupBar.removeCallbacks(popupBar.hideTask);
            popupBar.postDelayed(popupBar.hideTask, delayMs);
        }
        DashboardView gardenView = this.activity.dashboard;
        if (gardenView != null) {
            IslandView gardenBar = gardenView.popupBar;
            if (text != null && text.equals(gardenBar.pendingText)) {
                gardenBar.removeCallbacks(gardenBar.hideTask);
                gardenBar.postDelayed(gardenBar.hideTask, delayMs);
            }
        }
    }

    public boolean isFlagEnabled() {
        return this.activity.recipeStore.getRecipe().swipePages;
    }

    public void showToast(String text) {
        this.activity.showToast(text);
    }

    public void handleSpecialAction(String name) {
        // In stage mode, "@swap" brings the first sidebar entry forward unless its slot is empty.
        // Otherwise it swaps windows 1 and 2 when the layout allows it, and shows a toast when
        // they are not adjacent.
        if ("@swap".equals(name)) {
            SplitLayout splitLayout = this.activity.splitLayout;
            Arrangement stageLayout = splitLayout.maximizeState;
            if (stageLayout != null) {
                WidgetSpec[] slots = this.activity.recipeStore.getRecipe().slots;
                int[] positions = stageLayout.positions;
                if (slots[positions[0]].isEmptySpec()) {
                    this.activity.showToast("侧栏第一个是空的");
                } else {
                    this.activity.sidebar.switchToWindow(positions[0]);
                }
            } else {
                if (splitLayout.layoutState != null) {
                    // Preset layouts swap slots 0 and 1 when currentState allows it. Free trees
                    // ask findAdjacentPair for a node whose children first and first+1 sit side by
                    // side; it writes first into the one-element array.
                    if (MathUtil.isSwappable(splitLayout.currentState())) {
                        splitLayout.swapSlots(0, 1);
                        return;
                    }
                } else {
                    int[] firstSlot = new int[1];
                    SplitNode splitNode = SplitLayout.findAdjacentPair(splitLayout.rootNode, firstSlot);
                    if (splitNode != null) {
                        int first = firstSlot[0];
                        splitLayout.swapChildren(splitNode, first, first + 1);
                        return;
                    }
                }
                this.activity.showToast("这个布局里 1 号和 2 号窗口不挨着，换不了（左右或上下挨着的两个窗口才能互换）");
            }
        } else if ("@single".equals(name)) {
            SplitNode root = this.activity.recipeStore.getRecipe().currentTree(this.activity.portrait);
            // "@single" toggles slot 0 between maximized and normal, but only when the current
            // tree holds slot 0 and at least two slots. Passing -1 clears maximizing.
            if (root.containsSlot(0) && root.slotList().size() >= 2) {
                this.activity.setMaximized(this.activity.splitLayout.maximizedSlot == 0 ? -1 : 0);
            } else {
                this.activity.showToast("当前布局只有一个窗口");
            }
        } else if ("@settings".equals(name)) {
            this.activity.openSettings(null);
        } else if ("@apps".equals(name)) {
            this.activity.overlay.showMenu(false);
        } else if ("@syshome".equals(name)) {
            this.activity.openSystemHome();
        } else if ("@recipes".equals(name)) {
            this.activity.menus.showLayoutMenu();
        } else if ("@voice".equals(name)) {
            VoiceController voiceController = VoiceController.getInstance(this.activity);
            voiceController.mainHandler.post(new SpeakTask(voiceController, "dock", 3));
        }
    }

    /** Smallest size in px the split layout may give a slot: a widget strip can shrink to a handle's width. */
    public int minSizeOf(int slot) {
        int handle = this.activity.splitLayout.minSlotSize;
        // Example: a minSlotSize of 40 gives 40 for a strip and 120 for anything else.
        return isStripAt(slot) ? handle : handle * 3;
    }

    public boolean isStripAt(int slot) {
        WidgetSpec widgetSpec = this.activity.recipeStore.getRecipe().slots[slot];
        // A null spec counts as not a strip.
        return widgetSpec != null && widgetSpec.isBar();
    }

    public boolean containsDockableItem(ArrayList slotIndexes) {
        // Checks only while a display is connected and the app lacks system privilege. It then
        // reports whether any listed slot holds a map app package; otherwise it returns false.
        if (MapLaunchHelper.isDisplayConnected() && !MapLaunchHelper.isSystemPrivileged()) {
            LayoutConfig layoutConfig = this.activity.recipeStore.getRecipe();
            for (Integer integer : (ArrayList<Integer>) slotIndexes) {
                int index = integer;
                WidgetSpec widgetSpec = layoutConfig.slots[index];
                if (widgetSpec != null && widgetSpec.isPackage() && FloatMapManager.isMapPackage(widgetSpec.pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getCellSize(int slot) {
        WidgetSpec widgetSpec = this.activity.recipeStore.getRecipe().slots[slot];
        // Package slots get 160 dp, strips get 56 dp and everything else gets 96 dp, converted to
        // pixels for this activity.
        return UiStyle.dpToPx(this.activity, widgetSpec.isPackage() ? 160.0f : widgetSpec.isBar() ? 56.0f : 96.0f);
    }

    public void refreshIconStates() {
        // Each call cancels the pending end task before reposting it, so the preview state lasts
        // 400 ms after the last call.
        this.activity.handler.removeCallbacks(this.activity.previewEndTask);
        for (WindowFrame frameLayout : this.activity.windowFrames) {
            if (frameLayout == null) continue;
            frameLayout.setPreviewing(true);
        }
        this.activity.handler.postDelayed(this.activity.previewEndTask, 400L);
    }

    public void resetLaunchGuard() {
        Context context = this.activity;
        // Clears the guard's pause time and event list and records the retry while holding the
        // LaunchGuard class lock, so other code synchronized on that class cannot interleave. The
        // open windows are shown again afterwards.
        synchronized (LaunchGuard.class) {
            context.getApplicationContext().getSharedPreferences("launch_guard", 0).edit().putLong("pausedAt", 0L)
                    .putString("events", "").apply();
            LaunchGuard.record(context, "车友点了再试一次");
        }
        boolean verbose = HomeActivity.verboseLogs;
        this.activity.showOpenWindows(this.activity.recipeStore.getRecipe());
    }

    public void launchApp(String pkg) {
        LayoutConfig layoutConfig = this.activity.recipeStore.getRecipe();
        // Opens fullscreen when the app is marked as full, no card is active or the dock mode is
        // "main". The remaining cases are checked in this order: windows not ready, stage layout,
        // app already open, home slot, any replaceable slot, and fullscreen when
        // pickReplaceableSlot finds none.
        if (layoutConfig.fullApps.contains(pkg) || this.activity.cardEngine.factory.activeCount() == 0 || "main".equals(layoutConfig.dockMode)) {
            this.activity.launchFullscreen(pkg);
            return;
        }
        // A trimLevel of zero or less means windows can't be used yet, so the app opens on any
        // display with a login hint.
        if (this.activity.cardEngine.trimLevel <= 0) {
            this.activity.showToast("登录后，点 Dock 就能直接放进窗口");
            MapLaunchHelper.launchOnAnyDisplay(this.activity, pkg);
            return;
        }
        SidebarController stageHelper = this.activity.sidebar;
        if (this.activity.splitLayout.maximizeState != null) {
            stageHelper.showInSidebar(pkg);
            return;
        }
        int openSlot = this.activity.findSlotOf(pkg);
        // If the app is already open, the maximized slot switches to it when another slot is
        // maximized, and the slot is focused. A toast then says where the window is, or that it is
        // collapsed.
        if (openSlot >= 0) {
            int maximized = this.activity.splitLayout.maximizedSlot;
            if (maximized >= 0 && maximized != openSlot) {
                this.activity.setMaximized(openSlot);
            }
            this.activity.focusSlot(openSlot);
            if (!this.activity.splitLayout.isSlotVisible(openSlot)) {
                this.activity.showToast(this.activity.apps.labelOf(pkg) + " 在收起的窗口里，从边缘的小标签拉回来");
            } else {
                this.activity.showToast(this.activity.apps.labelOf(pkg) + " 就在" + stageHelper.describeSlot(openSlot));
            }
            return;
        }
        Integer homeSlot = (Integer) layoutConfig.homeApps.get(pkg);
        // The app's home slot is reused only if it exists in this orientation's tree and
        // canReuseSlot allows it.
        if (homeSlot != null && layoutConfig.currentTree(this.activity.portrait).slotList().contains(homeSlot) && HomeActivity.canReuseSlot(layoutConfig, homeSlot)) {
            this.activity.openInSlot(pkg, homeSlot);
            return;
        }
        int freeSlot = this.activity.pickReplaceableSlot(layoutConfig);
        if (freeSlot < 0) {
            this.activity.showToast("没有能替换的窗口（都锁定了），已全屏打开");
            this.activity.launchFullscreen(pkg);
            return;
        }
        // When a home slot was set but could not be used, the toast explains why: it is absent
        // from this orientation, is now a strip, is now a widget, or is otherwise unusable. It
        // then names the slot used instead.
        if (homeSlot != null) {
            StringBuilder builder = new StringBuilder().append(stageHelper.describeSlot(homeSlot.intValue()));
            int index = homeSlot;
            String reason;
            if (!layoutConfig.currentTree(this.activity.menus.activity.portrait).slotList().contains(homeSlot)) {
                reason = " 在这个方向的布局里没有";
            } else {
                WidgetSpec[] slots = layoutConfig.slots;
                reason = slots[index].isBar() ? " 现在是组件条" : (slots[index].isWidget() ? " 现在是组件" : " 现在用不了");
            }
            this.activity.showToast(builder.append(reason).append("，先放到").append(stageHelper.describeSlot(freeSlot)).toString());
        }
        this.activity.openInSlot(pkg, freeSlot);
    }

    public void showStatusMenu() {
        HomeMenus hostActivity = this.activity.menus;
        LayoutConfig layoutConfig = hostActivity.activity.recipeStore.getRecipe();
        String[] modeLabels = new String[]{"关闭", "只显示提示", "显示歌名", "显示歌词"};
        // Index 1 is passed as the fallback when the stored island mode is not in ISLAND_MODES.
        // The same index picks the label shown.
        int modeIndex = SettingsUiBuilder.indexOfOr(LayoutConfig.ISLAND_MODES, layoutConfig.islandMode, 1);
        ArrayList<ActionItem> arrayList = new ArrayList<ActionItem>();
        String string = "显示内容：" + modeLabels[modeIndex];
        Runnable callback = () -> hostActivity.showIslandModes(modeLabels, modeIndex);
        arrayList.add(new ActionItem(R.drawable.ic_lyrics, callback, string, false));
        MenuAction callback2 = new MenuAction(hostActivity, 11);
        arrayList.add(new ActionItem(R.drawable.ic_tune, callback2, "样式与大小", false));
        // The reset-position entry appears only once the island has a placement for this
        // orientation. The refresh entry appears only with system privilege.
        if (!layoutConfig.isIslandUnplaced(hostActivity.activity.portrait)) {
            MenuAction callback3 = new MenuAction(hostActivity, 12);
            arrayList.add(new ActionItem(R.drawable.ic_restore, callback3, "回到顶部正中", false));
        }
        if (MapLaunchHelper.isSystemPrivileged()) {
            MenuAction callback4 = new MenuAction(hostActivity, 13);
            arrayList.add(new ActionItem(R.drawable.ic_refresh, callback4, "刷新窗口画面（一大块黑、画面不动时点）", false));
        }
        MenuAction callback5 = new MenuAction(hostActivity, 14);
        arrayList.add(new ActionItem(R.drawable.ic_close, callback5, "隐藏 4 小时", false));
        // The subtitle differs depending on whether islandView exists.
        hostActivity.activity.menuSheet.addActions("野菜岛", hostActivity.activity.islandView != null ? "长按后拖动可以挪到任何地方" : "顶部信息栏开着时它嵌在栏里，关掉信息栏才能拖", arrayList);
    }

    public void showCellMenu(boolean landscape, int idx, String pkg, Runnable editWidgetStrip, DispatchTask swapWidget) {
        String string;
        HomeMenus hostActivity = this.activity.menus;
        LayoutConfig layoutConfig = hostActivity.activity.recipeStore.getRecipe();
        ArrayList<ActionItem> arrayList = new ArrayList<ActionItem>();
        // A cell counts as an app only when pkg is non-empty, is not an action name and is
        // launchable. Actions and missing apps get the generic menu.
        boolean isApp = pkg != null && !pkg.isEmpty() && !LayoutConfig.isAction(pkg) && hostActivity.activity.apps.isLaunchable(pkg);
        if (isApp) {
            // The default-slot entry needs active cards and a positive trimLevel, the same
            // conditions launchApp needs before it places apps in windows.
            boolean windowsReady = hostActivity.activity.cardEngine.factory.activeCount() > 0 && hostActivity.activity.cardEngine.trimLevel > 0;
            LauncherTask openTask = new LauncherTask(hostActivity, pkg, 7);
            arrayList.add(new ActionItem(R.drawable.ic_home_open, openTask, "全屏打开（窗口留着）", false));
            if (windowsReady) {
                string = "默认开在哪…（现在是" + hostActivity.describeDefaultSlot(layoutConfig, pkg) + "）";
                LauncherTask callback = new LauncherTask(hostActivity, pkg, 8);
                arrayList.add(new ActionItem(R.drawable.ic_lock, callback, string, false));
            }
            // An item with no icon, action or label ends the app-only entries.
            arrayList.add(new ActionItem(0, null, null, false));
        }
        string = isApp ? "换成别的" : "换成别的功能或应用";
        // The replace and clear entries are both built from HomeTask with the same orientation and
        // index, differing only in mode 0 and mode 1.
        HomeTask homeTask = new HomeTask(hostActivity, landscape, idx, 0);
        arrayList.add(new ActionItem(R.drawable.ic_apps, homeTask, string, false));
        if (editWidgetStrip != null) {
            arrayList.add(new ActionItem(R.drawable.ic_widget, editWidgetStrip, "编辑组件条", false));
        }
        if (swapWidget != null) {
            arrayList.add(new ActionItem(R.drawable.ic_widget, swapWidget, "换成别的组件…", false));
        }
        HomeTask homeTask2 = new HomeTask(hostActivity, landscape, idx, 1);
        arrayList.add(ActionItem.of(R.drawable.ic_minus, "清空这一格", homeTask2));
        CharSequence title = isApp ? hostActivity.activity.apps.labelOf(pkg) : LayoutConfig.actionLabel(pkg);
        // The subtitle numbers cells from 1 and names the layout for this orientation, the only
        // layout the change affects.
        hostActivity.activity.menuSheet.addActions(title.toString(), "快捷图标第 " + (idx + 1) + " 格 · 只改「" + layoutConfig.layoutLabel(landscape) + "」这个布局", arrayList);
    }

    public void setTintColor(String pkg, int c) {
        RecipeStore store = this.activity.recipeStore;
        LayoutConfig layoutConfig = store.getRecipe();
        // A colour of 0 removes the tint. Any other value is stored with its alpha forced opaque
        // by OR-ing 0xFF000000, so 0x336699 becomes 0xFF336699.
        if (c == 0) {
            layoutConfig.tints.remove(pkg);
        } else {
            layoutConfig.tints.put(pkg, -16777216 | c);
        }
        AppUtils.applyState(store, store.recipe);
    }

    public void activateWidget(int slot) {
        WidgetSpec widgetSpec = this.activity.recipeStore.getRecipe().slots[slot];
        Card session;
        // Only package slots are looked up in the card engine. Widgets, strips, empty slots and
        // packages without a card are left alone.
        if (widgetSpec.isPackage()) {
            session = this.activity.cardEngine.getCard(widgetSpec.pkg);
        } else {
            session = null;
        }
        if (session != null) {
            session.reload();
        }
    }

    public void handleCommand(String command, String arg) {
        int slot = -1;
        if (!arg.isEmpty()) {
            " ".concat(arg);
        }
        boolean verbose = HomeActivity.verboseLogs;
        // Unknown commands do nothing. stage_swap_1 to stage_swap_3 map to zero-based sidebar
        // positions 0 to 2.
        switch (command) {
            case "stage_swap_1":
                swapStage(0);
                return;
            case "stage_swap_2":
                swapStage(1);
                return;
            case "stage_swap_3":
                swapStage(2);
                return;
            case "drawer":
                if (this.activity.appDrawer.isInteractive()) {
                    this.activity.appDrawer.animateOut();
                } else {
                    this.activity.overlay.showMenu(false);
                }
                return;
            case "focus_next": {
                ArrayList list = openWindowIndexes();
                if (list.isEmpty()) {
                    this.activity.showToast("没有开着的窗口");
                } else {
                    // Cycles through open windows in tree order. indexOf returns -1 when the
                    // focused slot is not open, so focus then goes to the first window. For
                    // example, the list [0,2,3] with focus on 3 gives (2+1)%3 = 0, so slot 0 is
                    // next.
                    int next = (Integer) list.get((list.indexOf(this.activity.focusedSlot) + 1) % list.size());
                    this.activity.focusSlot(next);
                    CardEngine engine = this.activity.cardEngine;
                    String pkg = this.activity.recipeStore.getRecipe().slots[next].pkg;
                    Card session = engine.getCard(pkg);
                    if (session != null) {
                        session.prepare();
                    }
                    // Highlights and restyles the frame, then reposts settleTask so the highlight
                    // ends 1 s after the latest focus change.
                    WindowFrame frameLayout = this.activity.windowFrames[next];
                    if (frameLayout != null) {
                        frameLayout.highlighted = true;
                        launcher.ui.HomeTask endTask = frameLayout.settleTask;
                        frameLayout.removeCallbacks(endTask);
                        frameLayout.applyStyle();
                        frameLayout.postDelayed(endTask, 1000L);
                    }
                }
                return;
            }
            case "home_nav": {
                hideMenus();
                LayoutConfig layoutConfig = this.activity.recipeStore.getRecipe();
                // Maximizes the first slot in tree order whose app is in the navigation category.
                // If there is none, the menus still close.
                for (Integer integer : (ArrayList<Integer>) layoutConfig.currentTree(this.activity.portrait).slotList()) {
                    int index = integer;
                    WidgetSpec[] slots = layoutConfig.slots;
                    if (slots[index].isPackage() && "导航".equals(AppCategories.categoryOf(this.activity, slots[index].pkg, null))) {
                        slot = index;
                        break;
                    }
                }
                if (slot >= 0) {
                    this.activity.setMaximized(slot);
                }
                return;
            }
            case "windows_open":
                this.activity.showOpenWindows(this.activity.recipeStore.getRecipe());
                return;
            case "home":
                hideMenus();
                return;
            case "open_window":
                // arg is a package name. With windows ready it goes to the sidebar in stage mode.
                // Otherwise, if it is not yet open, it goes to a replaceable slot, or to any
                // display when no slot is free. An app that is already open is left as it is.
                if (this.activity.cardEngine.factory.activeCount() != 0 && this.activity.cardEngine.trimLevel > 0) {
                    if (this.activity.splitLayout.maximizeState != null) {
                        this.activity.sidebar.showInSidebar(arg);
                    } else if (this.activity.findSlotOf(arg) < 0) {
                        int freeSlot = this.activity.pickReplaceableSlot(this.activity.recipeStore.getRecipe());
                        if (freeSlot < 0) {
                            MapLaunchHelper.launchOnAnyDisplay(this.activity, arg);
                        } else {
                            this.activity.openInSlot(arg, freeSlot);
                        }
                    }
                } else {
                    MapLaunchHelper.launchOnAnyDisplay(this.activity, arg);
                }
                return;
            case "restart_launcher":
                this.activity.restartLauncher();
                return;
            case "garden_off":
                this.activity.overlay.hide(false);
                return;
            case "garden_on":
                this.activity.appDrawer.animateOut();
                this.activity.overlay.show(true, false);
                return;
            case "home_plain":
                hideMenus();
                // Besides hiding menus, this leaves maximized mode when a slot is maximized.
                if (this.activity.splitLayout.maximizedSlot >= 0) {
                    this.activity.setMaximized(-1);
                }
                return;
            case "immerse":
                this.activity.appDrawer.animateOut();
                this.activity.overlay.show(true, false);
                if (this.activity.gardenShown) {
                    DashboardView gardenView = this.activity.dashboard;
                    if (!gardenView.expanded) {
                        // Expands the dashboard only if it is not already expanded. The swipe
                        // direction is 1 for a custom layout config and -1 otherwise.
                        gardenView.swipeDirection = gardenView.config.isCustomLayout() ? 1 : -1;
                        gardenView.animateExpand(true);
                    }
                }
                return;
            case "maximize_toggle": {
                ArrayList list = openWindowIndexes();
                if (list.isEmpty()) {
                    this.activity.showToast("没有开着的窗口");
                } else if (this.activity.recipeStore.getRecipe().currentTree(this.activity.portrait).slotList().size() < 2) {
                    this.activity.showToast("当前布局只有一个窗口");
                } else {
                    int target;
                    // Targets the focused window if it is open, else the first open one.
                    // Maximizing the slot that is already maximized clears it with -1.
                    if (list.contains(this.activity.focusedSlot)) {
                        target = this.activity.focusedSlot;
                    } else {
                        target = (Integer) list.get(0);
                    }
                    this.activity.setMaximized(this.activity.splitLayout.maximizedSlot != target ? target : -1);
                }
                return;
            }
            default:
                return;
        }
    }

    public void applyPlacements(LayoutConfig layoutConfig, HashMap placements) {
        // Switches the layout to custom and replaces this orientation's position map with the
        // given map from key to {x, y}. The anchors are cleared and rebuilt from every entry.
        layoutConfig.layoutMode = "custom";
        Map current;
        if (this.activity.portrait) {
            current = layoutConfig.positionsPortrait;
        } else {
            current = layoutConfig.positions;
        }
        current.clear();
        current.putAll(placements);
        LinkedHashMap cells = layoutConfig.anchors;
        cells.clear();
        // 按 x、y 各落到三档，换算成 3x3 格子的序号
        for (Map.Entry entry : (Set<Map.Entry>) placements.entrySet()) {
            String key = (String) entry.getKey();
            float[] value = (float[]) entry.getValue();
            // Example: an entry whose x falls in band 2 and y in band 1 gets cell 2 + 1*3 = 5.
            int rowOffset = MathUtil.toCell(value[1]) * 3;
            cells.put(key, MathUtil.toCell(value[0]) + rowOffset);
        }
    }

    public void swapStage(int index) {
        Arrangement stageLayout = this.activity.splitLayout.maximizeState;
        if (stageLayout == null) {
            this.activity.showToast("当前不是台前调度布局");
            return;
        }
        int[] positions = stageLayout.positions;
        // index is zero-based, while the toasts count from 1. Out-of-range and empty sidebar
        // entries only show a toast.
        if (index >= positions.length) {
            this.activity.showToast("侧栏没有第 " + (index + 1) + " 个");
            return;
        }
        if (this.activity.recipeStore.getRecipe().slots[positions[index]].isEmptySpec()) {
            this.activity.showToast("侧栏第 " + (index + 1) + " 个是空的");
            return;
        }
        this.activity.sidebar.switchToWindow(positions[index]);
    }

    /**
     * Returns, in the current tree's order, the slots that hold an app package and whose window is
     * visible. focus_next and maximize_toggle rely on this order.
     */
    public ArrayList openWindowIndexes() {
        LayoutConfig layoutConfig = this.activity.recipeStore.getRecipe();
        ArrayList list = new ArrayList<>();
        for (Integer integer : (ArrayList<Integer>) layoutConfig.currentTree(this.activity.portrait).slotList()) {
            int index = integer;
            if (layoutConfig.slots[index].isPackage() && this.activity.splitLayout.isSlotVisible(index)) {
                list.add(integer);
            }
        }
        return list;
    }

}
