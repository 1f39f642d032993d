/*
 * Builds and drives a full-screen home dashboard. A backdrop sits at the bottom, with a content
 * layer above it that holds one container per widget kind. Each container goes either into one of
 * nine grid cells or into a free-positioned strip. The editing bars, the transport popup and an
 * immersive music panel sit on top. The update methods read the media, lyric, weather, navigation
 * and GPS sources, write text and images, then call setSlotVisible and scheduleLayout. applyConfig
 * pushes settings into anchors, scales and positions before rebuildPanels and refreshAll run.
 * setLive attaches or detaches every listener. Horizontal touch drags feed dragBy and
 * applyProgress, and finishSwipe and animateExpand settle the final state.
 */
package launcher.ui;

import app.action.DailyForecast;
import app.action.Finishable;
import app.action.GnssHub;
import app.action.GpsState;
import app.action.LyricController;
import app.action.MapLaunchHelper;
import app.action.MediaSessionHub;
import app.action.NaviCache;
import app.action.NaviInfo;
import app.action.TimedProgress;
import app.action.Updatable;
import app.action.Updatable2;
import app.action.WeatherRepo;
import app.action.WeatherResponse;

import app.desktop.LayoutConfig;
import app.desktop.LyricStyle;
import app.desktop.RecipeStore;

import app.launcher.ActionRunnable3;
import app.launcher.ActionTask2;
import app.launcher.AnimatorUpdateDispatcher;
import app.launcher.ClickDispatcher;
import app.launcher.EventReceiver;
import app.launcher.HomeActions;
import app.launcher.AppUtils;
import app.launcher.LyricCache;
import app.launcher.MultiCallback;
import app.launcher.ViewUpdateTask;

import app.pet.SpeedListener;

import app.settings.MultiClickListener;

import app.ui.ColorPickerView;
import app.ui.UiStyle;
import app.ui.WallpaperRenderer;

import app.widget.DestinationCard;
import app.widget.LyricView;
import app.widget.MarqueeTextView2;

import input.MathUtil;
import input.MiscUtils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

// 桌面视图：模块 View 创建、内容刷新、编辑模式交互、左右滑屏手势与切换动画。
public final class DashboardView extends FrameLayout implements Updatable2, Updatable, Finishable {
    /**
     * Nine column/row pairs in dp. Only the first value of the pair at gridIndex is read, as the
     * content layer's resting horizontal translation in resetTransforms and applyProgress.
     */
    public static final int[][] gridOffsets = new int[][]{{0, 0}, {3, 0}, {3, 3}, {0, 3}, {-3, 3}, {-3, 0}, {-3, -3}, {0, -3}, {3, -3}};
    /**
     * Indexed by forecast day 0 to 2; updateForecast caps the day count at three, so the index
     * never runs past this array.
     */
    public static final String[] dayLabels = new String[]{"今天", "明天", "后天"};
    public boolean colorPanelOpen;
    /**
     * Non-null only while the advanced colour picker is open for that widget kind; selectSlot
     * clears it and schedules a layout pass when it was set.
     */
    public String pickingSlot;
    /**
     * Seeded when the advanced picker opens, from the picker's hue and brightness with saturation
     * fixed at 0.85 and full alpha.
     */
    public int pickedColor;
    /**
     * Transition position between the dashboard (0) and the music panel (1); applyProgress writes
     * it, and computeVisibleState treats only the exact endpoints as a resting state.
     */
    public float expandProgress;
    /**
     * Running expand/collapse animation, or null. dragBy, animateExpand and setLive take it out of
     * the field before cancelling it, so its listener cannot act on a replaced animator.
     */
    public ValueAnimator slideAnimator;
    /**
     * Radius last handed to RenderEffect; applyBlur skips any new radius within 0.5 of it to avoid
     * rebuilding the effect every frame.
     */
    public float blurRadius;
    /**
     * X position where the current horizontal drag was recognised; drag distance is measured from
     * here, not from downX, so the touch slop is not counted as movement.
     */
    public float touchStartX;
    /**
     * Obtained on ACTION_DOWN only while neither editing nor expanded, reused by clearing it, and
     * recycled and nulled after a drag ends on ACTION_UP.
     */
    public VelocityTracker velocityTracker;
    /**
     * GpsState taken from GnssHub when speed listening starts; it is not cleared when listening
     * stops, so updateSpeed keeps reading the last state.
     */
    public GpsState speedTracker;
    public boolean speedListening;
    /**
     * Last over-speed verdict from updateSpeed; only a change in it schedules a layout pass.
     */
    public boolean overSpeed;
    /**
     * Widget kind selected in edit mode, or null when nothing is selected; buildEditPanel shows a
     * different bar for each case.
     */
    public String editingKey;
    public LayoutConfig config;
    /**
     * True when widgets are placed in navStrip from slotBounds; false when they are stacked in the
     * nine grid cells by slotGravities.
     */
    public boolean customLayout;
    /**
     * Set when the positions in slotBounds differ from those stored in the config, for example
     * after a grid snapshot or an orientation fallback; exitEdit reloads from config when it is
     * set.
     */
    public boolean layoutDirty;
    /**
     * Kind whose scale was changing when savedScales was captured.
     */
    public String savedKey;
    /**
     * Strip rectangles of every visible free-positioned slot, captured just before a scale change
     * in custom layout.
     */
    public HashMap<String, RectF> savedScales;
    /**
     * Mirrors the last value passed to setLive; listeners, posted refreshes and visibility
     * reporting all check it.
     */
    public boolean attached;
    public boolean editing;
    public boolean expanded;
    public boolean themePanelOpen;
    public boolean dragging;
    /**
     * Set after an edge swipe opens the overlay menu, so the rest of that gesture is consumed
     * without reaching drag or long-press handling.
     */
    public boolean swallowTouch;
    /**
     * Row index into gridOffsets; its first value sets the content layer's horizontal offset.
     */
    public int gridIndex;
    public float downX;
    public float downY;
    /**
     * True from ACTION_DOWN until the finger moves past the slop, a drag starts or the gesture
     * ends. Outside edit mode it gates the 600 ms long-press; inside edit mode it marks a plain
     * tap.
     */
    public boolean longPressPending;
    /**
     * Set by loadScales when the current orientation has no saved positions and the other
     * orientation's positions were borrowed.
     */
    public boolean fallbackLayout;
    /**
     * Boxed so that null means nothing has been reported yet, which makes the first
     * notifyVisibility call always report.
     */
    public Boolean lastVisibleState;
    /**
     * Re-entrancy guard for refreshGuarded; rebuildPanels can trigger callbacks that would
     * otherwise start another rebuild in the middle of this one.
     */
    public boolean refreshing;
    /**
     * Counts delayed retries of snapshotGridLayout while the strip has no size yet; retries stop
     * after ten.
     */
    public int retryCount;
    /**
     * Grid cells indexed row*3+column, so index 0 is top-start and index 8 is bottom-end.
     */
    public final LinearLayout[] gridCells = new LinearLayout[9];
    /**
     * Maps each widget kind to its content view in WIDGET_KINDS order. Any kind outside the nine
     * named cases in the constructor maps to shortcutBlock.
     */
    public final LinkedHashMap<String, View> slotViews = new LinkedHashMap<>();
    public final SpeedListener speedUpdater = new SpeedListener(this, 1);
    public final PageHolder tickReceiver = new PageHolder(this);
    /**
     * One ScaledContainer per kind, wrapping the view from slotViews; this container, not the
     * view, is what gets added to cells or to the strip.
     */
    public final LinkedHashMap<String, ScaledContainer> slotContainers = new LinkedHashMap<>();
    /**
     * Base size in sp for each scalable TextView, before uiScale and widget scale are applied.
     * Weak keys let forecast and shortcut views dropped in a rebuild be collected.
     */
    public final WeakHashMap<View, Float> textSizes = new WeakHashMap<>();
    /**
     * Base edge length in dp for scalable icons and controls; scaleViews multiplies it and sets it
     * as both width and height.
     */
    public final WeakHashMap<View, Integer> iconSizes = new WeakHashMap<>();
    /**
     * Widget scale in percent, kept between 50 and 200 by applyConfig and adjustScale; a missing
     * key means 100.
     */
    public final HashMap<String, Integer> scalePercents = new HashMap<>();
    /**
     * Grid anchor 0 to 8 per kind, filled by applyConfig; readers clamp into that range again
     * before indexing gridCells.
     */
    public final HashMap<String, Integer> slotGravities = new HashMap<>();
    /**
     * Saved position per kind for the free strip; element 0 is turned into a column by
     * MathUtil.toCell to pick the horizontal alignment.
     */
    public final HashMap<String, float[]> slotBounds = new HashMap<>();
    public final DelayedTask popupHider = new DelayedTask(this, 2);
    public final DelayedTask longPressRunnable = new DelayedTask(this, 3);
    public final TickRunnable weatherRefresher = new TickRunnable(this, 0);
    public final TickRunnable clockRefresher = new TickRunnable(this, 1);
    public final EventReceiver timeReceiverCallback = new EventReceiver(this, 3);
    public final DelayedTask layoutRunnable = new DelayedTask(this, 4);
    public final DragTouchListener exitRunnable = new DragTouchListener(this);
    /**
     * Sign, +1 or -1, used by applyProgress to pick which way the panel and the content sway
     * during a swipe.
     */
    public int swipeDirection = 1;
    public final MediaSessionHub media;
    public final LyricController lyrics;
    public final WeatherRepo weather;
    public final HomeActions actions;
    public final int touchSlop;
    public final CoverBackdrop wallpaperView;
    public final WeightedRowLayout contentLayout;
    public final ArrangeLayout navStrip;
    public final TextView clockView;
    public final TextView dateView;
    public final TextView tempView;
    public final TextView conditionView;
    public final LinearLayout weatherBlock;
    public final LyricView lyricView, linesView;
    public final LinearLayout lyricBlock;
    public final MarqueeTextView2 songView;
    public final TextView navTitle;
    public final TextView navDistance;
    public final TextView navSubtitle;
    public final TextView navEta;
    public final InterceptLinearLayout navBlock;
    public final TextView speedValue;
    public final TextView speedUnit;
    public final TextView speedLimitText;
    public final InterceptLinearLayout speedBlock;
    public final InterceptLinearLayout forecastBlock;
    public final InterceptLinearLayout mediaBlock;
    public final ImageView coverView;
    public final ImageView playIcon;
    public final InterceptLinearLayout shortcutBlock;
    public final LinearLayout transportBar;
    public final ImageView barPlayIcon;
    public final ImmersiveView musicPanel;
    public final ResizeOverlay slotPicker;
    public final IslandView popupBar, island;
    public final LinearLayout sizeBar;
    public final LinearLayout optionBar;

