package cn.elrerex.launcher;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import app.action.ActionDispatcher;
import app.action.AppRepository;
import app.action.LyricController;
import app.action.LauncherUtils;
import app.action.MapLaunchHelper;
import app.action.MediaSessionHub;
import app.action.WeatherRepo;
import app.dalrovo.OrientationHelper;
import app.desktop.LayoutConfig;
import app.desktop.PermissionWizard;
import app.desktop.RecipeListener;
import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import app.engine.CardEngine;
import app.engine.FloatMapManager;
import app.launcher.ClickDispatcher;
import app.launcher.ComponentPickCallback;
import app.launcher.DelayedUpdateCallback;
import app.launcher.HomeActionTask;
import app.launcher.HomeActions;
import app.launcher.HomeCallbacks;
import app.launcher.HomeMenus;
import app.launcher.HomeOverlay;
import app.launcher.HomeRunnable;
import app.launcher.LayoutChangeDispatcher;
import app.launcher.LongClickDispatcher;
import app.launcher.ScreenStateReceiver;
import app.launcher.ScheduledTask;
import app.launcher.SidebarController;
import app.launcher.WallpaperController;
import app.net.AccountStore;
import app.ui.StatusBarPaddingLayout;
import app.ui.UiStyle;
import app.ui.VideoSurfacePlayer;
import app.ui.WallpaperUtils;
import app.voice.VoiceController;
import app.widget.ShortcutEditor;
import app.widget.WidgetHost;
import app.launcher.MultiCallback;
import launcher.ui.CardLongClickListener;
import launcher.ui.HomeTask;
import layout.SplitLayout;
import layout.SplitNode;
import launcher.ui.AppPickerPanel;
import launcher.ui.BottomSheet;
import launcher.ui.DragOverlay;
import launcher.ui.DraggableButton;
import launcher.ui.FloatingMenu;
import launcher.ui.GridLayoutConfig;
import launcher.ui.ControlPanel;
import launcher.ui.DashboardView;
import launcher.ui.FloatingViewTouchListener;
import launcher.ui.DockPanel;
import launcher.ui.IslandView;
import launcher.ui.PetFloatController;
import launcher.ui.StatusBarView;
import launcher.ui.WindowFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The launcher's home screen: wallpaper layers, the dashboard, the window slots of the current
 * layout tree (SplitLayout of WindowFrames), the dock and the island, built in code from the
 * recipe (LayoutConfig) that RecipeStore holds.
 */
public class HomeActivity extends Activity implements RecipeListener {
    /**
     * Bounds windowFrames and every per-slot array. Slot ids outside 0..63 are skipped by
     * buildWindows and focusSlot.
     */
    public static final int MAX_SLOTS = 64;

    /** The live home activity, and the one last resumed. */
    public static HomeActivity instance, current;
    public static boolean running, homeStarted, active, staticFlag, verboseLogs, wallpaperLoaded, rebuildAfterUnlock;
    /** Activities with a recreate posted (TaskRunner kind 0 takes them out). */
    public static final HashSet<Activity> pendingRecreates = new HashSet<>();

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * All three names are one main-looper handler, so removing callbacks through one name removes
     * them for all.
     */
    public final Handler mainHandler = handler, uiHandler = handler;
    public SharedPreferences prefs;

    // The app's shared objects under the names the home code uses.
    public RecipeStore recipeStore;
    /** The desktop that layouts are applied to. */
    public final HomeActivity desktop = this;
    public CardEngine cardEngine;
    public AppRepository apps;
    public MediaSessionHub mediaHub;
    public HomeActions controller;
    public HomeMenus menus;
    /** The account whose membership gates cloud saves. */
    public AccountStore membership;

