/*
 * Builds the frame that hosts one home-screen slot. The slot holds a windowed app or a widget,
 * with a content area that stacks snapshot, thumbnail, loading overlay and message panel, and a
 * drag handle and floating toolbar drawn above it. Flags such as live, previewing, waitingThumb,
 * thumbVisible, parked and stageThumb are changed by the setters and combined in
 * updateContentVisibility to decide whether the embedded contentView shows. updateWindowState maps
 * the state number of the Card registered for the package onto those layers. A tap inside hitRect
 * before touchDeadline is intercepted and finished in onTouchEvent, which clicks a registered
 * target or opens the toolbar; a delayed task hides the toolbar again.
 */
package launcher.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrerex.launcher.HomeActivity;

import java.util.ArrayList;

import app.engine.Card;
import app.engine.CardEngine;
import app.engine.FloatMapManager;
import app.action.AppRepository;
import app.action.LauncherUtils;
import app.action.MapLaunchHelper;
import app.launcher.AppUtils;
import app.launcher.ClickDispatcher2;
import app.launcher.HomeActions;
import app.launcher.LyricCache;
import app.launcher.ScheduledTask;
import app.launcher.PendingTimeoutTask;
import app.launcher.TaskCallback;
import app.desktop.WidgetSpec;
import app.ui.UiStyle;
import app.ui.WallpaperRenderer;
import app.shell.ResizeCompat;
import app.widget.ScaledLayout;
import app.widget.ShortcutEditor;
import app.settings.TouchRouter;

/** 窗口 apk 的内容外框:圆角裁切 + 阴影、焦点色边 + 悬浮工具条、缩略图接力层、失败/空白提示层、可拖拽工具条 */
public final class WindowFrame extends FrameLayout {

    /**
     * When true, layoutToolbarButtons starts with room reserved for the lock icon and drops it
     * first if space runs out.
     */
    public boolean locked;
    /**
     * Set by layoutToolbarButtons when compact is on but the back and refresh buttons had to be
     * hidden; cleared by onSizeChanged if the width changes while the toolbar is hidden.
     */
    public boolean overflowShown;
    public String label;
    /**
     * Card asked for snapshots and frozen while previewing; runWhenReady and setWindowOnTop skip
     * snapshot requests when it is null.
     */
    public Card window;
    /**
     * Embedded content; updateContentVisibility toggles it between VISIBLE and INVISIBLE, and
     * several setters forward settings when it is a ShortcutEditor, ScaledLayout or SurfaceView.
     */
    public View contentView;
    public boolean focused;
    public boolean highlighted;
    /**
     * Gates the drag bar, window state updates and hasWindow; nothing in this class sets it.
     */
    public boolean live;
    public boolean inWindowMode;
    public boolean hintShown;
    /**
     * True while setPreviewing(true) holds the loading overlay over frozen content; keeps
     * updateWindowState from hiding that overlay.
     */
    public boolean previewing;
    /**
     * Uptime in milliseconds until which a touch-down inside hitRect is intercepted; zero disables
     * it, and any touch-down or showToolbar resets it to zero.
     */
    public long touchDeadline;
    /**
     * Set when onInterceptTouchEvent steals a gesture, so onTouchEvent handles the rest of that
     * gesture itself until UP or CANCEL.
     */
    public boolean touchConsumed;
    /**
     * Stage thumbnail mode: hides toolbar, drag bar and the drop-hint text, and is the only case
     * that gets elevation.
     */
    public boolean stageThumb;
    /**
     * Requested thumbnail state as passed to setThumbVisible; compared with thumbVisible to tell
     * whether a thumbnail is still pending.
     */
    public boolean waitingThumb;
    public boolean thumbVisible;
    public TextView hintView;
    /**
     * Set while the SurfaceView content is z-ordered on top; only then does leaving on-top
     * schedule topResetTask.
     */
    public boolean onTopPending;
    /**
     * While parked, updateContentVisibility will not bring back content that is already invisible.
     */
    public boolean parked;
    public boolean hintSuppressed;
    public int retryCount;
    /**
     * Counter bumped whenever a pending reveal is dropped or a new one starts; the reveal runnable
     * is created with the value current at that time.
     */
    public int generation;
    /**
     * The card frozen on entering preview, kept separately so the same card is unfrozen on exit
     * even if window changes in between.
     */
    public Card pendingWindow;
    /**
     * True from the end of a preview until the reveal completes; keeps the loading overlay up in
     * the drawn state.
     */
    public boolean awaitingRelease;
    public LinearLayout normalActions;
    public LinearLayout stageActions;
    /**
     * Cache key of the last styling applied; applyStyle skips rebuilding drawables when the new
     * key matches.
     */
    public String styleKey;
    /**
     * When true the toolbar tries to show back and refresh buttons as well.
     */
    public boolean compact;
    /**
     * Percentage 0..100 of bar transparency; applyStyle clamps it, and values at or below zero
     * also give a flat face in updateElevation.
     */
    public int barTransparency = 60;
    public WidgetSpec appInfo = new WidgetSpec();
    public boolean edgeMode = true;
    public final HomeTask settleTask = new HomeTask(this, 2);
    public final LyricCache layoutTask = new LyricCache(this);
    public final ScheduledTask hintTask = new ScheduledTask(this, 7);
    public final HomeTask autoHideTask = new HomeTask(this, 3);
    /**
     * Area, in this view's coordinates, where an early touch-down is intercepted; see
     * touchDeadline.
     */
    public final Rect hitRect = new Rect();
    /**
     * Parallel to targetRects: index i of one list pairs with index i of the other, and
     * onTouchEvent clicks the first view whose rectangle holds the release point.
     */
    public final ArrayList<View> targetViews = new ArrayList<>();
    public final ArrayList<Rect> targetRects = new ArrayList<>();
    public final HomeTask dragHideTask = new HomeTask(this, 4);
    public final HomeTask hintHideTask = new HomeTask(this, 5);
    public final HomeTask topResetTask = new HomeTask(this, 6);