    /**
     * Builds every view once. The FrameLayout adds them in this order: backdrop, content,
     * transport bar, music panel, slot picker, island, size bar, option bar. Later children draw
     * on top, so the editing bars overlay everything else.
     */
    public DashboardView(HomeActivity activity, MediaSessionHub media, LyricController lyrics, WeatherRepo weather, HomeActions actions) {
        super(activity);
        this.media = media;
        this.lyrics = lyrics;
        this.weather = weather;
        this.actions = actions;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // Lets scaled widgets and their shadows draw past this view's bounds instead of being
        // clipped.
        setClipChildren(false);
        wallpaperView = new CoverBackdrop(activity);
        wallpaperView.tapAction = new ActionRunnable3(19, this, actions);
        addView(wallpaperView, new FrameLayout.LayoutParams(-1, -1));
        contentLayout = new WeightedRowLayout(this, activity);
        contentLayout.setClipChildren(false);
        contentLayout.setClipToPadding(false);
        contentLayout.setPadding(UiStyle.dpToPx(activity, 44f), UiStyle.dpToPx(activity, 30f), UiStyle.dpToPx(activity, 44f), UiStyle.dpToPx(activity, 30f));
        addView(contentLayout, new FrameLayout.LayoutParams(-1, -1));
        // Each cell gets its column from gridGravity and its row from i / 3. For example, i = 5
        // gives row 1 and column 2, so the cell sits at END with CENTER_VERTICAL.
        for (int i = 0; i < 9; i++) {
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setClipChildren(false);
            cell.setGravity(gridGravity(i));
            int row = i / 3;
            int vertical = row == 0 ? Gravity.TOP : row == 1 ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM;
            contentLayout.addView(cell, new FrameLayout.LayoutParams(-2, -2, gridGravity(i) | vertical));
            gridCells[i] = cell;
        }
        // Added after the cells and filling the whole content area; it hosts the containers only
        // when customLayout is on.
        navStrip = new ArrangeLayout(this, activity);
        contentLayout.addView(navStrip, new FrameLayout.LayoutParams(-1, -1));
        Typeface light = Typeface.create("sans-serif-light", Typeface.NORMAL);
        Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        clockView = createTextView(activity, 100f, UiStyle.getDigitsTypeface(activity, light, true));
        registerTextSize(clockView, 100f);
        // Tabular figures give every digit the same width, so the clock text does not shift
        // sideways as the minutes change.
        clockView.setFontFeatureSettings("tnum");
        dateView = createTextView(activity, 18f, medium);
        registerTextSize(dateView, 18f);
        tempView = createTextView(activity, 44f, UiStyle.getDigitsTypeface(activity, light, true));
        registerTextSize(tempView, 44f);
        conditionView = createTextView(activity, 15f, UiStyle.getTypeface(false));
        registerTextSize(conditionView, 15f);
        weatherBlock = new LinearLayout(activity);
        weatherBlock.setOrientation(LinearLayout.VERTICAL);
        weatherBlock.addView(tempView);
        LinearLayout.LayoutParams conditionParams = new LinearLayout.LayoutParams(-2, -2);
        conditionParams.topMargin = UiStyle.dpToPx(activity, 6f);
        weatherBlock.addView(conditionView, conditionParams);
        // Both fields refer to the same LyricView instance.
        linesView = lyricView = new LyricView(activity);
        lyricView.setBaseSizes(28f, 17f);
        lyricBlock = new LinearLayout(activity);
        lyricBlock.setOrientation(LinearLayout.VERTICAL);
        lyricBlock.addView(lyricView, new LinearLayout.LayoutParams(-2, -2));
        Typeface songTypeface = UiStyle.getTypeface(false);
        songView = new MarqueeTextView2(activity);
        songView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f * UiStyle.uiScale);
        songView.setTypeface(songTypeface);
        songView.setIncludeFontPadding(false);
        songView.setTextColor(-854290);
        registerTextSize(songView, 13f);
        lyricBlock.setOnClickListener(new ActionClickListener3(this, 4));
        songView.setOnClickListener(new ActionClickListener3(this, 5));
        navTitle = createTextView(activity, 40f, UiStyle.getTypeface(true));
        registerTextSize(navTitle, 40f);
        navDistance = createTextView(activity, 34f, UiStyle.getDigitsTypeface(activity, light, true));
        registerTextSize(navDistance, 34f);
        navSubtitle = createTextView(activity, 17f, medium);
        registerTextSize(navSubtitle, 17f);
        navEta = createTextView(activity, 13f, UiStyle.getTypeface(false));
        registerTextSize(navEta, 13f);
        // The "dim" tag makes applyColors draw this text at 0.8 alpha, or 0.95 when strongDim is
        // set.
        navEta.setTag("dim");
        navBlock = new InterceptLinearLayout(activity, LinearLayout.VERTICAL);
        LinearLayout navTitleRow = new LinearLayout(activity);
        navTitleRow.setOrientation(LinearLayout.HORIZONTAL);
        navTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        navTitleRow.addView(navTitle);
        LinearLayout.LayoutParams distanceParams = new LinearLayout.LayoutParams(-2, -2);
        distanceParams.leftMargin = UiStyle.dpToPx(activity, 10f);
        navTitleRow.addView(navDistance, distanceParams);
        navBlock.addView(navTitleRow);
        navBlock.addView(navSubtitle, topMarginParams(4, activity));
        navBlock.addView(navEta, topMarginParams(4, activity));
        speedValue = createTextView(activity, 64f, UiStyle.getDigitsTypeface(activity, light, true));
        registerTextSize(speedValue, 64f);
        speedValue.setFontFeatureSettings("tnum");
        speedUnit = createTextView(activity, 16f, UiStyle.getTypeface(false));
        registerTextSize(speedUnit, 16f);
        speedUnit.setTag("dim");
        speedLimitText = createTextView(activity, 13f, UiStyle.getTypeface(false));
        registerTextSize(speedLimitText, 13f);
        speedLimitText.setTag("dim");
        speedBlock = new InterceptLinearLayout(activity, LinearLayout.VERTICAL);
        LinearLayout speedRow = new LinearLayout(activity);
        speedRow.setOrientation(LinearLayout.HORIZONTAL);
        speedRow.setGravity(Gravity.CENTER_VERTICAL);
        speedRow.setGravity(Gravity.BOTTOM);
        speedRow.addView(speedValue);
        LinearLayout.LayoutParams speedUnitParams = new LinearLayout.LayoutParams(-2, -2);
        speedUnitParams.leftMargin = UiStyle.dpToPx(activity, 6f);
        speedUnitParams.bottomMargin = UiStyle.dpToPx(activity, 10f);
        speedRow.addView(speedUnit, speedUnitParams);
        speedBlock.addView(speedRow);
        speedBlock.addView(speedLimitText, topMarginParams(2, activity));
        forecastBlock = new InterceptLinearLayout(activity, LinearLayout.HORIZONTAL);
        mediaBlock = new InterceptLinearLayout(activity, LinearLayout.HORIZONTAL);
        mediaBlock.setGravity(Gravity.CENTER_VERTICAL);
        coverView = new ImageView(activity);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setBackground(UiStyle.createRoundedDrawable(activity, 872415231, 12f));
        coverView.setClipToOutline(true);
        // makeSizedParams also stores the size in iconSizes, so the cover grows and shrinks with
        // the media widget's scale.
        mediaBlock.addView(coverView, makeSizedParams(activity, coverView, 64));
        FrameLayout prevControl = makeControl(activity, cn.elrerex.launcher.qcom.R.drawable.ic_prev, new PanelClickListener(media, 1));
        FrameLayout playButton = new FrameLayout(activity);
        playButton.setBackground(UiStyle.createRippleBackground(activity, 872415231, 30f));
        playIcon = UiStyle.createTintedImage(activity, cn.elrerex.launcher.qcom.R.drawable.ic_play, -854290);
        // Only ImageViews tagged "tint" are recoloured by applyColors; untagged images keep their
        // own colours.
        playIcon.setTag("tint");
        playButton.addView(playIcon, new FrameLayout.LayoutParams(UiStyle.dpToPx(activity, 26f), UiStyle.dpToPx(activity, 26f), Gravity.CENTER));
        iconSizes.put(playIcon, 26);
        playButton.setOnClickListener(new ToolbarClickListener(this, media, 4));
        coverView.setOnClickListener(new ToolbarClickListener(this, media, 0));
        FrameLayout nextControl = makeControl(activity, cn.elrerex.launcher.qcom.R.drawable.ic_next, new PanelClickListener(media, 0));
        LinearLayout.LayoutParams prevParams = makeSizedParams(activity, prevControl, 52);
        prevParams.leftMargin = UiStyle.dpToPx(activity, 12f);
        mediaBlock.addView(prevControl, prevParams);
        LinearLayout.LayoutParams playParams = makeSizedParams(activity, playButton, 56);
        playParams.leftMargin = UiStyle.dpToPx(activity, 4f);
        playParams.rightMargin = UiStyle.dpToPx(activity, 4f);
        mediaBlock.addView(playButton, playParams);
        mediaBlock.addView(nextControl, makeSizedParams(activity, nextControl, 52));
        shortcutBlock = new InterceptLinearLayout(activity, LinearLayout.HORIZONTAL);
        String[] kinds = LayoutConfig.WIDGET_KINDS;
        // Walks the first ten widget kinds and gives each one a view and its own ScaledContainer;
        // WIDGET_KINDS must hold at least ten entries.
        for (int i = 0; i < 10; i++) {
            String kind = kinds[i];
            View widgetView;
            switch (kind) {
                case "nav":
                    widgetView = navBlock;
                    break;
                case "date":
                    widgetView = dateView;
                    break;
                case "song":
                    widgetView = songView;
                    break;
                case "clock":
                    widgetView = clockView;
                    break;
                case "lyric":
                    widgetView = lyricBlock;
                    break;
                case "media":
                    widgetView = mediaBlock;
                    break;
                case "speed":
                    widgetView = speedBlock;
                    break;
                case "forecast":
                    widgetView = forecastBlock;
                    break;
                case "weather":
                    widgetView = weatherBlock;
                    break;
                default:
                    widgetView = shortcutBlock;
                    break;
            }
            slotViews.put(kind, widgetView);
            ScaledContainer container = new ScaledContainer(activity);
            container.scale = 1f;
            container.setClipChildren(false);
            container.addView(widgetView);
            slotContainers.put(kind, container);
        }
        // Floating media controls. They stay hidden until showTransportAt places them next to an
        // anchor, and popupHider is posted to run after three seconds.
        transportBar = new LinearLayout(activity);
        transportBar.setOrientation(LinearLayout.HORIZONTAL);
        transportBar.setGravity(Gravity.CENTER_VERTICAL);
        transportBar.setBackground(UiStyle.createRoundedDrawable(activity, -1290791408, 30f));
        transportBar.setPadding(UiStyle.dpToPx(activity, 8f), UiStyle.dpToPx(activity, 6f), UiStyle.dpToPx(activity, 8f), UiStyle.dpToPx(activity, 6f));
        transportBar.setElevation(UiStyle.dpToPx(activity, 6f));
        transportBar.addView(UiStyle.createIconButton(activity, cn.elrerex.launcher.qcom.R.drawable.ic_prev, -854290, 52, 24, new ToolbarClickListener(this, media, 1)),
                new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 56f), UiStyle.dpToPx(activity, 52f)));
        FrameLayout barPlayButton = new FrameLayout(activity);
        barPlayButton.setBackground(UiStyle.createRippleBackground(activity, Color.TRANSPARENT, 26f));
        barPlayIcon = UiStyle.createTintedImage(activity, cn.elrerex.launcher.qcom.R.drawable.ic_play, -854290);
        barPlayButton.addView(barPlayIcon, new FrameLayout.LayoutParams(UiStyle.dpToPx(activity, 34f), UiStyle.dpToPx(activity, 34f), Gravity.CENTER));
        barPlayButton.setOnClickListener(new ToolbarClickListener(this, media, 2));
        LinearLayout.LayoutParams barPlayParams = new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 52f), UiStyle.dpToPx(activity, 52f));
        barPlayParams.leftMargin = UiStyle.dpToPx(activity, 6f);
        barPlayParams.rightMargin = UiStyle.dpToPx(activity, 6f);
        transportBar.addView(barPlayButton, barPlayParams);
        transportBar.addView(UiStyle.createIconButton(activity, cn.elrerex.launcher.qcom.R.drawable.ic_next, -854290, 52, 24, new ToolbarClickListener(this, media, 3)),
                new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 56f), UiStyle.dpToPx(activity, 52f)));
        transportBar.setVisibility(GONE);
        addView(transportBar, new FrameLayout.LayoutParams(-2, -2));
        // Full-screen panel revealed by a horizontal swipe; it stays GONE while the dashboard
        // rests collapsed.
        musicPanel = new ImmersiveView(activity, media, lyrics, new LyricCache(this));
        musicPanel.setVisibility(GONE);
        addView(musicPanel, new FrameLayout.LayoutParams(-1, -1));
        slotPicker = new ResizeOverlay(this, activity);
        slotPicker.setVisibility(GONE);
        addView(slotPicker, new FrameLayout.LayoutParams(-1, -1));
        // Both fields refer to the same IslandView.
        island = popupBar = new IslandView(activity, media, lyrics);
        FrameLayout.LayoutParams popupBarParams = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        popupBarParams.topMargin = UiStyle.dpToPx(activity, 14f);
        addView(popupBar, popupBarParams);
        sizeBar = new LinearLayout(activity);
        sizeBar.setOrientation(LinearLayout.HORIZONTAL);
        sizeBar.setGravity(Gravity.CENTER_VERTICAL);
        sizeBar.setBackground(UiStyle.createRoundedDrawable(activity, -871361008, 24f));
        sizeBar.setPadding(UiStyle.dpToPx(activity, 18f), UiStyle.dpToPx(activity, 6f), UiStyle.dpToPx(activity, 6f), UiStyle.dpToPx(activity, 6f));
        sizeBar.setElevation(UiStyle.dpToPx(activity, 6f));
        sizeBar.setVisibility(GONE);
        FrameLayout.LayoutParams sizeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        sizeParams.topMargin = UiStyle.dpToPx(activity, 14f);
        addView(sizeBar, sizeParams);
        sizeBar.addOnLayoutChangeListener(new LayoutListener(this, 1));
        optionBar = new LinearLayout(activity);
        optionBar.setOrientation(LinearLayout.HORIZONTAL);
        optionBar.setGravity(Gravity.CENTER_VERTICAL);
        optionBar.setBackground(UiStyle.createRoundedDrawable(activity, -871361008, 24f));
        optionBar.setPadding(UiStyle.dpToPx(activity, 14f), UiStyle.dpToPx(activity, 6f), UiStyle.dpToPx(activity, 6f), UiStyle.dpToPx(activity, 6f));
        optionBar.setElevation(UiStyle.dpToPx(activity, 6f));
        optionBar.setVisibility(GONE);
        FrameLayout.LayoutParams optionParams = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // A 78 dp top margin places the option bar under the size bar, which sits 14 dp from the
        // top; updateSizeBarGravity recalculates both when the bars move to the bottom.
        optionParams.topMargin = UiStyle.dpToPx(activity, 78f);
        addView(optionBar, optionParams);
    }

    /**
     * Intersection area of two rectangles, or 0 when they do not overlap on both axes. For
     * example, (0,0,10,10) and (5,5,20,20) overlap by 5 × 5 = 25.
     */
    public static float overlapArea(RectF left, RectF right) {
        float width = Math.min(left.right, right.right) - Math.max(left.left, right.left);
        float height = Math.min(left.bottom, right.bottom) - Math.max(left.top, right.top);
        return width > 0f && height > 0f ? width * height : 0f;
    }

    // 相对亮度（sRGB 线性化后加权）
    public static float luminance(int color) {
        // The alpha byte is ignored. White (all channels 255) gives 0.2126 + 0.7152 + 0.0722 =
        // 1.0, and black gives 0.
        float red = srgb(color >> 16 & 0xff) * 0.2126f;
        float green = srgb(color >> 8 & 0xff) * 0.7152f + red;
        return srgb(color & 0xff) * 0.0722f + green;
    }

    /**
     * Copies each array as well as the map, so edits to the copy never reach slotBounds.
     */
    public static HashMap<String, float[]> copyScales(DashboardView view) {
        HashMap<String, float[]> out = new HashMap<>();
        for (Map.Entry<String, float[]> e : view.slotBounds.entrySet()) {
            out.put(e.getKey(), e.getValue().clone());
        }
        return out;
    }

    public static LinearLayout.LayoutParams topMarginParams(int dp, Context ctx) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.topMargin = UiStyle.dpToPx(ctx, dp);
        return p;
    }

    /**
     * Text views get the gravity directly. Horizontal LinearLayouts are left alone, so row widgets
     * keep their layout. A vertical box applies it to itself and to each child's
     * LinearLayout.LayoutParams. Nested rows keep their vertical gravity bits, with
     * CENTER_VERTICAL used when they had none.
     */
    public static void applyGravity(View child, int gravity) {
        if (child instanceof TextView) {
            ((TextView) child).setGravity(gravity);
        } else if (child instanceof LinearLayout) {
            LinearLayout box = (LinearLayout) child;
            if (box.getOrientation() == LinearLayout.HORIZONTAL) {
                return;
            }
            box.setGravity(gravity);
            for (int i = 0; i < box.getChildCount(); i++) {
                View g = box.getChildAt(i);
                if (g instanceof TextView) {
                    ((TextView) g).setGravity(gravity);
                } else if (g instanceof LyricView) {
                    ((LyricView) g).setAlign(gravity);
                } else if (g instanceof LinearLayout) {
                    LinearLayout inner = (LinearLayout) g;
                    int v = inner.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                    if (v == 0) {
                        v = Gravity.CENTER_VERTICAL;
                    }
                    inner.setGravity(v | gravity);
                }
                ((LinearLayout.LayoutParams) g.getLayoutParams()).gravity = gravity;
            }
        }
    }

    /**
     * Returns 0 for a GONE or empty layout, so hidden rows add nothing to width sums.
     */
    public static float visibleWidth(LinearLayout layout) {
        return layout.getVisibility() != GONE && layout.getChildCount() != 0 ? layout.getMeasuredWidth() : 0f;
    }

    public static LinearLayout.LayoutParams leftMarginParams(int dp, Context ctx) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.leftMargin = UiStyle.dpToPx(ctx, dp);
        return p;
    }

    /**
     * Always puts the lighter side over the darker one. Light text is compared against bg[2]; dark
     * text is compared with bg[1] as the lighter side. For example, text luminance 1.0 against
     * bg[2] = 0.2 gives 1.05 / 0.25 = 4.2.
     */
    public static float contrastRatio(int color, float[] bg, boolean whiteText) {
        float lum = luminance(color);
        return whiteText ? (lum + 0.05f) / (bg[2] + 0.05f) : (bg[1] + 0.05f) / (lum + 0.05f);
    }

    /**
     * Backing opacity needed for the light text colour to reach minContrast over a background with
     * average luminance bgAvg. The result is clamped to 0.45–0.75, and bgAvg is floored at 0.01 so
     * a black area cannot divide by zero. Darker backgrounds push the value toward 0.45, brighter
     * ones toward 0.75.
     */
    public static float dimAlpha(float bgAvg, float minContrast) {
        return Math.max(0.45f, Math.min(0.75f, 1f - ((luminance(-854290) + 0.05f) / minContrast - 0.05f) / Math.max(bgAvg, 0.01f)));
    }

    /**
     * Column from pos % 3. For example, 7 gives 1, which maps to CENTER_HORIZONTAL.
     */
    public static int gridGravity(int pos) {
        int v = pos % 3;
        return v == 0 ? Gravity.START : v == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.END;
    }

    // 根据背景亮度统计选出文字颜色、阴影与底板样式；tint 非 0 时按自定义颜色重新计算
    public static ContrastStyle buildStyle(float[] bg, boolean relaxed, boolean lyricSurface, LayoutConfig config, int tint) {
        // The backing modes are 0 for none, 1 for the "soft" style and 2 for the "frost" style.
        // backingMode is always 0, 1 or 2 and starts at 0.
        ContrastStyle out = new ContrastStyle();
        out.backingMode = 0;
        out.backingAlpha = 0.62f;
        // The white and leaf colour settings force light text later, whatever the measured
        // contrasts are.
        boolean white = "white".equals(config.color);
        boolean leaf = "leaf".equals(config.color);
        String backing = config.backing;
        LyricStyle look = config.lyricLook;
        float minContrast;
        // Relaxed surfaces accept a 3:1 ratio; all others need 4.5:1.
        if (relaxed) {
            minContrast = 3f;
        } else {
            minContrast = 4.5f;
        }
        out.minContrast = minContrast;
        float lightContrast = contrastRatio(-854290, bg, true);
        float darkContrast = contrastRatio(-15327206, bg, false);
        boolean lightText;
        // Dark text wins only if it strictly beats light text and no theme forces light. For
        // example, light 3.2 against dark 5.0 picks dark text.
        if (!white && !leaf && !(lightContrast >= darkContrast)) {
            lightText = false;
        } else {
            lightText = true;
        }
        float contrast;
        if (lightText) {
            contrast = lightContrast;
        } else {
            contrast = darkContrast;
        }
        boolean customColor = lyricSurface && look.customColor > 0;
        int mode;
        float alpha;
        boolean shadow;
        // Without a forced soft or frost backing, "off" only adds a shadow when contrast falls
        // short. A custom lyric colour follows the look's own lightness. Otherwise a small
        // shortfall gets a shadow and a large one gets a backing. With minContrast 4.5, a ratio of
        // 3.4 (at least 3.375) gets a shadow, while 3.0 gets a backing.
        if (!"soft".equals(backing) && !"frost".equals(backing)) {
            if ("off".equals(backing)) {
                shadow = contrast < minContrast;
                alpha = 0.62f;
                mode = 0;
            } else if (customColor) {
                lightText = look.isLight();
                contrast = lightText ? lightContrast : darkContrast;
                alpha = 0.62f;
                shadow = false;
                mode = 0;
            } else if (!(contrast >= minContrast)) {
                if (contrast >= minContrast * 0.75f) {
                    alpha = 0.62f;
                    shadow = true;
                    mode = 0;
                } else {
                    // The frost-style backing is chosen only for strict surfaces whose bg[3]
                    // exceeds 0.15; otherwise the soft one is used.
                    if (!relaxed && bg[3] > 0.15f) {
                        mode = 2;
                    } else {
                        mode = 1;
                    }
                    alpha = dimAlpha(bg[2], minContrast);
                    shadow = false;
                }
            } else {
                alpha = 0.62f;
                shadow = false;
                mode = 0;
            }
        } else {
            // An explicit soft or frost backing always applies, with opacity at least 0.5.
            if ("soft".equals(backing)) {
                mode = 1;
            } else {
                mode = 2;
            }
            alpha = Math.max(0.5f, dimAlpha(bg[2], minContrast));
            shadow = false;
        }
        // A lyric surface without backing or custom colour is re-checked as light text unless its
        // look colour is "theme". A negative bg[3] counts as zero contrast, which forces the
        // fallback. With "off" the fallback is a shadow; otherwise it is a backing.
        if (lyricSurface && mode == 0 && !customColor) {
            if (!"theme".equals(look.color) && !lightText) {
                lightText = true;
            } else {
                lightContrast = contrast;
            }
            if ((bg[3] < 0f ? 0f : lightContrast) < minContrast) {
                if ("off".equals(backing)) {
                    shadow = true;
                } else {
                    if (bg[3] > 0.15f) {
                        mode = 2;
                    } else {
                        mode = 1;
                    }
                    alpha = dimAlpha(bg[2], minContrast);
                    shadow = false;
                }
            }
        }
        if (lyricSurface && "frost".equals(look.backing)) {
            mode = 2;
        }
        // Any backing forces light text, as does a lyric look that reports itself light.
        if (mode != 0 || lyricSurface && look.isLight()) {
            lightText = true;
        }
        int darkSub = -13672159;
        int textColor;
        if (leaf) {
            if (lightText) {
                textColor = -3151176;
            } else {
                textColor = -13672159;
            }
        } else if (lightText) {
            textColor = -854290;
        } else {
            textColor = -15327206;
        }
        int subColor;
        if (white) {
            subColor = -854290;
        } else if (lightText) {
            subColor = -3151176;
        } else {
            subColor = -13672159;
        }
        // With no backing, a secondary colour that would fall below the contrast floor is replaced
        // by the main text colour. This does not happen under the white theme or a custom colour.
        int shownSub = mode == 0 && !white && !customColor && contrastRatio(subColor, bg, lightText) < minContrast ? textColor : subColor;
        out.lightText = lightText;
        out.backingMode = mode;
        out.shadow = shadow;
        out.backingAlpha = alpha;
        out.textColor = textColor;
        out.accentColor = textColor;
        out.subColor = shownSub;
        int shadowColor = -1929379841;
        // One of four shadow colours, chosen by light or dark text and by whether a visible shadow
        // was requested.
        out.shadowColor = lightText ? shadow ? -436207616 : -1946157056 : shadow ? -419430401 : -1929379841;
        // A per-widget tint on a non-lyric surface replaces the result. The tint is made opaque,
        // and counts as light when its luminance is at least 0.3: pure green, at 0.7152, is light,
        // and pure blue, at 0.0722, is dark. Its contrast then picks shadow and backing again.
        if (tint != 0 && !lyricSurface) {
            int accent = tint | 0xff000000;
            String accentBacking = config.backing;
            boolean accentLight;
            if (luminance(accent) >= 0.3f) {
                accentLight = true;
            } else {
                accentLight = false;
            }
            float accentMin = out.minContrast;
            float accentContrast = contrastRatio(accent, bg, accentLight);
            boolean accentShadow;
            float accentAlpha;
            int accentMode;
            if (!"soft".equals(accentBacking) && !"frost".equals(accentBacking)) {
                if ("off".equals(accentBacking)) {
                    if (accentContrast < accentMin) {
                        accentShadow = true;
                    } else {
                        accentShadow = false;
                    }
                    accentAlpha = 0.62f;
                    accentMode = 0;
                } else if (accentContrast >= accentMin) {
                    accentShadow = false;
                    accentAlpha = 0.62f;
                    accentMode = 0;
                } else if (accentContrast >= 0.75f * accentMin || !accentLight) {
                    accentShadow = true;
                    accentAlpha = 0.62f;
                    accentMode = 0;
                } else {
                    accentMode = !relaxed && bg[3] > 0.15f ? 2 : 1;
                    accentAlpha = dimAlpha(bg[2], accentMin);
                    accentShadow = false;
                }
            } else if (!accentLight) {
                if (accentContrast < accentMin) {
                    accentShadow = true;
                } else {
                    accentShadow = false;
                }
                accentAlpha = 0.62f;
                accentMode = 0;
            } else {
                accentMode = "soft".equals(accentBacking) ? 1 : 2;
                accentAlpha = Math.max(0.5f, dimAlpha(bg[2], accentMin));
                accentShadow = false;
            }
            out.lightText = accentLight;
            out.backingMode = accentMode;
            out.shadow = accentShadow;
            out.backingAlpha = accentAlpha;
            out.accentColor = accent;
            // The main and secondary text colours follow the accent's lightness, while accentColor
            // keeps the tint itself.
            out.textColor = accentLight ? -854290 : -15327206;
            out.subColor = accentLight ? -3151176 : darkSub;
            if (accentLight) {
                // For a dark accent without a shadow, shadowColor keeps its starting value.
                shadowColor = accentShadow ? -436207616 : -1946157056;
            } else if (accentShadow) {
                shadowColor = -419430401;
            }
            out.shadowColor = shadowColor;
        }
        return out;
    }

    /**
     * Turns an 8-bit sRGB channel into linear light. Channel 10 gives 0.0392 / 12.92 ≈ 0.003, and
     * channel 128 gives ((0.502 + 0.055) / 1.055)^2.4 ≈ 0.216.
     */
    public static float srgb(int channel) {
        float value = channel / 255f;
        return value <= 0.04045f ? value / 12.92f : (float) Math.pow((value + 0.055f) / 1.055f, 2.4f);
    }

    /**
     * The size is multiplied by the global uiScale only. Callers register the unscaled size with
     * registerTextSize so that scaleViews can later apply the widget scale from the same base.
     */
    public static TextView createTextView(Context ctx, float sizeSp, Typeface tf) {
        TextView tv = new TextView(ctx);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp * UiStyle.uiScale);
        tv.setTypeface(tf);
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextColor(-854290);
        return tv;
    }

    /**
     * Always resets both flags and empties slotBounds first, so a grid config leaves no stale
     * positions. It uses the map for the current orientation and falls back to the other one when
     * it is empty. For example, in portrait with no portrait positions, the landscape positions
     * are copied and the layout is marked dirty.
     */
    public final void loadScales(LayoutConfig config) {
        boolean portrait = false;
        layoutDirty = false;
        customLayout = config.isCustomLayout();
        HashMap<String, float[]> bounds = slotBounds;
        bounds.clear();
        fallbackLayout = false;
        if (!customLayout) {
            return;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portrait = true;
        }
        Map land = config.positions;
        Map port = config.positionsPortrait;
        Map preferred = portrait ? port : land;
        Map source;
        if (preferred.isEmpty()) {
            source = portrait ? land : port;
        } else {
            source = preferred;
        }
        for (Object entry : source.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            bounds.put((String) e.getKey(), ((float[]) e.getValue()).clone());
        }
        // 当前方向没有自定义坐标时先沿用另一方向，并标记为待重排
        if (preferred.isEmpty()) {
            fallbackLayout = true;
            layoutDirty = true;
        }
    }

    /**
     * The selected widget gets a stroked outline and the others get a plain outline, so the
     * current selection is visible while editing.
     */
    public final void refreshBackgrounds() {
        Context ctx = getContext();
        for (Map.Entry<String, View> e : slotViews.entrySet()) {
            boolean sel = e.getKey().equals(editingKey);
            e.getValue().setBackground(sel ? UiStyle.createStrokedDrawable(ctx, 654311423, 12f, -1, 2f)
                    : UiStyle.createOutlinedDrawable(ctx, -1275068417, 12f));
        }
    }

    /**
     * The icon is tagged and registered at 26 dp, so applyColors can tint it and scaleViews can
     * resize it with its widget.
     */
    public final FrameLayout makeControl(HomeActivity activity, int icon, View.OnClickListener click) {
        FrameLayout control = new FrameLayout(activity);
        control.setBackground(UiStyle.createRippleBackground(activity, Color.TRANSPARENT, 26f));
        View image = UiStyle.createTintedImage(activity, icon, -854290);
        image.setTag("tint");
        control.addView(image, new FrameLayout.LayoutParams(UiStyle.dpToPx(activity, 26f), UiStyle.dpToPx(activity, 26f), Gravity.CENTER));
        iconSizes.put(image, 26);
        control.setContentDescription(UiStyle.getIconDescription(icon));
        control.setOnClickListener(click);
        return control;
    }

    /**
     * Recurses through the tree. A "keep" tag stops the whole subtree, which is how the
     * destination buttons keep their own colours. Text gets colour, alpha and shadow, while only
     * "tint" images are tinted.
     */
    public final void applyColors(View view, int textColor, int tintColor, int shadowColor, boolean thinShadow, boolean strongDim) {
        if ("keep".equals(view.getTag())) {
            return;
        }
        if (view instanceof TextView) {
            applyTextColor((TextView) view, textColor, "dim".equals(view.getTag()) ? strongDim ? 0.95f : 0.8f : 1f, shadowColor, thinShadow);
        } else if (view instanceof ImageView && "tint".equals(view.getTag())) {
            ((ImageView) view).setImageTintList(ColorStateList.valueOf(tintColor));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyColors(group.getChildAt(i), textColor, tintColor, shadowColor, thinShadow, strongDim);
            }
        }
    }

    /**
     * The finally block clears the flag even if rebuilding throws, so later refreshes are not
     * blocked for good.
     */
    public final void refreshGuarded() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        try {
            rebuildPanels();
        } finally {
            refreshing = false;
        }
    }

    /**
     * Empties every cell and the strip before re-adding anything, because a container can have
     * only one parent. Each widget's translation is reset. In custom layout each container goes to
     * the strip, aligned by its saved column or by its classic default anchor. In grid layout it
     * goes to its clamped anchor cell, with a 10 dp top gap after the first widget in that cell.
     */
    public final void rebuildPanels() {
        LinearLayout[] cells = gridCells;
        for (LinearLayout c : cells) {
            c.removeAllViews();
        }
        ViewGroup strip = navStrip;
        strip.removeAllViews();
        String[] kinds = LayoutConfig.WIDGET_KINDS;
        for (int i = 0; i < 10; i++) {
            String key = kinds[i];
            View view = slotViews.get(key);
            ScaledContainer container = slotContainers.get(key);
            view.setTranslationX(0f);
            view.setTranslationY(0f);
            if (customLayout) {
                float[] rect = slotBounds.get(key);
                int gravity;
                if (rect != null) {
                    int g = MathUtil.toCell(rect[0]);
                    gravity = g == 0 ? Gravity.START : g == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.END;
                } else {
                    gravity = gridGravity(LayoutConfig.defaultAnchor("classic", key));
                }
                applyGravity(view, gravity);
                strip.addView(container);
            } else {
                Integer g = slotGravities.get(key);
                int anchor = Math.max(0, Math.min(8, g != null ? g.intValue() : 0));
                int gravity = gridGravity(anchor);
                applyGravity(view, gravity);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
                p.gravity = gravity;
                if (cells[anchor].getChildCount() > 0) {
                    p.topMargin = UiStyle.dpToPx(getContext(), 10f);
                }
                cells[anchor].addView(container, p);
            }
        }
        scheduleLayout();
    }

    /**
     * With nothing selected the bar offers the general edit actions. With a selection it shows the
     * widget name, the −/+ buttons around the current percent (100 when unset), a style entry for
     * lyrics, a colour entry for every kind except lyric and dest, then hide and done.
     */
    public final void buildEditPanel() {
        Context ctx = getContext();
        LinearLayout bar = sizeBar;
        bar.removeAllViews();
        String key = editingKey;
        if (key == null) {
            bar.addView(UiStyle.createTextView(ctx, "拖动换位置，点一下调大小", 14f, -854290));
            bar.addView(UiStyle.createTabButton(ctx, "添加", false, new ActionClickListener3(this, 6)), leftMarginParams(14, ctx));
            bar.addView(UiStyle.createTabButton(ctx, "恢复默认", false, new ActionClickListener3(this, 9)), leftMarginParams(8, ctx));
            bar.addView(UiStyle.createTabButton(ctx, "换壁纸", false, new ActionClickListener3(this, 10)), leftMarginParams(8, ctx));
            bar.addView(UiStyle.createTabButton(ctx, "完成", true, new ActionClickListener3(this, 11)), leftMarginParams(8, ctx));
            return;
        }
        bar.addView(UiStyle.createBoldTextView(ctx, MiscUtils.translateTag(key), 15f, -854290));
        bar.addView(UiStyle.createTabButton(ctx, "\u2212", false, new ActionClickListener3(this, 12)), leftMarginParams(14, ctx));
        StringBuilder builder = new StringBuilder();
        Integer cur = scalePercents.get(editingKey);
        TextView percent = UiStyle.createBoldTextView(ctx, AppUtils.appendIntAndText(cur == null ? 100 : cur.intValue(), "%", builder), 15f, -854290);
        percent.setMinWidth(UiStyle.dpToPx(ctx, 56f));
        percent.setGravity(Gravity.CENTER);
        bar.addView(percent, leftMarginParams(6, ctx));
        bar.addView(UiStyle.createTabButton(ctx, "+", false, new ActionClickListener3(this, 13)), leftMarginParams(6, ctx));
        if ("lyric".equals(editingKey)) {
            bar.addView(UiStyle.createTabButton(ctx, "样式", themePanelOpen, new ActionClickListener3(this, 0)), leftMarginParams(14, ctx));
            LayoutConfig cfg = config;
            if (cfg != null && cfg.hasLyricSize()) {
                bar.addView(UiStyle.createTabButton(ctx, "自动大小", false, new ActionClickListener3(this, 1)), leftMarginParams(8, ctx));
            }
        } else if (!"dest".equals(editingKey)) {
            bar.addView(UiStyle.createTabButton(ctx, "颜色", colorPanelOpen, new ActionClickListener3(this, 2)), leftMarginParams(14, ctx));
        }
        bar.addView(UiStyle.createTabButton(ctx, "隐藏", false, new ActionClickListener3(this, 3)), leftMarginParams(14, ctx));
        bar.addView(UiStyle.createTabButton(ctx, "好了", true, new ActionClickListener3(this, 8)), leftMarginParams(8, ctx));
    }

    /**
     * After each widget updates, the destination buttons are rebuilt from the config. An entry is
     * drawn when its second part is non-empty or its label is a known kind. If none are drawn, a
     * hint is added, but the slot stays hidden outside edit mode because setSlotVisible receives
     * false.
     */
    public final void refreshAll() {
        updateClock();
        updateWeather();
        updateSong();
        updateLyric();
        updateNav();
        updateSpeed();
        updateForecast();
        updateCover();
        ViewGroup group = shortcutBlock;
        group.removeAllViews();
        Context ctx = getContext();
        LayoutConfig cfg = config;
        List entries;
        if (cfg != null) {
            entries = cfg.dests;
        } else {
            entries = Collections.emptyList();
        }
        int drawn = 0;
        for (int j = 0; j < entries.size(); j++) {
            String[] parts = DestinationCard.splitEntry((String) entries.get(j));
            if (!parts[1].isEmpty() || DestinationCard.kindOf(parts[0]) >= 0) {
                TextView btn = createTextView(ctx, 17f, UiStyle.getTypeface(true));
                registerTextSize(btn, 17f);
                btn.setText(parts[0]);
                btn.setTag("keep");
                btn.setTextColor(-854290);
                btn.setGravity(Gravity.CENTER);
                btn.setBackground(UiStyle.createRippleBackground(ctx, -1290791408, 24f));
                btn.setPadding(UiStyle.dpToPx(ctx, 22f), UiStyle.dpToPx(ctx, 12f), UiStyle.dpToPx(ctx, 22f), UiStyle.dpToPx(ctx, 12f));
                btn.setOnClickListener(new MultiClickListener(this, j, parts, 5));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                if (drawn > 0) {
                    params.leftMargin = UiStyle.dpToPx(ctx, 10f);
                }
                group.addView(btn, params);
                drawn++;
            }
        }
        if (drawn == 0) {
            TextView hint = createTextView(ctx, 14f, UiStyle.getTypeface(false));
            registerTextSize(hint, 14f);
            hint.setTag("dim");
            hint.setText("常用目的地：先在桌面的常用目的地组件里设好家和公司");
            group.addView(hint);
        }
        // New buttons start at base size, so the saved dest scale has to be applied again after
        // every rebuild.
        scaleViews(group, scalePercents.containsKey("dest") ? scalePercents.get("dest").intValue() / 100f : 1f);
        setSlotVisible("dest", drawn > 0);
        scheduleLayout();
    }

    /**
     * Resizes text from its registered base, for example 17 sp × 1.5 × uiScale, and icons from
     * their base dp, for example 26 dp × 1.5 = 39 dp. It then recurses into children. LyricView is
     * not entered, because it scales its own lines.
     */
    public final void scaleViews(View v, float f) {
        Float sp;
        if (v instanceof TextView) {
            sp = textSizes.get(v);
        } else {
            sp = null;
        }
        if (sp != null) {
            ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.floatValue() * f * UiStyle.uiScale);
        }
        Integer base = iconSizes.get(v);
        if (base != null && v.getLayoutParams() != null) {
            ViewGroup.LayoutParams p = v.getLayoutParams();
            p.width = p.height = UiStyle.dpToPx(getContext(), Math.round(base.intValue() * f));
            v.setLayoutParams(p);
        }
        // 歌词视图由 setBaseSizes 自行缩放，不再递归
        if (v instanceof ViewGroup && !(v instanceof LyricView)) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                scaleViews(vg.getChildAt(i), f);
            }
        }
    }

    /**
     * Removing before posting merges many requests within one frame into a single run of
     * layoutRunnable.
     */
    public final void scheduleLayout() {
        DelayedTask task = layoutRunnable;
        removeCallbacks(task);
        post(task);
    }

    public final void selectSlot(String key) {
        editingKey = key;
        themePanelOpen = false;
        colorPanelOpen = false;
        if (pickingSlot != null) {
            pickingSlot = null;
            scheduleLayout();
        }
        optionBar.setVisibility(GONE);
        refreshBackgrounds();
        buildEditPanel();
        slotPicker.syncBounds();
    }

    /**
     * Jumps to the resting state of the current expanded flag and hides whichever layer is not in
     * use. The content keeps only its grid offset, and the blur is cleared.
     */
    public final void resetTransforms() {
        expandProgress = expanded ? 1f : 0f;
        View panel = musicPanel;
        panel.setAlpha(1f);
        panel.setScaleX(1f);
        panel.setScaleY(1f);
        panel.setTranslationX(0f);
        View content = contentLayout;
        content.setAlpha(1f);
        content.setScaleX(1f);
        content.setScaleY(1f);
        content.setTranslationX(UiStyle.dpToPx(getContext(), gridOffsets[gridIndex][0]));
        applyBlur(0f);
        if (expanded) {
            content.setVisibility(INVISIBLE);
        } else {
            panel.setVisibility(GONE);
        }
        updateStatusAlpha(expandProgress);
        notifyVisibility(false);
    }

    /**
     * Toggles the expanded state when the drag covered more than a quarter of the width, or was
     * flung faster than 700 dp/s in the direction of the drag. For example, with a width of 1200
     * px, dx = -350 passes the 300 px threshold. When the flag is enabled and the panel is
     * expanded, rightward drags count as zero, so the panel stays open.
     */
    public final void finishSwipe(float dx, float vx) {
        if (expanded && actions.isFlagEnabled() && dx > 0f) {
            dx = 0f;
        }
        int w = getWidth();
        float minVelocity = UiStyle.dpToPx(getContext(), 700f);
        animateExpand((w > 0 && dx != 0f
                && (Math.abs(dx) > w / 4f || Math.abs(vx) > minVelocity && Math.signum(vx) == Math.signum(dx))) != expanded);
    }

    /**
     * A widget shows only when its kind is enabled and it either has content or edit mode is on.
     * Empty widgets therefore stay reachable while editing. The view and its container are both
     * updated so no empty container keeps space.
     */
    public final void setSlotVisible(String key, boolean hasContent) {
        int flag;
        if (isSlotEnabled(key) && (hasContent || editing)) {
            flag = VISIBLE;
        } else {
            flag = GONE;
        }
        slotViews.get(key).setVisibility(flag);
        slotContainers.get(key).setVisibility(flag);
    }

    /**
     * The advanced mode shows a full picker seeded from the effective tint. The plain mode shows a
     * follow-global button, twelve palette swatches and a "more" button. A swatch is outlined when
     * the stored tint, made opaque, equals it. "More" is highlighted with a dot when a tint is set
     * that no swatch matches.
     */
    public final void showColorPicker(boolean advanced) {
        boolean highlightMore = true;
        if (editingKey == null) {
            return;
        }
        Context ctx = getContext();
        String key = editingKey;
        colorPanelOpen = true;
        themePanelOpen = false;
        LinearLayout bar = optionBar;
        bar.removeAllViews();
        LayoutConfig cfg = config;
        Integer cur;
        if (cfg != null) {
            cur = (Integer) cfg.tints.get(key);
        } else {
            cur = null;
        }
        LayoutConfig cfg1 = config;
        int base;
        if (cfg1 != null) {
            base = cfg1.widgetTint(key);
        } else {
            base = 0;
        }
        if (advanced) {
            ColorPickerView picker = new ColorPickerView(ctx);
            picker.setColor(base == 0 ? -854290 : base);
            pickingSlot = key;
            pickedColor = Color.HSVToColor(255, new float[]{picker.hue, 0.85f, picker.brightness});
            picker.setOnPick(new MultiCallback(this, 12));
            bar.addView(picker, new LinearLayout.LayoutParams(UiStyle.dpToPx(ctx, 320f), -2));
            bar.addView(UiStyle.createTabButton(ctx, "用这个", true, new PageClickListener(this, key, 1)), leftMarginParams(12, ctx));
            scheduleLayout();
        } else {
            pickingSlot = null;
            bar.addView(UiStyle.createTabButton(ctx, "跟着全局", cur == null, new PageClickListener(this, key, 2)));
            boolean matched = false;
            for (int ci = 0; ci < 12; ci++) {
                int argb = LyricStyle.PALETTE[ci];
                boolean sel = cur != null && (cur.intValue() | 0xff000000) == argb;
                matched |= sel;
                String name = LyricStyle.PALETTE_NAMES[ci];
                ActionTask2 pick = new ActionTask2(this, key, argb, 6);
                View sw = new View(ctx);
                sw.setBackground(UiStyle.createStrokedDrawable(ctx, argb, 15f, sel ? -1 : 1728053247, sel ? 3f : 1f));
                sw.setContentDescription(name);
                sw.setOnClickListener(new ClickDispatcher(pick, 8));
                int swatchGap = ci == 0 ? 12 : 6;
                int size = UiStyle.dpToPx(ctx, 30f);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(size, size);
                sp.leftMargin = UiStyle.dpToPx(ctx, swatchGap);
                bar.addView(sw, sp);
            }
            bar.addView(UiStyle.createTabButton(ctx, cur != null && !matched ? "更多 ●" : "更多…",
                    cur == null || matched ? false : highlightMore, new ActionClickListener3(this, 7)), leftMarginParams(10, ctx));
            scheduleLayout();
        }
        bar.setVisibility(VISIBLE);
        buildEditPanel();
    }

    /**
     * Places the bar centred over the anchor, 10 dp above it, or below it when there is not enough
     * room above. It is then kept 10 dp inside this view's edges. For example, an anchor top of 40
     * with a bar height of 60 gives -30, so the bar goes below. Each call restarts the
     * three-second hide timer.
     */
    public final void showTransportAt(View anchor) {
        if (editing) {
            return;
        }
        barPlayIcon.setImageResource(media.isPlayingState() ? cn.elrerex.launcher.qcom.R.drawable.ic_pause
                : cn.elrerex.launcher.qcom.R.drawable.ic_play);
        View bar = transportBar;
        bar.setVisibility(VISIBLE);
        bar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] loc = new int[2];
        int[] origin = new int[2];
        anchor.getLocationInWindow(loc);
        getLocationInWindow(origin);
        int bw = bar.getMeasuredWidth();
        int bh = bar.getMeasuredHeight();
        int gap = UiStyle.dpToPx(getContext(), 10f);
        float left = loc[0] - origin[0];
        float centerX = anchor.getWidth() / 2f + left;
        float top = loc[1] - origin[1];
        float gapF = gap;
        float above = top - bh - gapF;
        float y = above < gapF ? top + anchor.getHeight() + gapF : above;
        bar.setX(Math.max(gapF, Math.min(getWidth() - bw - gap, centerX - bw / 2f)));
        bar.setY(Math.max(gapF, Math.min(getHeight() - bh - gap, y)));
        DelayedTask hider = popupHider;
        removeCallbacks(hider);
        postDelayed(hider, 3000L);
    }

    /**
     * Six scene buttons, with the current scene highlighted ("classic" when there is no config),
     * then a button for further effects.
     */
    public final void showThemeChooser() {
        Context ctx = getContext();
        themePanelOpen = true;
        LinearLayout bar = optionBar;
        bar.removeAllViews();
        LayoutConfig cfg = config;
        String current = cfg != null ? cfg.lyricLook.scene : "classic";
        for (int i = 0; i < 6; i++) {
            String id = LyricStyle.SCENE_IDS[i];
            bar.addView(UiStyle.createTabButton(ctx, LyricStyle.SCENE_NAMES[i], id.equals(current), new PageClickListener(this, id, 3)),
                    i == 0 ? new LinearLayout.LayoutParams(-2, -2) : leftMarginParams(8, ctx));
        }
        bar.addView(UiStyle.createTabButton(ctx, "特效、颜色…", false, new ActionClickListener4(0, ctx)), leftMarginParams(14, ctx));
        bar.setVisibility(VISIBLE);
        buildEditPanel();
    }

    /**
     * Before any config arrives, every kind is on except those listed in FULL_ONLY_WIDGETS.
     */
    public final boolean isSlotEnabled(String k) {
        LayoutConfig cfg = config;
        return cfg == null ? !LayoutConfig.FULL_ONLY_WIDGETS.contains(k) : cfg.isWidgetOn(k);
    }

    public final void registerTextSize(TextView v, float sizeSp) {
        textSizes.put(v, sizeSp);
    }

    public final LinearLayout.LayoutParams makeSizedParams(HomeActivity activity, View child, int sizeDp) {
        iconSizes.put(child, sizeDp);
        return new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, sizeDp), UiStyle.dpToPx(activity, sizeDp));
    }

    /**
     * Off-grid percents are first snapped to a multiple of 10 in the step's direction, using only
     * its sign. The result is clamped to 50–200. With a step of 10: 100 becomes 110, 115 becomes
     * 120 going up and 110 going down, and 200 stays 200, which returns early.
     */
    public final void adjustScale(int step) {
        String key = editingKey;
        if (key == null) {
            return;
        }
        Integer cur = scalePercents.get(key);
        int num;
        if (cur == null) {
            num = 100;
        } else {
            num = cur;
        }
        // 非 10 的整数倍时先对齐到 10 的倍数
        int val = Math.max(50, Math.min(200, num % 10 == 0 ? step + num : (step > 0 ? num / 10 + 1 : num / 10) * 10));
        if (val == num) {
            return;
        }
        // In free layout, the strip rectangles of the visible widgets are recorded before the size
        // changes, for use while the scale change is laid out.
        if (customLayout) {
            ViewParent parent = slotContainers.get(editingKey).getParent();
            ArrangeLayout strip = navStrip;
            if (parent == strip) {
                // 记录缩放前各槽的位置，缩放时以此为基准
                savedKey = editingKey;
                savedScales = new HashMap<>();
                String[] kinds = LayoutConfig.WIDGET_KINDS;
                for (int i = 0; i < 10; i++) {
                    String k = kinds[i];
                    View c = slotContainers.get(k);
                    if (c.getParent() == strip && c.getVisibility() == VISIBLE) {
                        savedScales.put(k, slotRect(k));
                    }
                }
            }
        }
        setScale(editingKey, val);
        buildEditPanel();
        scheduleLayout();
        String editedKey = editingKey;
        // Persists the new percent to the stored recipe; 100 is removed instead of stored, so
        // defaults leave no entry.
        RecipeStore store = actions.activity.recipeStore;
        LayoutConfig edited = store.getRecipe();
        if (val == 100) {
            edited.scales.remove(editedKey);
        } else {
            edited.scales.put(editedKey, val);
        }
        AppUtils.applyState(store, store.recipe);
    }

    /**
     * Dismisses the music panel even when not editing. It then clears selection, bars, guides and
     * every edit-time decoration on the widgets. Unsaved positions marked by layoutDirty are
     * thrown away by reloading from config. refreshAll runs last so that empty widgets hide again
     * now that editing is off.
     */
    public final void exitEdit() {
        musicPanel.dismiss();
        if (!editing) {
            return;
        }
        editing = false;
        editingKey = null;
        themePanelOpen = false;
        slotPicker.setVisibility(GONE);
        sizeBar.setVisibility(GONE);
        optionBar.setVisibility(GONE);
        ArrangeLayout strip = navStrip;
        strip.showGuides = false;
        strip.guideY = Float.NaN;
        strip.guideX = Float.NaN;
        strip.invalidate();
        // 清空编辑期加的背景 / padding / 触摸监听
        for (View v : slotViews.values()) {
            v.setBackground(null);
            v.setPadding(0, 0, 0, 0);
            v.setOnTouchListener(null);
            v.setTranslationX(0f);
            v.setTranslationY(0f);
            if (v instanceof InterceptLinearLayout) {
                ((InterceptLinearLayout) v).interceptTouches = false;
            }
        }
        if (layoutDirty) {
            LayoutConfig cfg = config;
            if (cfg != null) {
                loadScales(cfg);
                refreshGuarded();
            }
        }
        refreshAll();
        scheduleLayout();
    }

    public final void applyTextColor(TextView view, int color, float alpha, int shadowColor, boolean thinShadow) {
        // Replaces the colour's alpha byte; an alpha of 0.8 gives round(204) in the top byte. The
        // shadow is 3 or 6 dp wide and falls 1 dp down.
        view.setTextColor(color & 0xffffff | Math.round(alpha * 255f) << 24);
        view.setShadowLayer(UiStyle.dpToPx(getContext(), thinShadow ? 3f : 6f), 0f, UiStyle.dpToPx(getContext(), 1f), shadowColor);
    }

    // 从右往左划出足够距离时打开侧边面板
    public final boolean trySwipeFromEdge(MotionEvent event) {
        // Opens the menu only when the flag is enabled and the finger has moved left by at least
        // three slops or 48 dp, whichever is larger. The pending long-press is cancelled, and
        // swallowTouch drops the rest of the gesture.
        if (actions.isFlagEnabled()) {
            float x = event.getX();
            float startX = downX;
            if (!(x >= startX)) {
                if (startX - event.getX() < Math.max(touchSlop * 3, UiStyle.dpToPx(getContext(), 48f))) {
                    return false;
                }
                swallowTouch = true;
                longPressPending = false;
                removeCallbacks(longPressRunnable);
                actions.activity.overlay.showMenu(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onUpdate() {
        // Media and lyric listener callback. clockRefresher is removed before it is posted, so
        // repeated updates never queue copies, and it is not posted while detached.
        updateSong();
        updateLyric();
        updateCover();
        TickRunnable refresher = clockRefresher;
        removeCallbacks(refresher);
        if (attached) {
            post(refresher);
        }
    }

    public final void notifyVisibility(boolean force) {
        // Reports to the wallpaper only when the computed state changes, unless forced. The first
        // call always reports, because lastVisibleState starts as null.
        boolean now = computeVisibleState();
        if (!force) {
            Boolean last = lastVisibleState;
            if (last != null && last.booleanValue() == now) {
                return;
            }
        }
        lastVisibleState = now;
        actions.activity.wallpaper.updateVideoPlayback();
    }

    @Override
    public final void update() {
        updateSong();
        updateLyric();
    }

    /**
     * Adds or removes the GNSS listener only when the desired state changes, so this method can be
     * called after any config or attach change.
     */
    public final void updateSpeedListener() {
        boolean on;
        if (attached && isSlotEnabled("speed")) {
            on = true;
        } else {
            on = false;
        }
        if (on == speedListening) {
            return;
        }
        speedListening = on;
        GnssHub hub = GnssHub.getInstance(getContext());
        SpeedListener listener = speedUpdater;
        if (on) {
            speedTracker = hub.state;
            hub.addListener(listener, false);
        } else {
            hub.removeListener(listener);
        }
    }

    @Override
    public final void finish() {
        updateWeather();
        updateForecast();
    }

    // 把九宫格里的摆放换算成自由布局坐标（比例值）
    public final void snapshotGridLayout() {
        if (editing && !customLayout) {
            View strip = navStrip;
            int width = strip.getWidth();
            int height = strip.getHeight();
            if (width != 0 && height != 0 && !contentLayout.isLayoutRequested()) {
                HashMap<String, float[]> bounds = slotBounds;
                bounds.clear();
                float stripWidth = width;
                float stripHeight = height;
                HashMap<String, float[]> result = new HashMap<>();
                float gap = UiStyle.dpToPx(getContext(), 10f);
                for (int cell = 0; cell < 9; cell++) {
                    ArrayList<String> keys = new ArrayList<>();
                    ArrayList<float[]> sizes = new ArrayList<>();
                    String[] kinds = LayoutConfig.WIDGET_KINDS;
                    float total = 0f;
                    for (int i = 0; i < 10; i++) {
                        String kind = kinds[i];
                        ScaledContainer c = slotContainers.get(kind);
                        Integer anchor = slotGravities.get(kind);
                        if (Math.max(0, Math.min(8, anchor != null ? anchor.intValue() : 0)) == cell
                                && c.getVisibility() != GONE) {
                            View view = slotViews.get(kind);
                            float measuredWidth = c.getMeasuredWidth();
                            int paddingLeft = view.getPaddingLeft();
                            // The size excludes the view's edit padding, scaled like the
                            // container, so the saved box matches the visible widget.
                            float w = measuredWidth - (view.getPaddingRight() + paddingLeft) * c.scale;
                            float measuredHeight = c.getMeasuredHeight();
                            int paddingTop = view.getPaddingTop();
                            float h = measuredHeight - (view.getPaddingBottom() + paddingTop) * c.scale;
                            total = (keys.isEmpty() ? 0f : gap) + h + total;
                            keys.add(kind);
                            sizes.add(new float[]{w, h});
                        }
                    }
                    int row = cell / 3;
                    int column = cell % 3;
                    float y = row == 0 ? 0f : row == 1 ? (stripHeight - total) / 2f : stripHeight - total;
                    for (int j = 0; j < keys.size(); j++) {
                        float w = sizes.get(j)[0];
                        float h = sizes.get(j)[1];
                        float x = column == 0 ? 0f : column == 1 ? (stripWidth - w) / 2f : stripWidth - w;
                        result.put(keys.get(j), new float[]{MathUtil.toFraction(x, w, stripWidth), MathUtil.toFraction(y, h, stripHeight)});
                        y += h + gap;
                    }
                }
                bounds.putAll(result);
                // Switches to free layout immediately but marks the layout dirty, so leaving edit
                // mode without saving restores the config.
                customLayout = true;
                layoutDirty = true;
                refreshGuarded();
                return;
            }
            // When the strip has not been laid out yet, retries at 16 ms intervals, at most ten
            // times.
            if (retryCount++ < 10) {
                postDelayed(new DelayedTask(this, 5), 16L);
            }
        }
    }

    /**
     * Formats in Locale.CHINA for 24-hour time and a Chinese month/day/weekday line; clock and
     * date always count as having content.
     */
    public final void updateClock() {
        Date now = new Date();
        Locale locale = Locale.CHINA;
        clockView.setText(new SimpleDateFormat("HH:mm", locale).format(now));
        dateView.setText(new SimpleDateFormat("M月d日  EEEE", locale).format(now));
        setSlotVisible("clock", true);
        setSlotVisible("date", true);
    }

    /**
     * Order matters: the config is stored first because every later step reads this.config. The
     * panel background mode becomes 1 for "home", 2 when the named wallpaper exists, and 0
     * otherwise. The panel is prepared once, and reloaded only in states 2 or 3. Then anchors and
     * clamped scales are set, and positions are loaded.
     */
    public final void applyConfig(LayoutConfig config) {
        this.config = config;
        String wallpaperKey = config.gardenBg;
        float dim = config.dim / 100f;
        int nightDim = config.wallpaperNightDim;
        wallpaperView.setWallpaper(dim, nightDim, wallpaperKey);
        ImmersiveView panel = musicPanel;
        panel.cachedSettings = config;
        String immerseBg = config.immerseBg;
        int mode;
        if ("home".equals(immerseBg)) {
            mode = 1;
        } else if (WallpaperRenderer.isWallpaperAvailable(panel.getContext(), immerseBg)) {
            mode = 2;
        } else {
            mode = 0;
        }
        if (mode != panel.bgMode) {
            panel.bgMode = mode;
            panel.invalidate();
        }
        String panelKey = mode != 2 ? "" : immerseBg;
        panel.backdrop.setWallpaper(0.4f, config.wallpaperNightDim, panelKey);
        if (!panel.prepared) {
            panel.prepare();
        }
        int state = panel.state;
        if (state == 3 || state == 2) {
            panel.reload();
        }
        updateStatusAlpha(expandProgress);
        notifyVisibility(false);
        HashMap<String, Integer> gravities = slotGravities;
        gravities.clear();
        String[] kinds = LayoutConfig.WIDGET_KINDS;
        for (int i = 0; i < 10; i++) {
            String kind = kinds[i];
            int anchor;
            // A custom layout mode uses the per-kind anchor from the config, or the classic
            // default for kinds without one; other modes use that mode's defaults.
            if ("custom".equals(config.layoutMode)) {
                Integer custom = (Integer) config.anchors.get(kind);
                anchor = custom != null ? custom.intValue() : LayoutConfig.defaultAnchor("classic", kind);
            } else {
                anchor = LayoutConfig.defaultAnchor(config.layoutMode, kind);
            }
            gravities.put(kind, anchor);
            Integer pct = (Integer) config.scales.get(kind);
            setScale(kind, pct == null ? 100 : Math.max(50, Math.min(200, pct.intValue())));
        }
        // Positions are reloaded in every case except one: a grid config while editing with
        // unsaved dirty positions. In that case the in-progress arrangement survives.
        if (config.isCustomLayout() || !editing || !layoutDirty) {
            loadScales(config);
        }
        updateSpeedListener();
        // Automatic lyric sizing shows five lines in landscape and three in portrait; an explicit
        // lyric size sets the line count to 0.
        int autoLines = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 5 : 3;
        LyricView lyric = lyricView;
        lyric.setAutoLines(autoLines);
        lyric.setLineCount(!config.hasLyricSize() ? config.gardenLyricLines : 0);
        lyric.setLook(config.lyricLook);
        fitLyricHeight();
        refreshGuarded();
        refreshAll();
        if (editing && !customLayout) {
            post(new DelayedTask(this, 0));
        }
        if (editing && editingKey != null) {
            buildEditPanel();
        }
    }

    /**
     * Rebuilds up to three day columns from cached weather on each call. The widget scale is
     * applied after the rebuild, and the slot hides when there are no days.
     */
    public final void updateForecast() {
        WeatherResponse w = weather.cached;
        ViewGroup group = forecastBlock;
        group.removeAllViews();
        Context ctx = getContext();
        int count;
        if (w == null) {
            count = 0;
        } else {
            count = Math.min(3, w.dailyForecasts.size());
        }
        float pct = scalePercents.containsKey("forecast") ? scalePercents.get("forecast").intValue() / 100f : 1f;
        for (int d = 0; d < count; d++) {
            DailyForecast day = (DailyForecast) w.dailyForecasts.get(d);
            LinearLayout col = new LinearLayout(ctx);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView dateLabel = createTextView(ctx, 13f, UiStyle.getTypeface(false));
            registerTextSize(dateLabel, 13f);
            dateLabel.setTag("dim");
            col.addView(dateLabel);
            ((TextView) col.getChildAt(0)).setText(dayLabels[d]);
            View icon = UiStyle.createTintedImage(ctx, WeatherRepo.iconForCode(day.icon), -854290);
            icon.setTag("tint");
            iconSizes.put(icon, 24);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(UiStyle.dpToPx(ctx, 24f), UiStyle.dpToPx(ctx, 24f));
            iconParams.topMargin = UiStyle.dpToPx(ctx, 6f);
            col.addView(icon, iconParams);
            TextView tempRange = createTextView(ctx, 14f, UiStyle.getTypeface(false));
            registerTextSize(tempRange, 14f);
            tempRange.setText(day.minTemp + "° / " + day.maxTemp + "°");
            col.addView(tempRange, topMarginParams(6, ctx));
            LinearLayout.LayoutParams colParams = new LinearLayout.LayoutParams(-2, -2);
            if (d > 0) {
                colParams.leftMargin = UiStyle.dpToPx(ctx, 22f);
            }
            group.addView(col, colParams);
        }
        scaleViews(group, pct);
        setSlotVisible("forecast", count > 0);
        scheduleLayout();
    }

    // 按配置里的歌词槽尺寸（占可用区域的比例）设置歌词视图宽高
    public final void fitLyricHeight() {
        View lyric = lyricView;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lyric.getLayoutParams();
        if (layoutParams != null && slotPicker.activeHandle < 0) {
            View content = contentLayout;
            int availWidth = getWidth() - content.getPaddingLeft() - content.getPaddingRight();
            int availHeight = getHeight() - content.getPaddingTop() - content.getPaddingBottom();
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            LayoutConfig cfg = config;
            int width;
            int height;
            if (cfg != null && availWidth > 0 && availHeight > 0) {
                if (cfg.hasLyricSizeFor(portrait)) {
                    width = Math.round((portrait ? config.lyricWPort : config.lyricW) * availWidth);
                    height = Math.round((portrait ? config.lyricHPort : config.lyricH) * availHeight);
                } else if (config.hasLyricSizeFor(!portrait)) {
                    float slotWidth = portrait ? config.lyricW : config.lyricWPort;
                    float slotHeight = portrait ? config.lyricH : config.lyricHPort;
                    float h = availHeight;
                    float w = availWidth;
                    width = Math.round(Math.min(slotWidth * h, 0.92f * w));
                    height = Math.round(Math.min(slotHeight * w, h * 0.6f));
                } else {
                    width = -2;
                    height = -2;
                }
            } else {
                width = -2;
                height = -2;
            }
            if (layoutParams.width == width && layoutParams.height == height) {
                return;
            }
            layoutParams.width = width;
            layoutParams.height = height;
            lyric.setLayoutParams(layoutParams);
            View container = slotContainers.get("lyric");
            if (container != null) {
                container.requestLayout();
            }
        }
    }

    public final void updateLyric() {
        // The recipe's lyric offset in milliseconds is added to the playback position before
        // looking up the line.
        int offset = YecaiApp.instance.ruleEngine.getRecipe().lyricOffsetMs;
        LayoutConfig cfg = config;
        int desiredCount = cfg != null && !cfg.hasLyricSize() ? config.gardenLyricLines : 0;
        LyricView lyric = lyricView;
        lyric.setLineCount(desiredCount);
        long pos = media.getPosition() + offset;
        boolean active = media.hasSession();
        TimedProgress matched;
        if (active) {
            matched = lyrics.findLineAt(pos);
        } else {
            matched = null;
        }
        if (expanded) {
            musicPanel.updateContent();
        }
        lyric.setCover(media.hasSession() ? media.getAlbumArt() : null);
        // The lyric slot is counted as having content only when a timed line matches; the
        // placeholder message keeps it visible just in edit mode.
        if (matched != null) {
            lyric.setLines(matched.labels, matched.index);
            lyric.setTimedProgress(matched, pos, media.isPlayingState());
            setSlotVisible("lyric", true);
        } else {
            lyric.setMessage("歌词会显示在这里");
            setSlotVisible("lyric", false);
        }
    }

    /**
     * At p = 0.5 the panel has alpha 0.5 and scale 1.025. The content has scale 0.97 and alpha 1 -
     * 0.5 / 0.7 ≈ 0.29, and it is fully transparent from p = 0.7. Both layers sway 2% of the width
     * in opposite directions, and the content blurs up to 24 dp.
     */
    public final void applyProgress(float p) {
        expandProgress = p;
        float inv = 1f - p;
        float sway = getWidth() * 0.02f;
        float panelScale = 0.05f * inv + 1f;
        View panel = musicPanel;
        panel.setAlpha(p);
        panel.setScaleX(panelScale);
        panel.setScaleY(panelScale);
        panel.setTranslationX(swipeDirection * sway * inv);
        float contentScale = 1f - 0.06f * p;
        float contentAlpha = Math.max(0f, 1f - p / 0.7f);
        View content = contentLayout;
        content.setAlpha(contentAlpha);
        content.setScaleX(contentScale);
        content.setScaleY(contentScale);
        content.setTranslationX(UiStyle.dpToPx(getContext(), gridOffsets[gridIndex][0]) - swipeDirection * sway * p);
        applyBlur(UiStyle.dpToPx(getContext(), 24f) * p);
        updateStatusAlpha(p);
        notifyVisibility(false);
    }

    /**
     * Without album art, a tinted music icon is shown centred instead of cropped. The media widget
     * is visible only while a session exists.
     */
    public final void updateCover() {
        boolean active = media.hasSession();
        Bitmap cover;
        if (active) {
            cover = media.getAlbumArt();
        } else {
            cover = null;
        }
        ImageView view = coverView;
        if (cover != null) {
            view.setImageBitmap(cover);
            view.setImageTintList(null);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            view.setImageResource(cn.elrerex.launcher.qcom.R.drawable.ic_music);
            view.setImageTintList(ColorStateList.valueOf(-1275068417));
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        playIcon.setImageResource(media.isPlayingState() ? cn.elrerex.launcher.qcom.R.drawable.ic_pause
                : cn.elrerex.launcher.qcom.R.drawable.ic_play);
        setSlotVisible("media", active);
    }

    /**
     * The percent is stored before the view lookup, so it is recorded even for kinds without a
     * view. The lyric block also rescales its 28/17 base line sizes and its 320 dp preferred
     * width, because scaleViews does not enter LyricView.
     */
    public final void setScale(String key, int pct) {
        scalePercents.put(key, pct);
        float f = pct / 100f;
        View v = slotViews.get(key);
        if (v == null) {
            return;
        }
        if (v == lyricBlock) {
            LyricView lyric = lyricView;
            lyric.setBaseSizes(28f * f, 17f * f);
            lyric.setPreferredWidth(UiStyle.dpToPx(getContext(), 320f * f));
        }
        scaleViews(v, f);
        View c = slotContainers.get(key);
        if (c != null) {
            c.requestLayout();
        }
    }

    /**
     * Without navigation data the widget shows placeholders and hides. Otherwise it shows the
     * maneuver, the segment distance and the action. The road name is added except for maneuver
     * icons 10, 13, 14 and 15. The ETA line lists the remaining distance and time, then the
     * arrival clock time.
     */
    public final void updateNav() {
        NaviInfo info = NaviCache.getCurrent();
        TextView sub = navSubtitle;
        TextView dist = navDistance;
        TextView title = navTitle;
        TextView eta = navEta;
        String arrival = "";
        if (info == null) {
            title.setText("↑");
            dist.setText("");
            sub.setText("导航时这里显示下一个路口");
            eta.setText("");
            eta.setVisibility(GONE);
            setSlotVisible("nav", false);
            return;
        }
        int iconVal = info.icon;
        title.setText(MiscUtils.getManeuverIcon(iconVal)[0]);
        dist.setText(MiscUtils.formatDistance(info.segRemainDis));
        String action = MiscUtils.getManeuverIcon(iconVal)[1];
        if (iconVal != 10 && iconVal != 13 && iconVal != 14 && iconVal != 15) {
            String road = info.nextRoadName;
            if (road != null && !road.trim().isEmpty()) {
                action = AppUtils.newBuilderWith(action, "进入 ").append(road.trim()).toString();
            }
        }
        sub.setText(action);
        StringBuilder sb = new StringBuilder();
        int remainDis = info.routeRemainDis;
        if (remainDis >= 0) {
            sb.append("剩 ");
            sb.append(MiscUtils.formatDistance(remainDis));
        }
        int remainTime = info.routeRemainTime;
        if (remainTime >= 0) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            String duration;
            if (remainTime < 0) {
                duration = "";
            } else {
                // Seconds are rounded to minutes with a minimum of 1. For example, 5400 s gives 90
                // minutes, shown as 1 hour plus the 30-minute remainder; 40 s shows 1 minute.
                int minutes = Math.max(1, Math.round(remainTime / 60f));
                if (minutes < 60) {
                    duration = minutes + " 分钟";
                } else {
                    StringBuilder hours = new StringBuilder().append(minutes / 60).append(" 小时");
                    int rest = minutes % 60;
                    duration = hours.append(rest == 0 ? "" : AppUtils.concatIntBetween(rest, " ", " 分")).toString();
                }
            }
            sb.append(duration);
            sb.append(" · ");
            long now = System.currentTimeMillis();
            if (remainTime >= 0) {
                Calendar calendar = Calendar.getInstance();
                // Arrival is the current time plus the remaining seconds, printed as hour:minute
                // in 24-hour form.
                calendar.setTimeInMillis(remainTime * 1000L + now);
                arrival = String.format(Locale.US, "%d:%02d 到", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
            sb.append(arrival);
        }
        eta.setText(sb);
        eta.setVisibility(sb.length() > 0 ? VISIBLE : GONE);
        setSlotVisible("nav", true);
        scheduleLayout();
    }

    public final void updateStatusAlpha(float p) {
        // Only when the panel uses the home backdrop (bgMode 1) does the dashboard wallpaper fade
        // as the panel opens; otherwise it stays opaque.
        float alpha = musicPanel.bgMode == 1 ? 1f - p : 1f;
        wallpaperView.setAlpha(alpha);
    }

    /**
     * Prefers the title known to the lyric controller, and falls back to the session's title. The
     * artist is appended after a dash when present. A layout pass is scheduled only when the shown
     * text actually changes.
     */
    public final void updateSong() {
        TextView song = songView;
        CharSequence oldSong = song.getText();
        String title;
        if (media.hasSession()) {
            title = lyrics.songTitle;
            if (title == null) {
                title = media.getCurrentTitle();
            }
        } else {
            title = null;
        }
        if (title != null && !title.isEmpty()) {
            String artist = media.getArtist();
            song.setText(artist != null && !artist.isEmpty() ? title + " — " + artist : title);
            setSlotVisible("song", true);
        } else {
            song.setText("正在播放的歌");
            setSlotVisible("song", false);
        }
        barPlayIcon.setImageResource(media.isPlayingState() ? cn.elrerex.launcher.qcom.R.drawable.ic_pause
                : cn.elrerex.launcher.qcom.R.drawable.ic_play);
        if (!TextUtils.equals(oldSong, song.getText())) {
            scheduleLayout();
        }
    }

    /**
     * RenderEffect needs API 31, so older systems get no blur. App mode 1 turns blur off, and
     * radii under 1 px are treated as none.
     */
    public final void applyBlur(float radius) {
        if (Build.VERSION.SDK_INT < 31) {
            return;
        }
        if (radius > 0f && YecaiApp.instance.mode == 1) {
            radius = 0f;
        }
        if (radius < 1f) {
            radius = 0f;
        }
        if (Math.abs(radius - blurRadius) < 0.5f) {
            return;
        }
        blurRadius = radius;
        RenderEffect effect = radius == 0f ? null : RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.DECAL);
        contentLayout.setRenderEffect(effect);
    }

    /**
     * Shows the rounded speed from a fresh fix, or a dash. The limit is the posted limit, or else
     * a camera speed when the camera is within 500 m. A warning fires above the limit, or, with no
     * limit, above the configured warning speed when that is above 0. For example, a camera limit
     * of 60 at 300 m with a speed of 72 gives a warning.
     */
    public final void updateSpeed() {
        GpsState gps = speedTracker;
        TextView limitText = speedLimitText;
        TextView unit = speedUnit;
        TextView value = speedValue;
        String dash = "—";
        boolean warn = false;
        if (gps != null && gps.hasPermission) {
            double kmh;
            if (gps.isFresh()) {
                kmh = gps.speedKmh;
            } else {
                kmh = -1.0;
            }
            value.setText(!(kmh < 0.0) ? String.valueOf(Math.round(kmh)) : dash);
            unit.setText("km/h");
            NaviInfo info = NaviCache.getCurrent();
            int limit = -1;
            if (info != null) {
                int limited = info.limitedSpeed;
                if (limited <= 0) {
                    limited = info.cameraSpeed;
                    if (limited > 0) {
                        int cameraDist = info.cameraDistance;
                        if (cameraDist >= 0 && cameraDist <= 500) {
                            limit = limited;
                        }
                    }
                } else {
                    limit = limited;
                }
            }
            LayoutConfig cfg = config;
            int warnSpeed;
            if (cfg != null) {
                warnSpeed = cfg.speedWarn;
            } else {
                warnSpeed = 0;
            }
            if (kmh >= 0.0 && (limit > 0 && kmh > limit || limit <= 0 && warnSpeed > 0 && kmh > warnSpeed)) {
                warn = true;
            }
            StringBuilder sb = new StringBuilder();
            if (limit > 0) {
                sb.append("限速 ");
                sb.append(limit);
                sb.append(" · ");
            }
            // Trip distance below 100 km keeps one decimal (for example 12.3); from 100 km on it
            // is rounded to whole kilometres.
            double tm = gps.tripMeters / 1000.0;
            CharSequence summary = sb.append("本程 ")
                    .append(tm < 100.0 ? String.format(Locale.US, "%.1f", Double.valueOf(tm))
                    : String.valueOf(Math.round(tm))).append(" km · 最高 ").append(Math.round(gps.maxKmh));
            limitText.setText(!gps.isFresh() ? "搜星中 · " + summary : summary);
        } else {
            value.setText("—");
            unit.setText("km/h");
            limitText.setText(gps == null ? "" : "没有定位权限");
        }
        setSlotVisible("speed", true);
        if (warn != overSpeed) {
            overSpeed = warn;
            scheduleLayout();
        }
    }

    /**
     * Rectangle in this view's coordinates: the on-screen origin of the target, extended by its
     * size times its scale.
     */
    public final RectF viewRect(View view) {
        int[] xy = new int[2];
        int[] off = new int[2];
        view.getLocationInWindow(xy);
        getLocationInWindow(off);
        float left = xy[0] - off[0];
        float top = xy[1] - off[1];
        float width = view.getWidth();
        float right = view.getScaleX() * width + left;
        float height = view.getHeight();
        float bottom = view.getScaleY() * height + top;
        return new RectF(left, top, right, bottom);
    }

    /**
     * Prefers the parent city name over the city name. Today's min/max is appended when the daily
     * list is non-empty; with no cached data the widget shows placeholders and hides.
     */
    public final void updateWeather() {
        WeatherResponse w = weather.cached;
        TextView condition = conditionView;
        TextView temp = tempView;
        if (w == null) {
            temp.setText("--°");
            condition.setText("天气");
            setSlotVisible("weather", false);
            return;
        }
        temp.setText(w.temperature + "°");
        String shown = w.parentCity;
        if (shown == null || shown.isEmpty()) {
            shown = w.cityName;
        }
        StringBuilder cond = new StringBuilder(w.weatherText);
        if (shown != null && !shown.isEmpty()) {
            cond.append(" · ");
            cond.append(shown);
        }
        ArrayList days = w.dailyForecasts;
        if (!days.isEmpty()) {
            cond.append(" · ");
            cond.append(((DailyForecast) days.get(0)).minTemp);
            cond.append("° / ");
            cond.append(((DailyForecast) days.get(0)).maxTemp);
            cond.append('°');
        }
        condition.setText(cond.toString());
        setSlotVisible("weather", true);
        scheduleLayout();
    }

    // 取指定区域的低分辨率背景采样：优先用自带壁纸，否则向桌面壁纸层取
    public final Bitmap sampleBackground(RectF rect) {
        CoverBackdrop backdrop = wallpaperView;
        if (!backdrop.source.isEmpty() && backdrop.bitmap != null) {
            // Samples at about 1/14 of the area's size with a 2 px minimum; for example, 280×70
            // gives 20×5 before blurring.
            Bitmap sample = backdrop.sample(rect, Math.max(2, Math.round(rect.width() / 14f)),
                    Math.max(2, Math.round(rect.height() / 14f)));
            if (sample != null) {
                return WallpaperRenderer.blurBitmap(sample);
            }
        }
        Bitmap sample = actions.activity.wallpaper.captureRegion(rect, Math.max(2, Math.round(rect.width() / 14f)),
                Math.max(2, Math.round(rect.height() / 14f)));
        return sample == null ? null : WallpaperRenderer.blurBitmap(sample);
    }

    /**
     * The container's laid-out bounds, shrunk by the widget's padding scaled by the container's
     * scale, giving the visible widget box in strip coordinates.
     */
    public final RectF slotRect(String key) {
        ScaledContainer c = slotContainers.get(key);
        View v = slotViews.get(key);
        float s = c.scale;
        float left = c.getLeft();
        float l = v.getPaddingLeft() * s + left;
        float top = c.getTop();
        float t = v.getPaddingTop() * s + top;
        float r = c.getRight() - v.getPaddingRight() * s;
        float b = c.getBottom() - v.getPaddingBottom() * s;
        return new RectF(l, t, r, b);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Treats leaving the window as going non-live, so every listener and posted task is
        // released.
        setLive(false);
        super.onDetachedFromWindow();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Only acts while idle, not editing and not expanded. ACTION_DOWN is recorded but never
        // claimed, so children still receive taps. A move that qualifies as a horizontal drag is
        // claimed here. With the flag enabled, a leftward drag is handed to trySwipeFromEdge
        // instead.
        if (!editing && !expanded) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                VelocityTracker tracker = velocityTracker;
                if (tracker != null) {
                    tracker.clear();
                } else {
                    velocityTracker = VelocityTracker.obtain();
                }
            }
            VelocityTracker tracker = velocityTracker;
            if (tracker != null) {
                tracker.addMovement(event);
            }
            int action = event.getActionMasked();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_MOVE) {
                    return false;
                }
                if (isHorizontalDrag(event)) {
                    if (actions.isFlagEnabled() && event.getX() < downX) {
                        return trySwipeFromEdge(event);
                    }
                    dragging = true;
                    touchStartX = event.getX();
                    longPressPending = false;
                    removeCallbacks(longPressRunnable);
                    return true;
                }
                return false;
            }
            downX = event.getX();
            downY = event.getY();
            dragging = false;
        }
        return false;
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        float w = width;
        // Long lyric and song text is limited to 70% of the width; the weather condition and
        // navigation subtitle are limited to 45%.
        int maxText = Math.round(0.7f * w);
        lyricView.setMaxTextWidth(maxText);
        post(new ViewUpdateTask(this, width, height, 1));
        songView.setMaxWidth(maxText);
        TextView condition = conditionView;
        float narrow = w * 0.45f;
        condition.setMaxWidth(Math.round(narrow));
        navSubtitle.setMaxWidth(Math.round(narrow));
        post(new DelayedTask(this, 1));
        scheduleLayout();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // While swallowing, UP and CANCEL end the swallowed gesture. A new DOWN clears the flag
        // and is then handled normally.
        if (swallowTouch) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN) {
                swallowTouch = false;
            }
            if (action != MotionEvent.ACTION_DOWN) {
                return true;
            }
        }
        if (!editing && !expanded) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                VelocityTracker tracker = velocityTracker;
                if (tracker != null) {
                    tracker.clear();
                } else {
                    velocityTracker = VelocityTracker.obtain();
                }
            }
            VelocityTracker tracker = velocityTracker;
            if (tracker != null) {
                tracker.addMovement(event);
            }
        }
        int action = event.getActionMasked();
        DelayedTask longPress = longPressRunnable;
        // For anything other than DOWN: CANCEL snaps a drag back to its resting state and MOVE
        // drives dragging, while UP either finishes the drag or counts as a tap.
        if (action != MotionEvent.ACTION_DOWN) {
            float velocityX = 0f;
            if (action != MotionEvent.ACTION_UP) {
                if (action != MotionEvent.ACTION_MOVE) {
                    if (action != MotionEvent.ACTION_CANCEL) {
                        return true;
                    }
                    longPressPending = false;
                    if (dragging) {
                        dragging = false;
                        finishSwipe(0f, 0f);
                    }
                    removeCallbacks(longPress);
                    return true;
                }
                // Moving past the slop on either axis ends the long-press wait.
                if (longPressPending) {
                    float dx = Math.abs(event.getX() - downX);
                    float slop = touchSlop;
                    if (dx > slop || Math.abs(event.getY() - downY) > slop) {
                        longPressPending = false;
                        removeCallbacks(longPress);
                    }
                }
                if (!editing && !expanded && !dragging && isHorizontalDrag(event)) {
                    if (trySwipeFromEdge(event)) {
                        return true;
                    }
                    // With the flag enabled, only rightward drags start dragging here; leftward
                    // ones belong to the edge-swipe menu.
                    if (!actions.isFlagEnabled() || event.getX() > downX) {
                        dragging = true;
                        touchStartX = event.getX();
                    }
                }
                if (dragging) {
                    dragBy(event.getX() - touchStartX);
                }
                return true;
            }
            if (dragging) {
                dragging = false;
                longPressPending = false;
                float dx = event.getX() - touchStartX;
                VelocityTracker tracker = velocityTracker;
                if (tracker != null) {
                    tracker.computeCurrentVelocity(1000);
                    velocityX = velocityTracker.getXVelocity();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                finishSwipe(dx, velocityX);
                return true;
            }
            // A tap on empty space while editing clears the selection, or just closes the option
            // bar when nothing is selected.
            if (editing && longPressPending) {
                if (editingKey != null) {
                    selectSlot(null);
                } else {
                    optionBar.setVisibility(GONE);
                }
            }
            longPressPending = false;
            removeCallbacks(longPress);
            return true;
        }
        downX = event.getX();
        downY = event.getY();
        dragging = false;
        // Every DOWN starts a possible long-press and hides the transport bar. The 600 ms
        // long-press is only posted outside edit mode.
        longPressPending = true;
        View bar = transportBar;
        if (bar.getVisibility() == VISIBLE) {
            bar.setVisibility(GONE);
        }
        if (!editing) {
            postDelayed(longPress, 600L);
        }
        return true;
    }

    /**
     * Reports a visible state only at rest, with progress exactly 0 or 1. Expanded, that means the
     * panel is not using the home backdrop. Collapsed, it means this view's own wallpaper bitmap
     * is loaded.
     */
    public final boolean computeVisibleState() {
        boolean visible = false;
        if (attached) {
            float p = expandProgress;
            if (p == 0f || p == 1f) {
                if (expanded) {
                    return musicPanel.bgMode != 1;
                }
                CoverBackdrop backdrop = wallpaperView;
                if (!backdrop.source.isEmpty() && backdrop.bitmap != null) {
                    visible = true;
                }
            }
        }
        return visible;
    }

    /**
     * Progress is the drag distance over half the width, so a drag of -250 px on a 1000 px view
     * gives 0.5. Collapsed, the panel is made visible with fresh content first; expanded, the
     * content is shown again and the progress runs down from 1.
     */
    public final void dragBy(float dx) {
        int w = getWidth();
        if (w == 0) {
            return;
        }
        ValueAnimator anim = slideAnimator;
        slideAnimator = null;
        if (anim != null) {
            anim.cancel();
        }
        transportBar.setVisibility(GONE);
        if (!expanded) {
            swipeDirection = dx < 0f ? 1 : -1;
            ImmersiveView panel = musicPanel;
            if (panel.getVisibility() != VISIBLE) {
                panel.updateContent();
                panel.setVisibility(VISIBLE);
            }
            applyProgress(Math.min(1f, Math.abs(dx) / (w / 2f)));
        } else {
            if (actions.isFlagEnabled() && dx > 0f) {
                dx = 0f;
            }
            swipeDirection = dx > 0f ? 1 : -1;
            contentLayout.setVisibility(VISIBLE);
            applyProgress(1f - Math.min(1f, Math.abs(dx) / (w / 2f)));
        }
    }

    /**
     * Idempotent. Going live registers the navigation, media, lyric, weather and time-change
     * listeners, then refreshes weather and every widget and starts the clock and one-minute
     * weather timers. Going non-live removes all of them. The receiver call catches
     * IllegalArgumentException for a receiver that was never registered. It also leaves edit mode
     * and snaps the panel shut without animation.
     */
    public void setLive(boolean live) {
        if (live == attached) {
            return;
        }
        attached = live;
        updateSpeedListener();
        if (live) {
            NaviCache.listeners.addIfAbsent(tickReceiver);
            media.addListener(this);
            lyrics.listeners.addIfAbsent(this);
            weather.addListener(this);
            IntentFilter filter = new IntentFilter("android.intent.action.TIME_TICK");
            filter.addAction("android.intent.action.TIME_SET");
            filter.addAction("android.intent.action.TIMEZONE_CHANGED");
            MapLaunchHelper.registerReceiverCompat(getContext(), timeReceiverCallback, filter, false);
            weather.refresh(YecaiApp.instance.ruleEngine.getRecipe(), false, false);
            refreshAll();
            post(clockRefresher);
            removeCallbacks(weatherRefresher);
            postDelayed(weatherRefresher, 60000L);
        } else {
            NaviCache.listeners.remove(tickReceiver);
            media.removeListener(this);
            lyrics.listeners.remove(this);
            weather.removeListener(this);
            try {
                getContext().unregisterReceiver(timeReceiverCallback);
            } catch (IllegalArgumentException illegalArgumentException) {
                // 未注册时忽略
            }
            removeCallbacks(clockRefresher);
            removeCallbacks(weatherRefresher);
            removeCallbacks(longPressRunnable);
            removeCallbacks(popupHider);
            transportBar.setVisibility(GONE);
            if (editing) {
                exitEdit();
            }
            musicPanel.dismiss();
            ValueAnimator anim = slideAnimator;
            slideAnimator = null;
            if (anim != null) {
                anim.cancel();
            }
            if (expanded || expandProgress != 0f) {
                expanded = false;
                resetTransforms();
                contentLayout.setVisibility(VISIBLE);
            }
        }
        // Forced, so the wallpaper is told the new state even when the computed value is
        // unchanged.
        notifyVisibility(true);
    }

    // 编辑条放到与组件重叠更少的一侧（顶部或底部），选项条跟在它内侧
    public final void updateSizeBarGravity() {
        if (editing) {
            View bar = sizeBar;
            if (bar.getVisibility() != GONE) {
                int w = getWidth();
                int h = getHeight();
                int barW = bar.getWidth();
                int barH = bar.getHeight();
                if (w != 0 && barW != 0) {
                    int m = UiStyle.dpToPx(getContext(), 14f);
                    float left = (w - barW) / 2f;
                    float right = (w + barW) / 2f;
                    int topBottom = m + barH;
                    RectF topRect = new RectF(left, m, right, topBottom);
                    int bottomEdge = h - m;
                    RectF bottomRect = new RectF(left, bottomEdge - barH, right, bottomEdge);
                    float bottomOverlap = 0f;
                    float topOverlap = 0f;
                    for (ScaledContainer c : slotContainers.values()) {
                        if (c.getVisibility() == VISIBLE && c.getWidth() != 0) {
                            RectF r = viewRect(c);
                            topOverlap += overlapArea(r, topRect);
                            bottomOverlap += overlapArea(r, bottomRect);
                        }
                    }
                    boolean toBottom = bottomOverlap < topOverlap;
                    int stripAlign = Gravity.CENTER_HORIZONTAL | (toBottom ? Gravity.BOTTOM : Gravity.TOP);
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) bar.getLayoutParams();
                    if (p.gravity == stripAlign) {
                        return;
                    }
                    p.gravity = stripAlign;
                    p.topMargin = toBottom ? 0 : m;
                    p.bottomMargin = !toBottom ? 0 : m;
                    bar.setLayoutParams(p);
                    View options = optionBar;
                    FrameLayout.LayoutParams op = (FrameLayout.LayoutParams) options.getLayoutParams();
                    op.gravity = stripAlign;
                    op.topMargin = toBottom ? 0 : UiStyle.dpToPx(getContext(), 8f) + topBottom;
                    op.bottomMargin = toBottom ? UiStyle.dpToPx(getContext(), 8f) + topBottom : 0;
                    options.setLayoutParams(op);
                }
            }
        }
    }

    /**
     * Duration is the distance left times 320 ms, with at least 0.45 of that. Going from 0.8 to 1
     * takes 144 ms, and a full run takes 320 ms. Expanding first leaves edit mode. Without
     * animators or a measured width it jumps straight to the end. Collapsing from an expanded
     * state refreshes every widget afterwards.
     */
    public final void animateExpand(boolean expand) {
        int w = getWidth();
        boolean animate = ValueAnimator.areAnimatorsEnabled() && w > 0;
        ValueAnimator anim = slideAnimator;
        slideAnimator = null;
        if (anim != null) {
            anim.cancel();
        }
        transportBar.setVisibility(GONE);
        removeCallbacks(longPressRunnable);
        if (expand && editing) {
            exitEdit();
        }
        ImmersiveView panel = musicPanel;
        if (!expand) {
            panel.dismiss();
        }
        boolean wasExpanded = expanded;
        expanded = expand;
        float target = 0f;
        if (expand && panel.getVisibility() != VISIBLE) {
            panel.updateContent();
            panel.setVisibility(VISIBLE);
            applyProgress(0f);
        }
        if (!expand) {
            View content = contentLayout;
            if (content.getVisibility() != VISIBLE) {
                content.setVisibility(VISIBLE);
                applyProgress(1f);
            }
        }
        if (expand) {
            target = 1f;
        }
        float from;
        if (animate && (from = expandProgress) != target) {
            long duration = (long) (Math.max(0.45f, Math.abs(target - from)) * 320f);
            ValueAnimator animator = ValueAnimator.ofFloat(expandProgress, target);
            animator.setDuration(duration);
            animator.setInterpolator(new DecelerateInterpolator(1.6f));
            animator.addUpdateListener(new AnimatorUpdateDispatcher(this, 4));
            animator.addListener(new AnimEndListener(this, animator, 1));
            slideAnimator = animator;
            animator.start();
        } else {
            applyProgress(target);
            resetTransforms();
        }
        if (wasExpanded && !expand) {
            refreshAll();
            scheduleLayout();
        }
    }

    /**
     * Needs more than three slops of horizontal movement and more than twice the vertical
     * movement. With a slop of 8, dx 30 and dy 10 passes, while dx 30 and dy 16 fails.
     */
    public final boolean isHorizontalDrag(MotionEvent e) {
        float dx = Math.abs(e.getX() - downX);
        float dy = Math.abs(e.getY() - downY);
        return dx > touchSlop * 3 && dx > dy * 2f;
    }
}