    // Views.
    public FrameLayout rootLayout, desktopContainer;
    public View backdrop, carouselActive, anchorView, hintView, leafView;
    public ImageView wallpaperImage;
    public VideoSurfacePlayer videoPlayer;
    /** The garden: the dashboard, shown over the desktop by HomeOverlay. */
    public DashboardView dashboard;
    /** The dock; the leaf ball sits on its anchor icon (null without a dock). */
    public DockPanel dock;
    public IslandView islandView;
    /** The island on its own; while the status bar shows, islandView is the bar's island and this one is off. */
    public IslandView freeIsland;
    /** The top bar (LayoutConfig.statusBar), null while hidden; statusBarKey holds the settings it was built with. */
    public StatusBarView statusBar;
    public String statusBarKey;
    /** The first-run permission guide. */
    public PermissionWizard permissionWizard;
    public SplitLayout splitLayout;
    /**
     * Indexed by slot id, not by position in the tree. Slots missing from the current tree stay
     * null.
     */
    public WindowFrame[] windowFrames = new WindowFrame[MAX_SLOTS];
    public BottomSheet menuSheet;
    public ControlPanel folderPopup;
    public HomeOverlay overlay;
    public SidebarController sidebar;
    public WallpaperController wallpaper;
    /** Redraws the cover wallpaper a moment after the player changes. */
    public DelayedUpdateCallback wallpaperListener;
    public View floatingView;
    // Parts shown over the desktop; null while none is shown.
    public DragOverlay dragOverlay;
    /** The leaf ball (placed by HomeOverlay.updateAnchor); dragButton is set only for a freely placed ball. */
    public FloatingMenu floatingButton;
    public DraggableButton dragButton;
    public GridLayoutConfig dynamicOverview;
    /** The app picker; it is also the all-apps drawer (HomeOverlay.showMenu). */
    public AppPickerPanel appDrawer;
    /** Shown while the garden is open; null otherwise. */
    public View editOverlay, iconLayer;
    public OrientationHelper editBarHost;
    public PetFloatController petFloat;
    public ValueAnimator backgroundAnimator;
    /** Shown while a cloud save is fetched. */
    public Toast progress;
    public Bitmap cachedWallpaper, pendingWallpaper, wallpaperCache;