    public int slot;
    public final CardEngine windowRegistry;
    public final AppRepository iconLoader;
    public final HomeActions callbacks;
    public final FrameLayout contentFrame;
    public final ImageView snapshot;
    public final ImageView thumbnail;
    /** 窗口内容还没就绪时盖住的加载层 */
    public final FrameLayout loadingOverlay;
    public final ImageView loadingIcon;
    public final TextView statusText;
    public final LinearLayout errorPanel;
    public final TextView errorText;
    public final LinearLayout errorActions;
    public final FrameLayout dragBar;
    public final View handle;
    public final LinearLayout toolbar;
    public final ImageView titleIcon;
    public final TextView titleView;
    public final ImageView lockIcon;
    public final FrameLayout backButton;
    public final FrameLayout refreshButton;
    public final ImageView maximizeIcon;
    public final FrameLayout maximizeButton;
    public final FrameLayout moreButton;

    /**
     * Child order sets drawing order: inside contentFrame the snapshot sits below the thumbnail,
     * then the loading overlay, then the message panel; the drag bar and toolbar are added to this
     * frame after contentFrame, so they draw above all content.
     */
    public WindowFrame(HomeActivity activity, int slot, CardEngine windowRegistry,
                        AppRepository iconLoader, HomeActions callbacks) {
        super(activity);
        this.slot = slot;
        this.windowRegistry = windowRegistry;
        this.iconLoader = iconLoader;
        this.callbacks = callbacks;
        this.contentFrame = new FrameLayout(activity);
        addView(contentFrame, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

        snapshot = new ImageView(activity);
        snapshot.setScaleType(ImageView.ScaleType.CENTER_CROP);
        snapshot.setVisibility(GONE);
        contentFrame.addView(snapshot, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

        thumbnail = new ImageView(activity);
        thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
        thumbnail.setVisibility(GONE);
        contentFrame.addView(thumbnail, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

        loadingOverlay = new FrameLayout(activity);
        loadingOverlay.setVisibility(GONE);
        // Clickable so taps on the overlay are handled here and do not fall through to the content
        // beneath.
        loadingOverlay.setClickable(true);
        loadingOverlay.setOnClickListener(new ClickDispatcher2(29,this,windowRegistry));
        loadingIcon = new ImageView(activity);
        loadingIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        loadingOverlay.addView(loadingIcon,
                new FrameLayout.LayoutParams(
                        UiStyle.dpToPx(activity, 64), UiStyle.dpToPx(activity, 64),
                        Gravity.CENTER));
        statusText = UiStyle.createTextView(activity, "", 14, UiStyle.disabledColor);
        statusText.setGravity(Gravity.CENTER);
        statusText.setMaxLines(2);
        final int sp = UiStyle.dpToPx(activity, 16);
        statusText.setPadding(sp, 0, sp, 0);
        final FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        // Centered like the 64 dp icon but pushed 120 dp down, so the status text sits below the
        // icon instead of over it.
        slp.topMargin = UiStyle.dpToPx(activity, 120);
        loadingOverlay.addView(statusText, slp);
        contentFrame.addView(loadingOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        errorPanel = new LinearLayout(activity);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setVisibility(GONE);
        errorText = UiStyle.createTextView(activity, "", 15, UiStyle.disabledColor);
        errorText.setGravity(Gravity.CENTER);
        errorPanel.addView(errorText);
        errorActions = new LinearLayout(activity);
        errorActions.setOrientation(LinearLayout.HORIZONTAL);
        errorActions.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams eap = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        eap.topMargin = UiStyle.dpToPx(activity, 16);
        errorPanel.addView(errorActions, eap);
        contentFrame.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        dragBar = new FrameLayout(activity);
        handle = new View(activity);
        handle.setBackground(createHandleBackground(true));
        dragBar.addView(handle, new FrameLayout.LayoutParams(
                UiStyle.dpToPx(activity, 30), UiStyle.dpToPx(activity, 8), Gravity.CENTER));
        dragBar.setContentDescription("窗口工具条");
        final GestureDetector gestureDetector =
                new GestureDetector(activity, new PanelGestureListener(WindowFrame.this, callbacks));
        // Drag bar touches go through the router together with the gesture detector built above,
        // so drags and taps on the handle share one listener.
        dragBar.setOnTouchListener(new TouchRouter(WindowFrame.this, gestureDetector, 1));
        dragBar.setVisibility(GONE);
        addView(dragBar, new LayoutParams(UiStyle.dpToPx(activity, 96),
                UiStyle.dpToPx(activity, 32), Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        // 顶部悬浮工具条:图标 + 名字 + 锁 + 返回/刷新 + 放大/还原 + 更多
        toolbar = new LinearLayout(activity);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(UiStyle.dpToPx(activity, 12), 0, UiStyle.dpToPx(activity, 4), 0);
        toolbar.setBackground(UiStyle.createStrokedDrawable(activity,
                (UiStyle.panelColor & 0x00ffffff) | 0xf2000000, 24f, UiStyle.trackColor, 1f));
        toolbar.setElevation(UiStyle.dpToPx(activity, 6));
        toolbar.setClickable(true);

        titleIcon = new ImageView(activity);
        toolbar.addView(titleIcon, new LinearLayout.LayoutParams(
                UiStyle.dpToPx(activity, 22), UiStyle.dpToPx(activity, 22)));

        titleView = UiStyle.createBoldTextView(activity, "", 14, UiStyle.inactiveTextColor);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        final LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        tLp.leftMargin = UiStyle.dpToPx(activity, 8);
        toolbar.addView(titleView, tLp);

        lockIcon = UiStyle.createTintedImage(activity,
                cn.elrerex.launcher.qcom.R.drawable.ic_lock, UiStyle.highlightColor);
        final LinearLayout.LayoutParams liLp = new LinearLayout.LayoutParams(
                UiStyle.dpToPx(activity, 14), UiStyle.dpToPx(activity, 14));
        liLp.leftMargin = UiStyle.dpToPx(activity, 6);
        toolbar.addView(lockIcon, liLp);
        final View spacer = new View(activity);
        toolbar.addView(spacer, new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 6), 1));

        backButton = UiStyle.createIconButton(activity,
                cn.elrerex.launcher.qcom.R.drawable.ic_back, UiStyle.inactiveTextColor,
                44, 22, new CardClickListener(WindowFrame.this, callbacks, 1));
        toolbar.addView(backButton, new LinearLayout.LayoutParams(
                UiStyle.dpToPx(activity, 44), UiStyle.dpToPx(activity, 44)));

        refreshButton = UiStyle.createIconButton(activity,
                cn.elrerex.launcher.qcom.R.drawable.ic_refresh, UiStyle.inactiveTextColor,
                44, 20, new CardClickListener(WindowFrame.this, callbacks, 2));
        refreshButton.setContentDescription("重新载入");
        toolbar.addView(refreshButton, new LinearLayout.LayoutParams(
                UiStyle.dpToPx(activity, 44), UiStyle.dpToPx(activity, 44)));

        maximizeButton = UiStyle.createIconButton(activity,
                cn.elrerex.launcher.qcom.R.drawable.ic_maximize, UiStyle.inactiveTextColor,
                44, 20, new CardClickListener(WindowFrame.this, callbacks, 3));
        // Relies on the icon being the first child of the button built by createIconButton;
        // setMaximized swaps the image on this view.
        maximizeIcon = (ImageView) maximizeButton.getChildAt(0);
        toolbar.addView(maximizeButton, new LinearLayout.LayoutParams(
                UiStyle.dpToPx(activity, 44), UiStyle.dpToPx(activity, 44)));

        moreButton = UiStyle.createIconButton(activity,
                cn.elrerex.launcher.qcom.R.drawable.ic_more, UiStyle.inactiveTextColor,
                44, 22, new CardClickListener(WindowFrame.this, callbacks, 0));
        toolbar.addView(moreButton, new LinearLayout.LayoutParams(
                UiStyle.dpToPx(activity, 44), UiStyle.dpToPx(activity, 44)));

        toolbar.setVisibility(GONE);
        final LayoutParams tblp = new LayoutParams(WRAP_CONTENT,
                UiStyle.dpToPx(activity, 48), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        tblp.topMargin = UiStyle.dpToPx(activity, 6);
        addView(toolbar, tblp);

        // Clips children to the outline of the rounded background set in applyStyle, so content
        // corners follow the frame.
        setClipToOutline(true);
        // Runs once with the default empty spec, which takes the plain branch; later setters call
        // it again as state changes.
        applyStyle();
    }

    /**
     * Chooses between a plain transparent frame and a rounded surface with an optional stroke,
     * building drawables only when the computed key differs from styleKey.
     */
    public final void applyStyle() {
        final Context context = getContext();
        // Empty specs, bars and apps needing compat mode get no surface or stroke of their own.
        final boolean plain = appInfo.isEmptySpec() || appInfo.isBar() || isCompatRequired();
        final boolean hot = !plain && highlighted;
        // 透明度 0..100 换算成背景 alpha
        final int alpha = Math.round((100 - Math.max(0, Math.min(100, barTransparency))) * 255 / 100f);
        // The key holds widget alpha, highlight or edge mode and the three theme colors, so a
        // theme change or a new transparency forces a rebuild; highlight wins over edge mode.
        final String key = plain ? "plain"
                : (appInfo.isWidget() ? AppUtils.concat("w", alpha) : "a") + (hot ? "+hi" : edgeMode ? "+edge" : "")
                + "|" + UiStyle.surfaceColor + "|" + UiStyle.highlightColor + "|" + UiStyle.trackColor;
        // Same look as last time: only elevation may have changed, since it also depends on
        // stageThumb.
        if (key.equals(styleKey)) {
            updateElevation();
            return;
        }
        styleKey = key;
        if (plain) {
            setBackground(UiStyle.createRoundedDrawable(context, 0x00000000,
                    14f));
            setForeground(null);
            updateElevation();
            return;
        }
        if (appInfo.isWidget()) {
            // Widgets take surfaceColor's RGB with the computed alpha in the top byte; apps get
            // the opaque surface color.
            setBackground(UiStyle.createRoundedDrawable(context,
                    (alpha << 24) | (UiStyle.surfaceColor & 0x00ffffff), 14f));
        } else {
            setBackground(UiStyle.createRoundedDrawable(context, UiStyle.surfaceColor, 14f));
        }
        updateElevation();
        // Highlighted frames get a 1.5 px stroke in a highlight color tinted toward the surface;
        // edge mode alone gets a 1 px stroke in the track color; otherwise there is no foreground.
        setForeground((hot || edgeMode)
                ? UiStyle.createStrokedDrawable(context, 0, 14f,
                        hot ? WallpaperRenderer.tintColor(UiStyle.highlightColor, 55, UiStyle.surfaceColor)
                                : UiStyle.trackColor,
                        hot ? 1.5f : 1f)
                : null);
    }

    /**
     * Runs the task now unless a thumbnail is still wanted and the live window is drawn with
     * visible content; in that case a snapshot is requested first and the task goes to its
     * callback. A null task is allowed and just skips running anything.
     */
    public final void runWhenReady(final PendingTimeoutTask task) {
        // 窗口已可见时先取一张快照再执行
        if (waitingThumb && !thumbVisible && live && window != null) {
            // State 2 is the state in which updateWindowState hides the loading overlay, so only
            // then is there content worth snapshotting.
            if (window.getState() == 2 && contentView != null && contentView.getVisibility() == VISIBLE) {
                window.requestSnapshot(new TaskCallback(29, this, task));
                return;
            }
        }
        if (task != null) {
            task.run();
        }
    }

    /**
     * Resets the handle to its active dots and restarts the 5 second timer; removing the old
     * callback first keeps repeated calls from queueing several hides.
     */
    public final void showHandle() {
        final HomeTask autoHide = this.dragHideTask;
        removeCallbacks(autoHide);
        final DotsDrawable bg = createHandleBackground(true);
        handle.setBackground(bg);
        postDelayed(autoHide, 5000L);
    }

    /**
     * Builds the empty-slot placeholder; its wording depends on whether apps can be placed, and it
     * stores its intro text in hintView so setStageThumb can hide or show it later.
     */
    public final LinearLayout createDropHint(Context context) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackground(UiStyle.createRipple(context,
                UiStyle.createOutlinedDrawable(context, UiStyle.hintColor, 14f), 14f));
        final ImageView icon = UiStyle.createTintedImage(context,
                cn.elrerex.launcher.qcom.R.drawable.ic_plus, UiStyle.highlightColor);
        layout.addView(icon, new LinearLayout.LayoutParams(UiStyle.dpToPx(context, 40), UiStyle.dpToPx(context, 40)));
        // Without the privileged path the slot only offers widgets, so both title and intro
        // change.
        final boolean mapLane = MapLaunchHelper.isSystemPrivileged();
        final TextView title = UiStyle.createTextView(context,
                mapLane ? "放入应用或组件"
                        : "放组件",
                16, UiStyle.disabledColor);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tlp.topMargin = UiStyle.dpToPx(context, 12);
        layout.addView(title, tlp);
        final TextView intro = UiStyle.createTextView(context,
                mapLane
                        ? "放进去后，点窗口顶部的三个点可以调大小、锁定、换应用"
                        : "歌词、天气、媒体这些直接显示在桌面上；也能放一个点了就全屏打开的应用",
                12, UiStyle.hintColor);
        LinearLayout.LayoutParams ilp = AppUtils.gravityParams(
                intro, Gravity.CENTER, WRAP_CONTENT, WRAP_CONTENT);
        ilp.topMargin = UiStyle.dpToPx(context, 8);
        final int hp = UiStyle.dpToPx(context, 16);
        intro.setPadding(hp, 0, hp, 0);
        // 舞台缩略图态不显示引导语
        intro.setVisibility(stageThumb ? GONE : VISIBLE);
        // Only the most recently built hint is tracked; an older layout's intro will not follow
        // later stage changes.
        hintView = intro;
        layout.addView(intro, ilp);
        layout.setOnClickListener(new ActionClickListener(this, 0));
        layout.setOnLongClickListener(new CardLongClickListener(this, 1));
        return layout;
    }

    /** 空间不够时依次去掉锁图标、标题图标、返回/刷新,最后把按钮缩小 */
    public final void layoutToolbarButtons() {
        final Context context = getContext();
        // Usable width is the frame width minus a 12 dp margin.
        final int avail = getWidth() - UiStyle.dpToPx(context, 12);
        boolean hasTitleIcon = true;
        boolean hasLock = locked;
        boolean hasNav = compact;
        int btnSize = UiStyle.dpToPx(context, 44);
        // Title space is measured once against the starting setup (title icon shown, current lock
        // and nav state, 44 dp buttons); the 8 dp is the title's left margin. Example at density
        // 1, width 400, no lock or nav: avail 388, measured width 132, title room 388 - 132 - 8 =
        // 248.
        final int titleRoom = avail - measureToolbarWidth(true, hasLock, hasNav, btnSize)
                - UiStyle.dpToPx(context, 8);
        final int minClue = UiStyle.dpToPx(context, 36);
        // The title shows only with more than 36 dp of room; in the example 248 passes and the
        // shrinking loop never runs.
        boolean hasClue = titleRoom > minClue;
        // Only when the title does not fit: each step first checks if the current setup fits, then
        // drops, in order, the lock icon, the title icon, the back and refresh pair, and finally
        // shrinks buttons to 36 dp.
        for (int step = 0; !hasClue && step < 4; step++) {
            if (measureToolbarWidth(hasTitleIcon, hasLock, hasNav, btnSize) <= avail) break;
            if (step == 0) hasLock = false;
            else if (step == 1) hasTitleIcon = false;
            else if (step == 2) hasNav = false;
            else btnSize = UiStyle.dpToPx(context, 36);
        }
        // A negative room becomes zero so setMaxWidth never gets a negative value.
        titleView.setMaxWidth(Math.max(0, titleRoom));
        titleView.setVisibility(hasClue ? VISIBLE : GONE);
        lockIcon.setVisibility(hasLock ? VISIBLE : GONE);
        titleIcon.setVisibility(hasTitleIcon ? VISIBLE : GONE);
        // Start padding shrinks from 12 to 4 dp without the title icon, matching what
        // measureToolbarWidth assumes.
        toolbar.setPadding(UiStyle.dpToPx(context, hasTitleIcon ? 12 : 4), 0, UiStyle.dpToPx(context, 4), 0);
        backButton.setVisibility(hasNav ? VISIBLE : GONE);
        refreshButton.setVisibility(hasNav ? VISIBLE : GONE);
        // Marks that compact mode wanted nav buttons but they were dropped for space.
        overflowShown = compact && !hasNav;
        final View[] buttons = { backButton, refreshButton, maximizeButton, moreButton };
        for (final View button : buttons) {
            final ViewGroup.LayoutParams lp = button.getLayoutParams();
            // Only buttons whose width differs from the target are resized, avoiding needless
            // layout passes.
            if (lp.width != btnSize) {
                lp.height = btnSize;
                lp.width = btnSize;
                button.setLayoutParams(lp);
            }
        }
    }

    /**
     * Returns dots in one of two fixed color pairs, picked by the active flag.
     */
    public final DotsDrawable createHandleBackground(final boolean active) {
        return active ? new DotsDrawable(getContext(), -1183256, -12959173)
                : new DotsDrawable(getContext(), -3880253, -9735316);
    }

    /**
     * Cancels the pending auto-hide, fades a visible toolbar over 140 ms, and brings back the drag
     * handle for a live app outside stage mode.
     */
    public final void hideToolbar() {
        removeCallbacks(autoHideTask);
        if (toolbar.getVisibility() == VISIBLE) {
            toolbar.animate().alpha(0f).setDuration(140L).withEndAction(new HomeTask(this, 7)).start();
        }
        if (appInfo.isPackage() && live && !stageThumb) {
            dragBar.setVisibility(VISIBLE);
            showHandle();
        }
    }

    /**
     * Entering preview covers the content with the app icon and freezes the window; leaving it
     * unfreezes and reveals again once the window has drawn. Calls that do not change the state
     * return at once.
     */
    public final void setPreviewing(final boolean preview) {
        if (previewing == preview) {
            return;
        }
        if (preview) {
            // Only app slots with content are previewed; otherwise previewing stays false.
            if (!appInfo.isPackage() || contentView == null) {
                return;
            }
            // A reveal still pending from an earlier preview is dropped by clearing the flag and
            // bumping generation.
            if (awaitingRelease) {
                awaitingRelease = false;
                generation++;
            }
            // Stops any running overlay fade so the alpha set next sticks.
            loadingOverlay.animate().cancel();
            loadingIcon.setImageDrawable(iconLoader.getIcon(appInfo.pkg));
            statusText.setVisibility(GONE);
            loadingOverlay.setBackgroundColor(UiStyle.surfaceColor);
            loadingOverlay.setAlpha(1f);
            loadingOverlay.setVisibility(VISIBLE);
            previewing = true;
            final Card current = window;
            pendingWindow = current;
            if (current != null) {
                current.setFrozen(true);
            }
            updateContentVisibility();
        } else {
            // Cleared before updateContentVisibility so the content can show again under the
            // overlay.
            previewing = false;
            updateContentVisibility();
            if (pendingWindow != null) {
                pendingWindow.setFrozen(false);
            }
            pendingWindow = null;
            awaitingRelease = true;
            // The reveal is built with this fresh generation value and the current window; without
            // a window or for non-app slots it runs immediately.
            final int token = ++generation;
            final Card current = window;
            final ActionRunnable reveal = new ActionRunnable(this, token, current);
            if (current != null && appInfo.isPackage()) {
                current.runWhenDrawn(reveal);
            } else {
                reveal.run();
            }
        }
        previewing = preview;
    }

    /**
     * True only in window mode when the content is a ShortcutEditor in editing mode.
     */
    public final boolean isEmbedded() {
        return inWindowMode && contentView instanceof ShortcutEditor
                && ((ShortcutEditor) contentView).editing;
    }

    /**
     * Builds the notice that picture-in-picture was stopped; the extra variant is smaller and
     * clickable as a whole, while the full variant names the app and adds a retry button.
     */
    public final LinearLayout createHintPanel(final Context context,final String packageName, final boolean extra) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        final int hp = UiStyle.dpToPx(context, extra ? 8 : 20);
        layout.setPadding(hp, hp, hp, hp);

        final ImageView icon = UiStyle.createTintedImage(context,
                cn.elrerex.launcher.qcom.R.drawable.ic_info, UiStyle.iconTint);
        layout.addView(icon, new LinearLayout.LayoutParams(UiStyle.dpToPx(context, extra ? 24 : 36),
                UiStyle.dpToPx(context, extra ? 24 : 36)));
        final TextView title = UiStyle.createBoldTextView(context,
                extra ? "画中画停着" : "画中画先停下了",
                extra ? 13 : 17, UiStyle.inactiveTextColor);
        LinearLayout.LayoutParams tlp = AppUtils.gravityParams(
                title, Gravity.CENTER, WRAP_CONTENT, WRAP_CONTENT);
        tlp.topMargin = UiStyle.dpToPx(context, extra ? 4 : 12);
        layout.addView(title, tlp);
        if (!extra) {
            final TextView body = UiStyle.createTextView(context,
                    "桌面刚才反复重启，多半是这台车和画中画合不来。"+iconLoader.labelOf(packageName)+" 先不在这里打开",
                    13, UiStyle.disabledColor);
            LinearLayout.LayoutParams blp = AppUtils.gravityParams(
                    body, Gravity.CENTER, WRAP_CONTENT, WRAP_CONTENT);
            blp.topMargin = UiStyle.dpToPx(context, 6);
            layout.addView(body, blp);

            final LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT);
            btnLp.topMargin = UiStyle.dpToPx(context, 16);
            layout.addView(UiStyle.createButton(context, "再试一次", true,
                    new ActionClickListener(this, 2)), btnLp);
        } else {
            layout.setOnClickListener(new ActionClickListener(this, 3));
        }
        layout.setContentDescription("画中画先停下了，点再试一次重新打开");
        return layout;
    }

    /**
     * Compat is needed only for app slots when the privileged path is missing and the package is
     * not a map package.
     */
    public final boolean isCompatRequired(){
        return !MapLaunchHelper.isSystemPrivileged()&&appInfo != null && appInfo.isPackage()
                && !FloatMapManager.isMapPackage(appInfo.pkg);
    }

    /**
     * Mirrors the registry card's state onto the snapshot, loading overlay and message layers for
     * a live app slot.
     */
    public final void updateWindowState() {
        // Non-app slots only lose the message panel; a non-live app slot is left as it is.
        if (!appInfo.isPackage() || !live) {
            if (!appInfo.isPackage()) {
                errorPanel.setVisibility(GONE);
            }
            return;
        }
        final Card card = windowRegistry.getCard(appInfo.pkg);
        if (card == null) {
            return;
        }
        // Any pending hint from an earlier call is cancelled before the states below may post it
        // again.
        removeCallbacks(hintTask);
        // Leaving the drawn state while a reveal is pending drops that reveal and makes the
        // overlay fully opaque again.
        if (awaitingRelease && card.getState() != 2) {
            if (awaitingRelease) {
                awaitingRelease = false;
                ++generation;
            }
            loadingOverlay.animate().cancel();
            loadingOverlay.setAlpha(1f);
        }
        switch (card.getState()) {
            // States 1 and 3 show the loading overlay with a status line; 3 uses the restoring
            // text, 1 names the app being opened.
            case 1:
            case 3:
                snapshot.setVisibility(GONE);
                loadingIcon.setImageDrawable(iconLoader.getIcon(appInfo.pkg));
                loadingOverlay.setBackgroundColor(UiStyle.surfaceColor);
                loadingOverlay.setVisibility(VISIBLE);
                errorPanel.setVisibility(GONE);
                statusText.setText(card.getState() == 3
                        ? "正在恢复窗口…" : "正在打开 " + iconLoader.labelOf(appInfo.pkg) + "…");
                statusText.setVisibility(VISIBLE);
                break;
            case 2:
                errorPanel.setVisibility(GONE);
                // The overlay stays during preview or a pending reveal; otherwise the drawn state
                // removes it.
                if (!previewing && !awaitingRelease) {
                    loadingOverlay.setVisibility(GONE);
                }
                // If a snapshot is still shown after drawing, the hint is posted after 600 ms
                // unless it was shown or suppressed.
                if (!hintShown && !hintSuppressed && snapshot.getVisibility() == VISIBLE) {
                    postDelayed(hintTask, 600L);
                }
                // A thumbnail that has been asked for but never arrived gets a 2.5 s hide timer,
                // restarted on each call.
                if (waitingThumb && !thumbVisible) {
                    removeCallbacks(hintHideTask);
                    postDelayed(hintHideTask, 2500L);
                }
                break;
            case 4:
                // Error state: the card's message, or a generic one when null, shown full-size
                // with recovery buttons.
                final String err = card.getError();
                snapshot.setVisibility(GONE);
                if (!previewing) {
                    loadingOverlay.setVisibility(GONE);
                }
                showMessage(err != null ? err : "窗口出错了", false, true);
                break;
            case 5:
            case 6:
                // States 5 and 6 keep the last snapshot, if any, and show a bottom hint: 5 says
                // the app is on the main screen, 6 says it is coming back.
                final Bitmap bitmap = card.getSnapshot();
                if (bitmap != null) {
                    snapshot.setImageBitmap(bitmap);
                    snapshot.setAlpha(1f);
                    snapshot.setVisibility(VISIBLE);
                }
                if (!previewing) {
                    loadingOverlay.setVisibility(GONE);
                }
                showMessage(card.getState() == 5
                        ? iconLoader.labelOf(appInfo.pkg) + " 正在主屏使用"
                        : "正在把 " + iconLoader.labelOf(appInfo.pkg) + " 收回窗口…", true, false);
                break;
            default:
                // State 0 with the package in the wait queue shows a queued message; every other
                // state clears the layers.
                if (card.getState() == 0 && windowRegistry.waitQueue.contains(appInfo.pkg)) {
                    snapshot.setVisibility(GONE);
                    loadingIcon.setImageDrawable(iconLoader.getIcon(appInfo.pkg));
                    loadingOverlay.setBackgroundColor(UiStyle.surfaceColor);
                    loadingOverlay.setVisibility(VISIBLE);
                    errorPanel.setVisibility(GONE);
                    statusText.setText("稍后打开 " + iconLoader.labelOf(appInfo.pkg)
                            + "\n点一下先开它");
                    statusText.setVisibility(VISIBLE);
                }
                else{
                    errorPanel.setVisibility(GONE);
                    snapshot.setVisibility(GONE);
                    if (!previewing) {
                        loadingOverlay.setVisibility(GONE);
                    }
                }
                break;
        }
    }

    /**
     * Resets the thumbnail layer fully, including its alpha and image, and drops the on-top flag
     * with its pending reset.
     */
    public final void clearThumb() {
        removeCallbacks(hintHideTask);
        thumbnail.animate().cancel();
        thumbnail.setVisibility(GONE);
        thumbnail.setAlpha(1f);
        thumbnail.setImageDrawable(null);
        thumbVisible = false;
        removeCallbacks(topResetTask);
        onTopPending = false;
        contentFrame.setBackground(null);
    }

    /**
     * Records whether a thumbnail is wanted and runs onDone when done; a repeated request still
     * runs onDone, waiting for a snapshot if one is still pending.
     */
    public final void setThumbVisible(final boolean visible, final PendingTimeoutTask onDone) {
        if (waitingThumb == visible) {
            if (onDone != null) {
                if (visible && !thumbVisible) {
                    runWhenReady(onDone);
                } else {
                    onDone.run();
                }
            }
            return;
        }
        waitingThumb = visible;
        removeCallbacks(hintHideTask);
        if (visible) {
            // Turning on defers to runWhenReady, which may request a snapshot before onDone runs.
            runWhenReady(onDone);
            return;
        }
        // Turning off shows the content again first, then fades a shown thumbnail after 450 ms
        // over 200 ms; onDone runs right away, before the fade ends.
        final boolean showing = thumbVisible;
        thumbVisible = false;
        updateContentVisibility();
        if (showing) {
            thumbnail.animate().cancel();
            thumbnail.animate().alpha(0f).setStartDelay(450L).setDuration(200L)
                    .withEndAction(new HomeTask(this, 1)).start();
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Shows text in the message panel either as a small bottom hint or as a full panel, and for
     * recoverable errors adds compat, reload and switch-app buttons.
     */
    public final void showMessage(String text, final boolean hint, final boolean recoverable) {
        final Context context = getContext();
        // 应用拒绝进窗口时,按兼容模式的状态补一句说明
        if (recoverable && text != null && text.startsWith("这个应用拒绝在窗口中运行，跑到了主屏")) {
            final String pkg = appInfo != null && appInfo.isPackage() ? appInfo.pkg : null;
            String mapHint = null;
            // The extra explanation is looked up only on SDK 27 or 28 with force-resizable on and
            // a known package.
            if (MapLaunchHelper.isSdk27Or28() && LauncherUtils.isForceResizable(context)
                    && pkg != null && !pkg.isEmpty()) {
                boolean unresizable = false;
                try {
                    final PackageManager pm = context.getPackageManager();
                    final Intent launch = pm.getLaunchIntentForPackage(
                            LauncherUtils.stripUserSuffix(pkg));
                    if (launch != null && launch.getComponent() != null) {
                        final ActivityInfo info = pm.getActivityInfo(launch.getComponent(), 0);
                        // Reads resizeMode by reflection; a value of zero is taken as unresizable,
                        // and any failure in the lookup leaves the flag false.
                        unresizable = ActivityInfo.class.getField("resizeMode").getInt(info) == 0;
                    }
                } catch (final Throwable ignored) {
                }
                if (unresizable) {
                    if (ResizeCompat.isCompatOnBoot(context)) {
                        mapHint = "兼容模式是这次开机后才打开的，这台车机要重启一次才生效，重启后它就能放进窗口。";
                    } else if (context.getSharedPreferences("shell", Context.MODE_PRIVATE)
                            .getInt("compatOnBoot", -2) == -2) {
                        mapHint = "兼容模式开着，可这台车机的系统要重启一次才认。重启后还这样，它在这台车机上只能全屏打开。";
                    }
                }
            }
            if (mapHint != null) {
                text = "这个应用拒绝在窗口中运行，跑到了主屏。" + mapHint;
            }
        }
        errorText.setText(text);
        // Old buttons are removed every time, so a hint message never keeps buttons from an
        // earlier error.
        errorActions.removeAllViews();
        final LayoutParams elp = (LayoutParams) errorPanel.getLayoutParams();
        // Hint mode: a wrap-sized, unclickable pill 40 dp above the bottom with no background.
        if (hint) {
            elp.width = WRAP_CONTENT;
            elp.height = WRAP_CONTENT;
            elp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            elp.topMargin = 0;
            elp.bottomMargin = UiStyle.dpToPx(context, 40);
            errorPanel.setPadding(UiStyle.dpToPx(context, 16), UiStyle.dpToPx(context, 8),
                    UiStyle.dpToPx(context, 16), UiStyle.dpToPx(context, 8));
            errorPanel.setBackground(null);
            errorText.setTextColor(UiStyle.disabledColor);
            errorPanel.setClickable(false);
        } else {
            elp.width = MATCH_PARENT;
            elp.height = MATCH_PARENT;
            elp.gravity = Gravity.CENTER;
            elp.topMargin = 0;
            elp.bottomMargin = 0;
            final int p = UiStyle.dpToPx(context, 24);
            errorPanel.setPadding(p, p, p, p);
            // Full mode fills the frame; recoverable errors get an opaque surface and become
            // clickable, so taps stop at the panel.
            errorPanel.setBackground(recoverable ? UiStyle.createRoundedDrawable(context, UiStyle.surfaceColor, 0f) : null);
            errorText.setTextColor(recoverable ? UiStyle.inactiveTextColor : UiStyle.disabledColor);
            errorPanel.setClickable(recoverable);
        }
        errorPanel.setLayoutParams(elp);
        if (recoverable) {
            // Compat is offered only for the refused-window message when force-resizable is still
            // off; it then becomes the primary button and reload the secondary.
            final boolean offerCompat = text != null
                    && text.startsWith("这个应用拒绝在窗口中运行，跑到了主屏")
                    && !LauncherUtils.isForceResizable(context);
            if (offerCompat) {
                errorActions.addView(UiStyle.createButton(context, "打开兼容模式并重试", true,
                        new ActionClickListener(this, 4)));
            }
            final LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT);
            if (offerCompat) {
                rp.leftMargin = UiStyle.dpToPx(context, 12);
            }
            errorActions.addView(UiStyle.createButton(context, "重新载入", !offerCompat,
                    new ActionClickListener(this, 5)), rp);
            final LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT);
            cp.leftMargin = UiStyle.dpToPx(context, 12);
            errorActions.addView(UiStyle.createButton(context, "换一个应用", false,
                    new ActionClickListener(this, 6)), cp);
        }
        errorPanel.setVisibility(VISIBLE);
    }

    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent ev) {
        // The deadline is one-shot: it is cleared on any touch-down, and the gesture is stolen
        // only if the toolbar is hidden and the point is inside hitRect.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && touchDeadline > 0) {
            final boolean hit = SystemClock.uptimeMillis() < touchDeadline
                    && toolbar.getVisibility() != VISIBLE
                    && hitRect.contains((int) ev.getX(), (int) ev.getY());
            touchDeadline = 0;
            if (hit) {
                touchConsumed = true;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Only width changes matter, since the toolbar layout depends on width alone.
     */
    @Override
    public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == oldw) {
            return;
        }
        if (toolbar.getVisibility() == VISIBLE) {
            // The re-layout is posted so it runs after this size pass.
            post(new HomeTask(this, 0));
        } else {
            overflowShown = false;
        }
    }

    /**
     * While a stolen gesture is active every event is consumed; on release the first target
     * rectangle holding the point is clicked, or the toolbar is shown if none does.
     */
    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        if (!touchConsumed) {
            return super.onTouchEvent(event);
        }
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            touchConsumed = false;
            View hit = null;
            for (int i = 0; i < targetRects.size() && hit == null; i++) {
                if (targetRects.get(i).contains((int) event.getX(), (int) event.getY())) {
                    hit = targetViews.get(i);
                }
            }
            if (hit != null) {
                hit.performClick();
            } else {
                showToolbar();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            touchConsumed = false;
        }
        return true;
    }