    // Lifecycle and screen state.
    public boolean resumed, paused, destroyed, foreground, attached, backgrounded, visible, windowFocused, starting,
            screenOff, busy, landscape, portrait, inMultiWindow, onExternalDisplay, awayFromHome, desktopCovered,
            inTransition, transitioning, inputLocked, lockBypassed, otherScreenTapped, floatMapHidden;
    // Panels shown over the desktop.
    public boolean dashboardMode, dashboardShown, gardenShown, petOpen, sidebarOpen, overlayShown, overlayVisible,
            inEditMode, editOverlayClosing, wallpaperShown, altLayout;
    public int backgroundColor, floatingButtonSize, focusedSlot = -1, currentPage;
    public float dragStartX, dragStartY, wallLuminance = -1f;
    public long lastTouchTime, refreshIntervalMs = 60000L;
    public String floatConflictKey, lastWallpaperKey;
    /** Per slot: when its window was last used or active. */
    public final long[] lastUsed = new long[MAX_SLOTS], slotActiveTimes = new long[MAX_SLOTS];
    public int[][] slotStates = new int[MAX_SLOTS][], memberStates = new int[MAX_SLOTS][];
    public final HashMap<String, Long> touchTimes = new HashMap<>(), packageActiveTimes = new HashMap<>();
    public ScreenStateReceiver screenReceiver, unlockReceiver;
    /**
     * Held as one object so that handler.removeCallbacks(previewEndTask) matches the instance that
     * was posted.
     */
    public final Runnable previewEndTask = this::endPreview;
    /** Refreshes the dashboard every refreshIntervalMs while resumed. */
    public final ScheduledTask refreshTask = new ScheduledTask(this, 0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        running = true;
        homeStarted = true;
        YecaiApp app = YecaiApp.instance;
        recipeStore = app.ruleEngine;
        cardEngine = app.floatManager;
        // Set before buildViews, whose frames create cards through this engine.
        cardEngine.activity = this;
        cardEngine.noticeTask = new HomeActionTask(this, 5);
        apps = app.hub;
        mediaHub = app.bridge;
        membership = app.broadcastHub;
        // Must come before buildViews, which hands prefs to DraggableButton and
        // PetFloatController.
        prefs = getSharedPreferences("home", 0);
        // Created before buildViews because the dashboard, dock, frames and island listeners all
        // take it.
        controller = new HomeActions(this, 0);
        // The float map and the dispatcher reach the desktop through its actions.
        FloatMapManager.getInstance(this).host = ActionDispatcher.homeRef = controller;
        buildViews(app.manager, app.screenMonitor);
        permissionWizard = new PermissionWizard(this, handler, controller);
        // Only after buildViews: wallpaper is created there and would still be null before it.
        wallpaperListener = new DelayedUpdateCallback(wallpaper, 0);
        mediaHub.addListener(wallpaperListener);
        // Registered once the views exist, because onRecipeChanged touches the dashboard,
        // wallpaper, petFloat and splitLayout.
        recipeStore.addListener(this);
        // Kept apart from screenReceiver so that onFirstUnlock can unregister this one alone.
        unlockReceiver = new ScreenStateReceiver(this, 0);
        MapLaunchHelper.registerReceiverCompat(this, unlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT), false);
        screenReceiver = new ScreenStateReceiver(this, 1);
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_USER_PRESENT);
        MapLaunchHelper.registerReceiverCompat(this, screenReceiver, screen, false);
        // Commands sent while there was no desktop (ActionDispatcher.bringHomeToFront) run once it is up.
        handler.post(new app.action.DeferredTask(1, new java.util.ArrayList(ActionDispatcher.pendingCommands)));
        ActionDispatcher.pendingCommands.clear();
    }

    /** Builds the home screen from the recipe. */
    public void buildViews(LyricController lyrics, WeatherRepo weather) {
        LayoutConfig config = recipeStore.getRecipe();
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        landscape = !portrait;
        StatusBarPaddingLayout root = new StatusBarPaddingLayout(this);
        rootLayout = root;
        backdrop = new View(this);
        // Children draw in the order they are added: backdrop, wallpaper, windows, dashboard,
        // dock, island, leaf ball, then drawer, popup and sheet on top.
        rootLayout.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        carouselActive = backdrop;
        wallpaperImage = new ImageView(this);
        wallpaperImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        rootLayout.addView(wallpaperImage, new FrameLayout.LayoutParams(-1, -1));

        desktopContainer = new FrameLayout(this);
        buildWindows(config);
        rootLayout.addView(desktopContainer, new FrameLayout.LayoutParams(-1, -1));
        dashboard = new DashboardView(this, mediaHub, lyrics, weather, controller);
        dashboard.setVisibility(View.GONE);
        rootLayout.addView(dashboard, new FrameLayout.LayoutParams(-1, -1));

        String dockAt = config.dockAction(portrait);
        if (!config.isNoneDock(portrait)) {
            // "left" or any unknown value gives a vertical dock at START.
            boolean horizontal = "bottom".equals(dockAt) || "top".equals(dockAt);
            dock = new DockPanel(this, apps, controller, horizontal, config.dockClock, config.dockClock,
                    config.dockSize, config.dockTransparency, true);
            int gravity = "right".equals(dockAt) ? Gravity.END : "bottom".equals(dockAt) ? Gravity.BOTTOM
                    : "top".equals(dockAt) ? Gravity.TOP : Gravity.START;
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT: a horizontal dock spans the width, a
            // vertical one the height.
            rootLayout.addView(dock, new FrameLayout.LayoutParams(horizontal ? -1 : -2, horizontal ? -2 : -1, gravity));
            dock.bindItems(config);
        }
        // Both names start as the same view. applySettings repoints islandView to the status bar's
        // island while a bar is shown.
        islandView = freeIsland = new IslandView(this, mediaHub, lyrics);
        anchorView = islandView;
        rootLayout.addView(islandView, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        menuSheet = new BottomSheet(this);
        folderPopup = new ControlPanel(this, apps);
        appDrawer = new AppPickerPanel(this);
        overlay = new HomeOverlay(this);
        menus = new HomeMenus(this);
        sidebar = new SidebarController(this);
        progress = Toast.makeText(this, "正在取回存档…", Toast.LENGTH_LONG);
        floatingButtonSize = UiStyle.dpToPx(this, 56);
        leafView = floatingButton = new FloatingMenu(this, 24, 44);
        floatingButton.setVisibility(View.GONE);
        rootLayout.addView(floatingButton, new FrameLayout.LayoutParams(floatingButtonSize, floatingButtonSize));
        // A tap on the leaf ball opens (or closes) the all-apps drawer; without a dock the ball is placed freely.
        floatingButton.setOnClickListener(new ClickDispatcher(this, 0));
        // A long press on the leaf runs its long-press action, or toggles the garden (HomeActionTask 13).
        floatingButton.setOnLongClickListener(new LongClickDispatcher(new HomeActionTask(this, 13), 1));
        // Only a dockless home gets a draggable ball, with its position stored under leafX/leafY.
        if (dock == null) dragButton = new DraggableButton(rootLayout, floatingButton, prefs, "leafX", "leafY",
                UiStyle.dpToPx(this, 16), new HomeRunnable(overlay, 0), new HomeActionTask(this, 13));
        // Added after the leaf ball so that the drawer, popup and sheet cover it.
        rootLayout.addView(appDrawer, new FrameLayout.LayoutParams(-1, -1));
        rootLayout.addView(folderPopup, new FrameLayout.LayoutParams(-1, -1));
        rootLayout.addView(menuSheet, new FrameLayout.LayoutParams(-1, -1));
        // ShortcutEditor puts its edit bar into the root, just below the leaf ball.
        editBarHost = new OrientationHelper(this, root, floatingButton);
        // The floating pet (LayoutConfig.petFloat) sits in the root, below the leaf ball.
        petFloat = new PetFloatController(root, floatingButton, prefs, portrait, new HomeCallbacks(this, 0));
        petFloat.applyPetState(config);
        // Size and position changes of the parts re-lay the desktop (LayoutChangeDispatcher kinds).
        dashboard.addOnLayoutChangeListener(new LayoutChangeDispatcher(this, 0));
        islandView.addOnLayoutChangeListener(new LayoutChangeDispatcher(this, 1));
        if (dock != null) dock.addOnLayoutChangeListener(new LayoutChangeDispatcher(this, 2));
        rootLayout.addOnLayoutChangeListener(new LayoutChangeDispatcher(this, 3));
        // A long press on the island opens its menu (HomeActions.showStatusMenu).
        new FloatingViewTouchListener(freeIsland, controller);
        setContentView(rootLayout);
        // Created after setContentView. onCreate reads it for the wallpaper listener once this
        // method returns.
        wallpaper = new WallpaperController(this);
        wallpaper.updateWallpaper(config);
        // Last, because it needs the dashboard, the dock and desktopContainer already in the root.
        applySettings(config);
    }

    /** The status bar, the islands and the screen options as the recipe says. */
    public void applySettings(LayoutConfig c) {
        // "on" always shows the clock. "auto" shows it only without a dock or when the dock has no
        // clock. Any other value hides it.
        boolean clock = "on".equals(c.statusClock) || "auto".equals(c.statusClock) && (dock == null || !c.dockClock);
        // Any changed setting gives a new key. E.g. height 30 with only clock and signal on gives
        // "30truetruefalsefalsefalsefalsefalse". The key is null while the bar is off.
        String bar = c.statusBar ? "" + c.statusBarHeight + clock + c.statusSignal + c.statusNet + c.statusWeather
                + c.statusWifi + c.statusBattery + c.statusLunar : null;
        // Objects.equals also treats null against null as equal, so a bar that stays off is not
        // touched.
        if (!java.util.Objects.equals(bar, statusBarKey)) {
            if (statusBar != null) rootLayout.removeView(statusBar);
            statusBar = null;
            statusBarKey = bar;
            if (bar != null) {
                YecaiApp app = YecaiApp.instance;
                statusBar = new StatusBarView(this, mediaHub, app.manager, c.statusBarHeight, c.statusSignal, c.statusNet,
                        c.statusWeather, clock, c.statusWifi, c.statusBattery, c.statusLunar, c.statusWeather ? app.screenMonitor : null);
                // Placed just above the windows, so the dashboard, dock, island and panels still
                // draw over the bar.
                rootLayout.addView(statusBar, rootLayout.indexOfChild(desktopContainer) + 1,
                        new FrameLayout.LayoutParams(-1, UiStyle.dpToPx(this, c.statusBarHeight), Gravity.TOP));
                statusBar.addOnLayoutChangeListener(new LayoutChangeDispatcher(this, 4));
                new FloatingViewTouchListener(statusBar.centerView, controller);
            }
        }
        // Tips, drags and saved positions follow the bar's centre island while a bar is shown.
        floatingView = islandView = statusBar != null ? statusBar.centerView : freeIsland;
        if (statusBar != null) freeIsland.setMode("off");
        // Capped at the bar height minus 4, but at least 26. E.g. 24 gives 26 and 40 gives 36. The
        // free island gets 0.
        applyIsland(islandView, c, statusBar != null ? Math.max(26, c.statusBarHeight - 4) : 0);
        applyIsland(dashboard.popupBar, c, 0);
        // Any value other than "landscape" or "portrait" leaves the orientation to the system.
        setRequestedOrientation("landscape".equals(c.orientation) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : "portrait".equals(c.orientation) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        WallpaperUtils.setImmersiveMode(this, c.fullscreen, c.hideNav);
    }

    /** The island's mode, font, colours and widths (灵动岛 settings). */
    public static void applyIsland(IslandView island, LayoutConfig c, int heightCapDp) {
        island.setMode(c.islandMode);
        island.applyStyle(c.islandFont, c.islandInk, c.islandBg, c.islandAlpha, c.islandEdge, c.islandFixedWidth,
                c.islandMaxWidth, c.islandTwoLines, UiStyle.highlightColor, UiStyle.surfaceColor, heightCapDp);
    }

    /** One WindowFrame per slot of the current layout tree, laid out by a SplitLayout. */
    public void buildWindows(LayoutConfig config) {
        SplitNode tree = config.currentTree(portrait);
        // The old layout is dropped and every frame cleared, so slots that left the tree keep no
        // frame.
        if (splitLayout != null) desktopContainer.removeView(splitLayout);
        java.util.Arrays.fill(windowFrames, null);
        for (int slot : tree.slotList()) {
            if (slot < 0 || slot >= MAX_SLOTS) continue;
            windowFrames[slot] = new WindowFrame(this, slot, cardEngine, apps, controller);
            // A null spec is allowed here: bindFrame turns it into an empty WidgetSpec.
            bindFrame(windowFrames[slot], config.slots[slot]);
        }
        splitLayout = new SplitLayout(this, windowFrames, UiStyle.dpToPx(this, 6), controller);
        splitLayout.applyLayoutNode(tree, false);
        desktopContainer.addView(splitLayout, new FrameLayout.LayoutParams(-1, -1));
    }

    @Override
    public void onRecipeChanged(LayoutConfig recipe) {
        dashboard.applyConfig(recipe);
        wallpaper.updateWallpaper(recipe);
        petFloat.applyPetState(recipe);
        // A new layout tree (a preset chosen in settings, a changed canvas) relays the window frames out.
        if (!sameTree(recipe.currentTree(portrait), splitLayout.rootNode)) reloadLayout();
        if (dock != null) dock.bindItems(recipe);
        // A digit font chosen in settings reaches the dock clock of the running home too.
        if (dock != null) dock.timeText.setTypeface(UiStyle.getDigitsTypeface(this, UiStyle.getTypeface(true), false));
        applySettings(recipe);
    }

    /** A canvas gives a new tree object on each read: trees are the same when they are laid out alike. */
    static boolean sameTree(layout.SplitNode a, layout.SplitNode b) {
        try {
            // A JSONException counts as a different tree, which leads to a rebuild.
            return a == b || a.toJson().toString().equals(b.toJson().toString());
        } catch (org.json.JSONException e) {
            return false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Home pressed while already home: close what is open over the desktop.
        if (resumed) controller.hideMenus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
        resumed = true;
        paused = false;
        foreground = true;
        awayFromHome = false;
        if (cn.elrerex.launcher.system.BallService.running != null) cn.elrerex.launcher.system.BallService.running.update();
        // The permission wizard starts, and goes on from its saved step when its system page (request 1719) comes back.
        if (permissionWizard.shouldShowWizard()) permissionWizard.scheduleCheck();
        wallpaper.resumed = true;
        wallpaper.updateCarouselTimer();
        wallpaper.updateVideoPlayback();
        // Removed before posting, so a repeated resume still leaves only one refresh loop.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
        // The voice controller shows replies and opens apps through the home while it is in front.
        VoiceController voice = VoiceController.getInstance(this);
        voice.homeActions = controller;
        voice.activityVisible = true;
        voice.checkWakeState();
    }

    @Override
    protected void onPause() {
        // The refresh loop stops before super.onPause, together with the other work that runs only
        // while resumed.
        handler.removeCallbacks(refreshTask);
        resumed = false;
        paused = true;
        wallpaper.resumed = false;
        wallpaper.updateCarouselTimer();
        wallpaper.updateVideoPlayback();
        VoiceController.getInstance(this).activityVisible = false;
        VoiceController.getInstance(this).checkWakeState();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        backgrounded = false;
        // The settings' canvas entry (OrientationToggleListener) closed them for the canvas to be drawn here.
        if (YecaiApp.instance.configured && dynamicOverview == null) {
            YecaiApp.instance.configured = false;
            dynamicOverview = new GridLayoutConfig(controller, portrait);
            rootLayout.addView(dynamicOverview, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    @Override
    protected void onStop() {
        visible = false;
        backgrounded = true;
        foreground = false;
        awayFromHome = true;
        if (cn.elrerex.launcher.system.BallService.running != null) cn.elrerex.launcher.system.BallService.running.update();
        super.onStop();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        // A pending label (CardEngine.pendingLabel) is shown once the desktop has focus.
        if (hasFocus) cardEngine.noticeTask.run();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        inMultiWindow = isInMultiWindowMode;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean nowPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Only a change of orientation rebuilds the windows. Other configuration changes keep
        // them.
        if (nowPortrait != portrait) reloadLayout();
    }

    @Override
    public void onBackPressed() {
        // Home stays; back only closes what is open over the desktop.
        controller.hideMenus();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        running = false;
        recipeStore.removeListener(this);
        if (instance == this) instance = null;
        if (current == this) current = null;
        // Drops every posted task, including the refresh loop and a pending preview end.
        handler.removeCallbacksAndMessages(null);
        // A home that is gone no longer takes the dispatcher's actions.
        if (ActionDispatcher.homeRef == controller) ActionDispatcher.homeRef = null;
        VoiceController voice = VoiceController.getInstance(this);
        // Cleared only if the voice controller still points at this home, since a newer home may
        // already have set its own.
        if (voice.homeActions == controller) {
            voice.homeActions = null;
            voice.activityVisible = false;
        }
        mediaHub.removeListener(wallpaperListener);
        try {
            // screenReceiver goes first. unlockReceiver may already have been unregistered by
            // onFirstUnlock, and that exception is dropped.
            unregisterReceiver(screenReceiver);
            unregisterReceiver(unlockReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    // ---- Messages ----

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }


    public void showTip(String text) {
        // The tip stays 4 seconds.
        islandView.showTip(text, 4000L, false);
    }

    // ---- Slots and windows ----

    /** The slot whose window shows pkg in the current tree, or -1. */
    public int findSlotOf(String pkg) {
        LayoutConfig config = recipeStore.getRecipe();
        // Only slots of the current tree are searched, and the first match wins. pkg must not be
        // null.
        for (int slot : config.currentTree(portrait).slotList()) {
            WidgetSpec spec = config.slots[slot];
            if (spec != null && spec.isPackage() && pkg.equals(spec.pkg)) return slot;
        }
        return -1;
    }

    /** Packages shown in the slots of the current tree. */
    public LinkedHashSet<String> getSlotPackages() {
        // Keeps tree order and lists a package shown in two slots once.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        LayoutConfig config = recipeStore.getRecipe();
        for (int slot : config.currentTree(portrait).slotList()) {
            WidgetSpec spec = config.slots[slot];
            if (spec != null && spec.isPackage()) out.add(spec.pkg);
        }
        return out;
    }

    /** The first slot of the current tree. */
    public int defaultSlot(LayoutConfig config) {
        List<Integer> slots = config.currentTree(portrait).slotList();
        // Slot 0 when the tree has no slots.
        return slots.isEmpty() ? 0 : slots.get(0);
    }

    /** A slot can take an app unless it is locked or holds a widget or a bar. */
    public static boolean canReuseSlot(LayoutConfig config, Integer slot) {
        WidgetSpec spec = config.slots[slot];
        // An empty slot (null spec) counts as reusable.
        return !config.locked[slot] && (spec == null || !(spec.isWidget() || spec.isBar()));
    }

    /** The unlocked app slot used longest ago, or -1 when all are locked. */
    public int pickReplaceableSlot(LayoutConfig config) {
        int best = -1;
        for (int slot : config.currentTree(portrait).slotList()) {
            // The strict < keeps the earlier slot in tree order on ties. A slot never used has
            // lastUsed 0 and is picked first.
            if (canReuseSlot(config, slot) && (best < 0 || lastUsed[slot] < lastUsed[best])) best = slot;
        }
        return best;
    }

    public void openInSlot(String pkg, Integer slot) {
        openInSlot(pkg, slot.intValue());
    }

    /** Puts pkg into a slot, saves the recipe and starts its window. */
    public void openInSlot(String pkg, int slot) {
        // The spec is saved first, then the app's card is started, then the slot is focused.
        applyWidgetSpec(slot, WidgetSpec.forPackage(pkg));
        cardEngine.bindApp(pkg);
        focusSlot(slot);
    }








    public void applyWidgetSpec(int slot, WidgetSpec spec) {
        LayoutConfig config = recipeStore.getRecipe();
        config.slots[slot] = spec;
        recipeStore.applyRecipe(config);
        recipeStore.save();
        recipeStore.notifyListeners();
        onSlotChanged(slot);
    }

    /** Shows the slot's new content; an app given to a shown slot gets its window started. */
    public void onSlotChanged(int slot) {
        // uptimeMillis is compared only with other uptime values stored in lastUsed.
        lastUsed[slot] = SystemClock.uptimeMillis();
        WindowFrame frame = windowFrames[slot];
        WidgetSpec spec = recipeStore.getRecipe().slots[slot];
        if (frame != null) bindFrame(frame, spec);
        // Only a slot with a frame, that is one in the current tree, gets its app started.
        if (frame != null && spec != null && spec.isPackage()) cardEngine.bindApp(spec.pkg);
    }

    /** Puts the window of the slot's app (the card's own view) into the frame, under its overlays. */
    public void bindFrame(WindowFrame frame, WidgetSpec spec) {
        // The old content goes first, so a frame never holds more than one content view.
        if (frame.contentView != null) frame.contentFrame.removeView(frame.contentView);
        frame.contentView = null;
        // appInfo is never null: a missing spec becomes an empty WidgetSpec.
        frame.appInfo = spec != null ? spec : new WidgetSpec();
        frame.live = frame.appInfo.isPackage();
        if (frame.live) {
            frame.contentView = cardEngine.getOrCreateCard(spec.pkg).createView(this);
        } else if (frame.appInfo.isWidget()) {
            frame.contentView = new WidgetHost(this, spec.widget, spec.fontSize, true,
                    new MultiCallback(new CardLongClickListener(frame, 1), 14));
        } else if (frame.appInfo.isBar()) {
            // A window tile in the strip: 1 wants a login, 3 waits for paused launches, 2 wants the membership.
            int[] states = new int[spec.widgets.size()];
            // One state for every tile. The checks run in order: no login beats paused launches,
            // which beat a missing membership.
            java.util.Arrays.fill(states, !membership.isLoggedIn() ? 1 : LauncherUtils.isLaunchPaused(this) ? 3
                    : membership.hasMultiPip() ? 0 : 2);
            frame.contentView = new ShortcutEditor(this, spec.widgets, spec.weights, spec.fonts,
                    new CardLongClickListener(frame, 1), cardEngine, apps, states, new HomeTask(frame, 10),
                    frame.layoutTask, false, frame.barTransparency);
        }
        if (frame.contentView != null)
            frame.contentFrame.addView(frame.contentView, 0, new FrameLayout.LayoutParams(-1, -1));
        frame.updateWindowState();
    }

    public void focusSlot(int slot) {
        // An out-of-range slot is ignored and focusedSlot keeps its value.
        if (slot < 0 || slot >= MAX_SLOTS) return;
        focusedSlot = slot;
        slotActiveTimes[slot] = lastUsed[slot] = SystemClock.uptimeMillis();
        // Exactly one frame, the one of this slot, ends up focused.
        for (WindowFrame f : windowFrames) if (f != null) f.setFocused(f.slot == slot);
    }

    public void setActiveSlot(int slot) {
        // A negative slot only sets focusedSlot. The frames keep their focus flags.
        focusedSlot = slot;
        if (slot >= 0) focusSlot(slot);
    }

    /** Maximizes one slot, or none with -1. */
    public void setMaximized(int slot) {
        splitLayout.maximizedSlot = slot;
        for (WindowFrame f : windowFrames) if (f != null) f.setMaximized(f.slot == slot);
        // The second argument is true only while some slot is maximized.
        splitLayout.applyLayoutNode(recipeStore.getRecipe().currentTree(portrait), slot >= 0);
    }

    /** The slot whose widget strip is being edited, or -1. */
    public int editingSlot() {
        for (WindowFrame f : windowFrames) if (f != null && f.isEmbedded()) return f.slot;
        return -1;
    }

    /** Edits the widget strip of one slot (as its "编辑组件条" menu does) and ends editing elsewhere; -1 ends all. */
    public void setEditingSlot(int slot) {
        for (WindowFrame f : windowFrames) {
            if (f == null || !(f.contentView instanceof ShortcutEditor)) continue;
            ShortcutEditor editor = (ShortcutEditor) f.contentView;
            // inWindowMode is only ever set here, for the slot being edited.
            if (f.slot == slot) f.inWindowMode = true;
            // setEditing is called only when a frame's editing state actually changes.
            if (editor.editing != (f.slot == slot)) editor.setEditing(f.slot == slot);
        }
    }

    /** Picks the app of a picture-in-picture tile (pipId) in the widget strip of a slot. */
    public void showReplace(String pipId, int slot) {
        appDrawer.openPage("换成哪个应用", new ComponentPickCallback(menus, getSlotPackages(), slot, pipId), true);
    }

    public void setOverlayVisible(boolean visible) {
        if (visible) overlay.show(true, false);
        else overlay.hide(false);
    }

    /** For the quick bar: {two adjacent windows to swap, a slot 0 to maximize, slot 0 maximized}. */
    public boolean[] getWindowModeStates() {
        SplitNode tree = recipeStore.getRecipe().currentTree(portrait);
        // True when slot 0 is in the tree together with at least one other slot.
        boolean single = tree.containsSlot(0) && tree.slotList().size() >= 2;
        return new boolean[]{SplitLayout.findAdjacentPair(tree, new int[2]) != null, single, splitLayout.maximizedSlot == 0};
    }

    /** Lays the windows out again for a new recipe or a new window size. */
    public void applyLayout(LayoutConfig config) {
        // Keeps the current maximized state.
        splitLayout.applyLayoutNode(config.currentTree(portrait), splitLayout.maximizedSlot >= 0);
        dashboard.applyConfig(config);
        wallpaper.updateWallpaper(config);
    }

    /** Ends the short preview that HomeActions.refreshIconStates starts. */
    public void endPreview() {
        // Cancels the timed call, so a direct call and the timed one do not both run.
        handler.removeCallbacks(previewEndTask);
        for (WindowFrame f : windowFrames) if (f != null) f.setPreviewing(false);
    }

    /** Shows every window again and starts the apps of the app slots. */
    public void showOpenWindows(LayoutConfig config) {
        setMaximized(-1);
        for (int slot : config.currentTree(portrait).slotList()) {
            WidgetSpec spec = config.slots[slot];
            if (spec != null && spec.isPackage()) cardEngine.bindApp(spec.pkg);
        }
        refreshWindows();
    }

    public void refreshWindows() {
        for (WindowFrame f : windowFrames) if (f != null) f.updateWindowState();
    }

    public void refreshHome() {
        dashboard.refreshAll();
        refreshWindows();
    }

    /** Rebuilds the slots after the tree or the orientation changed. */
    public void reloadLayout() {
        // Orientation is read from the current configuration, and landscape is kept as its
        // opposite.
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        landscape = !portrait;
        buildWindows(recipeStore.getRecipe());
    }

    public static void rebuildDesktop(HomeActivity activity) {
        activity.reloadLayout();
        activity.refreshHome();
    }

    public void restoreHome() {
        setMaximized(-1);
        controller.hideMenus();
    }

    public Rect islandBounds() {
        Rect r = new Rect();
        islandView.getGlobalVisibleRect(r);
        return r;
    }

    public Rect getFloatingArea() {
        return new Rect(0, 0, rootLayout.getWidth(), rootLayout.getHeight());
    }

    public void onFloatingViewMoved() {
        prefs.edit().putFloat("floatX", floatingView.getTranslationX()).putFloat("floatY", floatingView.getTranslationY()).apply();
    }

    public void updateInsets() {
        WindowInsets insets = rootLayout.getRootWindowInsets();
        // Null before the root is attached. Nothing is padded then.
        if (insets == null) return;
        android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        int left = bars.left, top = bars.top, right = bars.right, bottom = bars.bottom;
        // The windows sit beside the dock, not under it.
        if (dock != null && dock.getVisibility() == View.VISIBLE) {
            // The dock's gravity tells which side it is on. START, or anything unmatched, counts
            // as the left side.
            int gravity = ((FrameLayout.LayoutParams) dock.getLayoutParams()).gravity;
            if (gravity == Gravity.END) right += dock.getWidth();
            else if (gravity == Gravity.BOTTOM) bottom += dock.getHeight();
            else if (gravity == Gravity.TOP) top += dock.getHeight();
            else left += dock.getWidth();
        }
        // The status bar runs beside the dock, above the windows.
        if (statusBar != null) {
            // The bar is padded only at the sides. Its height is added to top, so the windows
            // start below it.
            statusBar.setPadding(left, 0, right, 0);
            top += statusBar.getHeight();
        }
        desktopContainer.setPadding(left, top, right, bottom);
    }

    // ---- Apps ----

    public void launchFullscreen(String pkg) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
        // Null when the package has no launcher activity. This gives the same toast as a failed
        // start.
        if (intent == null) {
            showToast(apps.labelOf(pkg) + " 打不开");
            return;
        }
        try {
            // NEW_TASK starts the app in a task of its own.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            showToast(apps.labelOf(pkg) + " 打不开");
        }
    }

    /** Opens an app the way the dock does (a window slot or fullscreen). */
    public void launchApp(String pkg) {
        controller.launchApp(pkg);
    }

    /** Packages with a launcher entry. */
    public ArrayList<String> listAppPackages() {
        ArrayList<String> out = new ArrayList<>();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo ri : getPackageManager().queryIntentActivities(main, 0)) {
            // A package with several launcher activities is listed once, in the order it was first
            // seen.
            if (!out.contains(ri.activityInfo.packageName)) out.add(ri.activityInfo.packageName);
        }
        return out;
    }

    public HashSet<String> getInstalledPackages() {
        return new HashSet<>(listAppPackages());
    }

    /** Apps the recipe opens fullscreen. */
    public HashSet<String> getMarkedPackages() {
        return new HashSet<>(recipeStore.getRecipe().fullApps);
    }

    // ---- Leaving home ----

    public void openSettings(String section) {
        Intent intent = new Intent(this, SettingsActivity.class);
        if (section != null) intent.putExtra("category", section);
        startActivity(intent);
    }

    /** Opens the other home app (the system's own launcher). */
    public void openSystemHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo ri : getPackageManager().queryIntentActivities(home, 0)) {
            // This app is skipped. The other homes are tried in order until one starts.
            if (ri.activityInfo.packageName.equals(getPackageName())) continue;
            try {
                startActivity(new Intent(home).setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Throwable t) {
                Log.w("YecaiHome", "系统桌面打不开: " + t);
            }
        }
        showToast("没找到系统桌面");
    }

    /** Restarts the process; the system brings home back as the default launcher. */
    public void restartLauncher() {
        // The start is requested before the process is killed. CLEAR_TASK keeps the old task from
        // coming back.
        startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Process.killProcess(Process.myPid());
    }

    /** The first unlock after start: build the desktop again now that the user's storage is open. */
    public void onFirstUnlock() {
        try {
            // Already unregistered is fine. This receiver is needed only for the first unlock.
            unregisterReceiver(unlockReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        handler.post(new HomeActionTask(this, 1));
    }

    /** After the wallpaper is shown: bring the voice wake service in line with the settings. */
    public void performVoiceAssistantCheck() {
        VoiceController.getInstance(this).checkWakeState();
    }

    public void onBackgroundChanged() {
        dashboard.refreshBackgrounds();
    }
}