    /**
     * Lays out the buttons for the current width, slides the toolbar in from 8 dp above over 160
     * ms if hidden, and restarts the 4 second auto-hide.
     */
    public final void showToolbar() {
        if (stageThumb) {
            return;
        }
        touchDeadline = 0;
        layoutToolbarButtons();
        if (toolbar.getVisibility() != VISIBLE) {
            toolbar.setAlpha(0f);
            toolbar.setTranslationY(-UiStyle.dpToPx(getContext(), 8f));
            toolbar.setVisibility(VISIBLE);
            toolbar.animate().alpha(1f).translationY(0f).setDuration(160L).start();
        }
        // INVISIBLE rather than GONE keeps the drag bar's space while the toolbar covers it.
        dragBar.setVisibility(INVISIBLE);
        removeCallbacks(autoHideTask);
        postDelayed(autoHideTask, 4000L);
        final int slotIndex = slot;
        // Tells the activity which slot was touched.
        callbacks.activity.onSlotChanged(slotIndex);
    }

    /**
     * True only for a live slot with content attached.
     */
    public final boolean hasWindow() {
        return live && contentView != null;
    }

    /**
     * Content shows only when the frame is visible and neither preview nor thumbnail covers it;
     * INVISIBLE keeps its size and surface for a later reveal.
     */
    public final void updateContentVisibility() {
        if (contentView == null) {
            return;
        }
        boolean show = getVisibility() == VISIBLE && !previewing && !thumbVisible;
        // 停靠时不让原本不可见的内容重新出现
        if (show && parked && live && contentView.getVisibility() != VISIBLE) {
            show = false;
        }
        contentView.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public final void updateElevation() {
        // Reads as (not widget and no compat) or transparency at most zero.
        final boolean flatFace = !appInfo.isWidget() && !isCompatRequired() || barTransparency <= 0;
        // Elevation of 3 dp is given only in stage thumbnail mode with a flat face; every other
        // case has none.
        setElevation(stageThumb && flatFace ? UiStyle.dpToPx(getContext(), 3f) : 0f);
    }

    /**
     * Forwards the value to a ShortcutEditor and restyles only widgets, since only the widget
     * style key holds the alpha.
     */
    public void setBarTransparency(final int transparency) {
        barTransparency = transparency;
        if (contentView instanceof ShortcutEditor) {
            ((ShortcutEditor) contentView).setTransparency(transparency);
        }
        if (appInfo.isWidget()) {
            applyStyle();
        }
    }

    /**
     * Starting a drag hides toolbar and handle and cancels their timers; ending it brings the
     * handle back for a live app outside stage mode; preview follows the drag either way.
     */
    public void setDragging(final boolean showDrop) {
        if (showDrop) {
            removeCallbacks(autoHideTask);
            removeCallbacks(dragHideTask);
            toolbar.animate().cancel();
            toolbar.setVisibility(GONE);
            dragBar.setVisibility(GONE);
        } else if (appInfo.isPackage() && live && !stageThumb) {
            dragBar.setVisibility(VISIBLE);
            showHandle();
        }
        setPreviewing(showDrop);
    }

    /**
     * Edge mode changes the stroke and is forwarded to a ShortcutEditor.
     */
    public void setEdge(final boolean edge) {
        if (edgeMode == edge) {
            return;
        }
        edgeMode = edge;
        if (contentView instanceof ShortcutEditor) {
            ((ShortcutEditor) contentView).setEdge(edge);
        }
        applyStyle();
    }

    public void setFocused(final boolean focused) {
        if (this.focused == focused) {
            return;
        }
        this.focused = focused;
        applyStyle();
    }

    /**
     * Swaps icon and content description on the button that holds maximizeIcon.
     */
    public void setMaximized(final boolean maximized) {
        maximizeIcon.setImageResource(maximized
                ? cn.elrerex.launcher.qcom.R.drawable.ic_restore : cn.elrerex.launcher.qcom.R.drawable.ic_maximize);
        ((View) maximizeIcon.getParent()).setContentDescription(maximized ? "还原" : "放大");
    }

    /**
     * Only unparking refreshes visibility; parking leaves the content as it is.
     */
    public void setParked(final boolean parked) {
        if (this.parked == parked) {
            return;
        }
        this.parked = parked;
        if (!parked) {
            updateContentVisibility();
        }
    }

    public void setSlotIndex(final int slot) {
        this.slot = slot;
    }

    /**
     * Entering stage mode hides the hint text, toolbar and handle; leaving brings back the handle
     * for a live app. Both ways update the stage buttons and elevation.
     */
    public void setStageThumb(final boolean stageThumb) {
        if (this.stageThumb == stageThumb) {
            return;
        }
        this.stageThumb = stageThumb;
        if (hintView != null) {
            hintView.setVisibility(stageThumb ? GONE : VISIBLE);
        }
        if (contentView instanceof ScaledLayout) {
            ((ScaledLayout) contentView).setActive(stageThumb);
        }
        updateStageButtons();
        if (stageThumb) {
            removeCallbacks(autoHideTask);
            toolbar.animate().cancel();
            toolbar.setVisibility(GONE);
            dragBar.setVisibility(GONE);
        } else if (appInfo.isPackage() && live) {
            dragBar.setVisibility(VISIBLE);
            showHandle();
        }
        updateElevation();
    }

    /**
     * Keeps the content's visibility in step with the frame, since updateContentVisibility reads
     * getVisibility.
     */
    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        updateContentVisibility();
    }

    /**
     * Only SurfaceView content is reordered; bringing it on top also requests a snapshot of the
     * window.
     */
    public void setWindowOnTop(final boolean onTop) {
        if (!(contentView instanceof SurfaceView)) {
            return;
        }
        final SurfaceView surface = (SurfaceView) contentView;
        if (onTop) {
            onTopPending = true;
            removeCallbacks(topResetTask);
            surface.setZOrderOnTop(true);
            if (window != null) {
                window.requestSnapshot(new ImageLoadCallback(this, 1));
            }
        } else {
            surface.setZOrderOnTop(false);
            // The reset is scheduled 500 ms later and only if an on-top request was still pending.
            if (onTopPending) {
                onTopPending = false;
                removeCallbacks(topResetTask);
                postDelayed(topResetTask, 500L);
            }
        }
    }

    /**
     * Needs both rows; exactly one is visible: stage actions in stage mode, normal actions
     * otherwise.
     */
    public final void updateStageButtons() {
        if (normalActions != null && stageActions != null) {
            normalActions.setVisibility(stageThumb ? GONE : VISIBLE);
            stageActions.setVisibility(!stageThumb ? GONE : VISIBLE);
        }
    }

    /** 工具条在给定配置下除标题外所占的宽度 */
    public final int measureToolbarWidth(final boolean hasTitleIcon, final boolean hasLock,
                                         final boolean hasNav, final int btnSize) {
        final Context context = getContext();
        // Start padding of 12 or 4 dp plus 4 dp end padding and the 6 dp spacer, plus 22 dp for
        // the title icon when present.
        final int start = UiStyle.dpToPx(context, hasTitleIcon ? 12 : 4);
        final int padded = UiStyle.dpToPx(context, 4) + start;
        int fixed = UiStyle.dpToPx(context, 6) + padded;
        if (hasTitleIcon) {
            fixed += UiStyle.dpToPx(context, 22);
        }
        // Nav adds back and refresh to maximize and more, giving 4 buttons instead of 2; the lock
        // adds 20 dp (14 dp icon and 6 dp margin).
        return btnSize * (hasNav ? 4 : 2) + (hasLock ? fixed + UiStyle.dpToPx(context, 20) : fixed);
    }
}
