/*
 * Builds and drives a launcher media-player card in one of three variants chosen by the
 * constructor's mode: a full card (mode 0), a wide card (mode 1) and a compact single-row card
 * (any other value). Session data from MediaSessionHub and LyricController reaches the title,
 * artist, cover, play button and lyric views through refreshState (full reload), update (title,
 * app label, lyrics, queue card) and updateLyrics, while the rule engine's LayoutConfig sets cover
 * size, spin and lyric styling. The compact row rearranges its own children inside onMeasure
 * through switchLayout, based on the width and height it is given. The full and wide cards swap
 * their content for a MusicCard on a vertical swipe and store that choice per placement in shared
 * preferences. Listeners are registered on attach and removed, together with pending runnables, on
 * detach.
 */
package app.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;
import cn.elrerex.launcher.system.LyricNotificationListener;

import java.util.ArrayList;
import java.util.Iterator;

import app.action.AppRepository;
import app.action.EventForwarder;
import app.action.LyricController;
import app.action.MapLaunchHelper;
import app.action.MediaSessionHub;
import app.action.TimedProgress;
import app.action.Updatable;
import app.action.Updatable2;
import app.desktop.LayoutConfig;
import app.desktop.LyricStyle;
import app.launcher.AppUtils;
import app.launcher.ScheduledTask;
import app.ui.ScaledContext;
import app.ui.UiStyle;
import launcher.ui.WindowFrame;

/**
 * The four implemented interfaces are entered through onUpdate, update, resolve and refresh; each
 * routes into the shared refresh helpers below rather than touching views directly.
 */
public final class PlayerWidget extends LinearLayout implements Updatable2, Updatable, IndexResolver, Refreshable {
    public static final int DEFAULT_MODE = 0;
    /**
     * Static, so one interval is shared by every instance; setTickMs keeps it at 200 ms or more.
     */
    public static long tickMs = 500L;

    public final MediaSessionHub controller;
    public final AppRepository provider;
    public final LyricController lyricsProvider;
    /**
     * compact covers both the wide card and the compact row; the code tests compact && !wide
     * wherever it means only the compact row.
     */
    public final boolean compact;
    public final boolean wide;
    /**
     * True for the full and wide cards, false for the compact row; it gates swipe handling,
     * setExpanded and persisted expansion.
     */
    public final boolean expandable;
    public final int touchSlop;
    /**
     * Snapshot of the children present when construction ends; setExpanded hides or shows exactly
     * these, so the later-added MusicCard is never in this list.
     */
    public final ArrayList hiddenChildren = new ArrayList();
    public final RotatingCoverView coverView;
    public final MarqueeTextView2 titleView;
    public final MarqueeTextView2 artistView;
    public final TextView subtitleView;
    public final MarqueeTextView lyricView;
    public final RoundProgressView progressBar;
    public final ImageView playButton;
    /**
     * Removed before every post in refreshState, so at most one copy is queued; cancelled on
     * detach and when there is no session.
     */
    public final ScheduledTask updateRunnable;
    public final ActionRunnable measureRunnable;
    public final EventForwarder stateListener;
    public LinearLayout leftColumn;
    public LinearLayout centerColumn;
    public TextView albumLine;
    public MarqueeTextView2 infoBlock;
    public LinearLayout controlsRow;
    public FrameLayout coverHolder;
    public FrameLayout prevButton;
    public FrameLayout nextButton;
    /**
     * Multiplier for the compact row's text sizes, recomputed in onMeasure and applied by
     * applyTextScale to the base sizes captured in the constructor.
     */
    public float textScale;
    public float titleTextSize;
    public float artistTextSize;
    public float infoTextSize;
    public LyricView lyricsPanel;
    public ChildLinearLayout lyricsStack;
    /**
     * Whether the MusicCard is showing instead of the normal children; only changed through
     * setExpanded.
     */
    public boolean expanded;
    public MusicCard queueView;
    public boolean dragging;
    public float touchDownX;
    public float touchDownY;
    /**
     * Placement key built on attach from the enclosing WindowFrame slot; stays null when no
     * WindowFrame ancestor is found, which disables persisting the expanded state.
     */
    public String widgetKey;
    public boolean isVerticalMode;
    public boolean isHorizontalMode;
    /**
     * Cover size in pixels last computed by applyLayoutSettings; 0 until then, and onMeasure skips
     * cover sizing while it is 0.
     */
    public int artSize;
    public int artBaseDp;
    public float lyricTextSize;
    /**
     * -1 is a sentinel that never equals a real clamped scale (0.8 to 3.0), so setting it forces
     * updateLyrics to reapply lyric text sizes on its next run.
     */
    public float lastScale;
    /**
     * Wide card only: true means lyrics go to lyricsPanel and the inline lyricView is hidden;
     * false means the inline lyric line is used. onMeasure flips it with hysteresis.
     */
    public boolean lyricsHidden;
    /**
     * -1 until the first switchLayout; afterwards 0, 1 or 2 for the compact row's narrow, medium
     * and wide arrangements.
     */
    public int layoutMode;

    /**
     * Builds one of three fixed view trees depending on mode. The shared views (cover, title,
     * artist, subtitle, inline lyric, progress bar, play button) are created first and then placed
     * differently per branch, so a view may be left unattached in some variants (the subtitle in
     * the wide and compact layouts, for example). Ends with refreshState, so the card shows real
     * or placeholder content before it is attached.
     */
    public PlayerWidget(ScaledContext ctx, MediaSessionHub mediaSessionHub, AppRepository appRepository, LyricController lyricController, int mode) {
        super(ctx);
        // lastScale and layoutMode start at -1 so the first updateLyrics and the first
        // switchLayout in onMeasure both see a change.
        this.lastScale = -1.0f;
        this.updateRunnable = new ScheduledTask(this, 15);
        this.layoutMode = -1;
        this.textScale = 1.0f;
        this.measureRunnable = new ActionRunnable(this, 0);
        this.artBaseDp = 64;
        this.stateListener = new EventForwarder(this, 5);
        this.controller = mediaSessionHub;
        this.provider = appRepository;
        this.lyricsProvider = lyricController;
        // mode 0 gives compact=false, wide=false; mode 1 gives compact=true, wide=true; any other
        // value gives compact=true, wide=false.
        this.compact = mode != 0;
        this.wide = mode == 1;
        this.coverView = new RotatingCoverView(ctx);
        this.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.coverView.setBackground(UiStyle.createRoundedDrawable(ctx, UiStyle.accentColor, 12.0f));
        this.coverView.setClipToOutline(true);
        this.coverView.setOnClickListener(new ItemClickListener2(this, mediaSessionHub, 0));
        setClickable(true);
        WidgetUtils.refreshColors();
        // Title and artist start at 15 and 12 in every compact variant, 18 and 14 in the full
        // card; refreshColors runs before each read of the WidgetUtils color fields.
        this.titleView = MarqueeTextView2.create(ctx, this.compact ? 15.0f : 18.0f, WidgetUtils.colorPrimary, true);
        WidgetUtils.refreshColors();
        this.artistView = MarqueeTextView2.create(ctx, this.compact ? 12.0f : 14.0f, WidgetUtils.colorSecondary, false);
        WidgetUtils.refreshColors();
        this.subtitleView = UiStyle.createTextView(ctx, "", 12.0f, WidgetUtils.colorTertiary);
        this.subtitleView.setSingleLine(true);
        this.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        this.lyricView = new MarqueeTextView(ctx);
        this.lyricView.setTextSize(2, UiStyle.getScaledTextSize(ctx, 13.0f));
        this.lyricView.setTextColor(UiStyle.highlightColor);
        this.lyricView.setIncludeFontPadding(false);
        this.lyricView.setTypeface(Typeface.create(Typeface.DEFAULT, 1));
        this.progressBar = new RoundProgressView(ctx);
        this.playButton = UiStyle.createTintedImage(ctx, R.drawable.ic_play, UiStyle.highlightColor);
        FrameLayout coverBtn = new FrameLayout(ctx);
        coverBtn.setBackground(UiStyle.createRippleBackground(ctx, 0, 60.0f));
        // Play icon size: 28 dp for the compact row, 32 dp for the wide card, 34 dp for the full
        // card.
        int pSize = UiStyle.dpToPx(ctx, this.compact && !this.wide ? 28.0f : this.wide ? 32.0f : 34.0f);
        coverBtn.addView(this.playButton, new FrameLayout.LayoutParams(pSize, pSize, 17));
        coverBtn.setOnClickListener(new ItemClickListener2(this, mediaSessionHub, 1));
        // Wide card: cover and text column on top, a weighted lyrics panel in the middle, then the
        // progress bar and a centered prev/play/next row.
        if (this.wide) {
            setOrientation(1);
            int pad = UiStyle.dpToPx(ctx, 14.0f);
            setPadding(pad, pad, pad, UiStyle.dpToPx(ctx, 10.0f));
            LinearLayout row1 = new LinearLayout(ctx);
            row1.setOrientation(0);
            row1.setGravity(16);
            // artBaseDp matches the cover's initial size here (48 dp) and is the base that
            // applyLayoutSettings scales by the configured cover percentage.
            this.artBaseDp = 48;
            row1.addView(this.coverView, new LayoutParams(UiStyle.dpToPx(ctx, 48.0f), UiStyle.dpToPx(ctx, 48.0f)));
            LinearLayout info = new LinearLayout(ctx);
            info.setOrientation(1);
            info.addView(this.titleView);
            this.lyricView.setTypeface(Typeface.DEFAULT);
            // Records the title's pixel size before any lyric scaling; updateLyrics keeps the wide
            // card's title at least this large.
            this.lyricTextSize = this.titleView.getTextSize();
            LayoutParams lp = new LayoutParams(-1, -2);
            lp.topMargin = UiStyle.dpToPx(ctx, 4);
            info.addView(this.lyricView, lp);
            info.addView(this.artistView, topMarginParams(ctx, 4));
            LayoutParams infoLp = new LayoutParams(0, -2, 1.0f);
            infoLp.leftMargin = UiStyle.dpToPx(ctx, 10.0f);
            row1.addView(info, infoLp);
            addView(row1, new LayoutParams(-1, -2));
            this.lyricsPanel = new LyricView(ctx);
            this.lyricsPanel.setBaseSizes(17.0f, 13.5f);
            this.lyricsPanel.setColors(UiStyle.highlightColor, UiStyle.disabledColor, 0);
            // Height 0 with weight 1 lets the lyrics panel take whatever vertical space the fixed
            // rows leave.
            LayoutParams panelLp = new LayoutParams(-1, 0, 1.0f);
            panelLp.topMargin = UiStyle.dpToPx(ctx, 8.0f);
            panelLp.bottomMargin = UiStyle.dpToPx(ctx, 8.0f);
            addView(this.lyricsPanel, panelLp);
            LayoutParams progLp = new LayoutParams(-1, UiStyle.dpToPx(ctx, 4.0f));
            progLp.bottomMargin = UiStyle.dpToPx(ctx, 6.0f);
            addView(this.progressBar, progLp);
            LinearLayout controls = new LinearLayout(ctx);
            controls.setOrientation(0);
            controls.setGravity(17);
            controls.addView(UiStyle.createIconButton(ctx, R.drawable.ic_prev, UiStyle.inactiveTextColor, 48, 24, new MediaControlClickListener(this, 1)),
                    new LayoutParams(0, UiStyle.dpToPx(ctx, 48.0f), 1.0f));
            controls.addView(coverBtn, new LayoutParams(UiStyle.dpToPx(ctx, 52.0f), UiStyle.dpToPx(ctx, 52.0f)));
            controls.addView(UiStyle.createIconButton(ctx, R.drawable.ic_next, UiStyle.inactiveTextColor, 48, 24, new MediaControlClickListener(this, 2)),
                    new LayoutParams(0, UiStyle.dpToPx(ctx, 48.0f), 1.0f));
            addView(controls, new LayoutParams(-1, -2));
        } else if (this.compact) {
            setGravity(16);
            int padPx = UiStyle.dpToPx(ctx, 10.0f);
            setPadding(padPx, padPx, UiStyle.dpToPx(ctx, 8.0f), padPx);
            this.artBaseDp = 44;
            this.leftColumn = new LinearLayout(ctx);
            this.leftColumn.setOrientation(1);
            this.leftColumn.addView(this.titleView);
            this.leftColumn.addView(this.artistView, topMarginParams(ctx, 4));
            LinearLayout rightColumn = new LinearLayout(ctx);
            rightColumn.setOrientation(1);
            // The right-hand column holding the lyric line and album line is stored as
            // centerColumn; onMeasure excludes it when wrapping height.
            this.centerColumn = rightColumn;
            LayoutParams lyricLp = new LayoutParams(-1, -2);
            lyricLp.topMargin = UiStyle.dpToPx(ctx, 0);
            rightColumn.addView(this.lyricView, lyricLp);
            this.albumLine = UiStyle.createTextView(ctx, "", 12.0f, UiStyle.disabledColor);
            this.albumLine.setSingleLine(true);
            this.albumLine.setEllipsize(TextUtils.TruncateAt.END);
            LayoutParams albumLp = new LayoutParams(-1, -2);
            albumLp.topMargin = UiStyle.dpToPx(ctx, 4);
            rightColumn.addView(this.albumLine, albumLp);
            WidgetUtils.refreshColors();
            this.infoBlock = MarqueeTextView2.create(ctx, 15.0f, WidgetUtils.colorPrimary, false);
            this.controlsRow = new LinearLayout(ctx);
            this.controlsRow.setOrientation(0);
            this.controlsRow.setGravity(17);
            int btnSize = UiStyle.dpToPx(ctx, 40.0f);
            FrameLayout prev = this.prevButton = UiStyle.createIconButton(ctx, R.drawable.ic_prev, UiStyle.inactiveTextColor, 40, 20, new MediaControlClickListener(this, 5));
            FrameLayout next = this.nextButton = UiStyle.createIconButton(ctx, R.drawable.ic_next, UiStyle.inactiveTextColor, 40, 20, new MediaControlClickListener(this, 0));
            prev.setMinimumWidth(0);
            prev.setMinimumHeight(0);
            next.setMinimumWidth(0);
            next.setMinimumHeight(0);
            // coverHolder is the play-button frame; onMeasure resizes it with prev and next
            // through setSquareSize.
            this.coverHolder = coverBtn;
            this.controlsRow.addView(prev, new LayoutParams(btnSize, btnSize));
            this.controlsRow.addView(this.coverHolder, new LayoutParams(btnSize, btnSize));
            this.controlsRow.addView(next, new LayoutParams(btnSize, btnSize));
            // Base pixel sizes for applyTextScale; they are only captured in this branch, the only
            // one that later calls applyTextScale from refresh.
            this.titleTextSize = this.titleView.getTextSize();
            this.artistTextSize = this.artistView.getTextSize();
            this.infoTextSize = this.infoBlock.getTextSize();
            this.lyricsStack = new ChildLinearLayout(ctx);
            this.lyricsStack.setOrientation(1);
            this.lyricsStack.setGravity(16);
            // Initial arrangement is mode 1 in the plain row form; onMeasure replaces it once a
            // real width is known.
            switchLayout(1, false, false);
        } else {
            setOrientation(1);
            int padPx = UiStyle.dpToPx(ctx, 18.0f);
            setPadding(padPx, padPx, padPx, UiStyle.dpToPx(ctx, 12.0f));
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(0);
            row.setGravity(16);
            row.addView(this.coverView, new LayoutParams(UiStyle.dpToPx(ctx, 64.0f), UiStyle.dpToPx(ctx, 64.0f)));
            LinearLayout textCol = new LinearLayout(ctx);
            textCol.setOrientation(1);
            textCol.addView(this.titleView);
            textCol.addView(this.artistView, topMarginParams(ctx, 6));
            textCol.addView(this.subtitleView, topMarginParams(ctx, 4));
            LayoutParams textLp = new LayoutParams(0, -2, 1.0f);
            textLp.leftMargin = UiStyle.dpToPx(ctx, 14.0f);
            row.addView(textCol, textLp);
            addView(row, new LayoutParams(-1, -2));
            this.lyricsPanel = new LyricView(ctx);
            this.lyricsPanel.setBaseSizes(22.099998f, 17.55f);
            // Caps the current lyric line at 1.4 times the title's pixel size.
            this.lyricsPanel.setMaxCurPx(this.titleView.getTextSize() * 1.4f);
            this.lyricsPanel.setColors(UiStyle.highlightColor, UiStyle.disabledColor, 0);
            LayoutParams panelLp = new LayoutParams(-1, 0, 1.0f);
            panelLp.topMargin = UiStyle.dpToPx(ctx, 10.0f);
            panelLp.bottomMargin = UiStyle.dpToPx(ctx, 8.0f);
            addView(this.lyricsPanel, panelLp);
            LayoutParams progLp = new LayoutParams(-1, UiStyle.dpToPx(ctx, 4.0f));
            progLp.bottomMargin = UiStyle.dpToPx(ctx, 8.0f);
            addView(this.progressBar, progLp);
            LinearLayout controls = new LinearLayout(ctx);
            controls.setOrientation(0);
            controls.setGravity(17);
            controls.addView(UiStyle.createIconButton(ctx, R.drawable.ic_prev, UiStyle.inactiveTextColor, 56, 26, new MediaControlClickListener(this, 3)),
                    new LayoutParams(UiStyle.dpToPx(ctx, 64.0f), UiStyle.dpToPx(ctx, 56.0f)));
            LayoutParams coverLp = new LayoutParams(UiStyle.dpToPx(ctx, 60.0f), UiStyle.dpToPx(ctx, 60.0f));
            coverLp.leftMargin = UiStyle.dpToPx(ctx, 12.0f);
            coverLp.rightMargin = UiStyle.dpToPx(ctx, 12.0f);
            controls.addView(coverBtn, coverLp);
            controls.addView(UiStyle.createIconButton(ctx, R.drawable.ic_next, UiStyle.inactiveTextColor, 56, 26, new MediaControlClickListener(this, 4)),
                    new LayoutParams(UiStyle.dpToPx(ctx, 64.0f), UiStyle.dpToPx(ctx, 56.0f)));
            addView(controls, new LayoutParams(-1, -2));
        }
        // Equivalent to mode 0 or mode 1.
        this.expandable = !(this.compact && !this.wide);
        if (this.expandable) {
            // Must run after all children are added so the MusicCard added later by setExpanded is
            // not captured.
            for (int i = 0; i < getChildCount(); i++) {
                this.hiddenChildren.add(getChildAt(i));
            }
        }
        this.touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        // Fills the views immediately, so a newly built card already shows either the session or
        // the no-session placeholder.
        refreshState();
    }

    /**
     * Returns null unchanged and replaces any status text containing one of three fixed phrases
     * with the fixed no-lyrics text; all other text passes through.
     */
    public static String sanitizeLyric(String s) {
        if (s == null) {
            return null;
        }
        if (s.contains("酷狗") || s.contains("对不上") || s.contains("在线歌词")) {
            return "暂无歌词";
        }
        return s;
    }

    /**
     * Expects v to carry LinearLayout.LayoutParams (a ClassCastException otherwise) and, if it is
     * a ViewGroup with children, sizes its first child as the icon; only layout params are
     * changed, so layout must be triggered by the caller.
     */
    public static void setSquareSize(View v, int sizePx, int iconPx, int marginStartPx, int marginEndPx) {
        LayoutParams lp = (LayoutParams) v.getLayoutParams();
        lp.height = sizePx;
        lp.width = sizePx;
        lp.leftMargin = marginStartPx;
        lp.rightMargin = marginEndPx;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            if (vg.getChildCount() > 0) {
                ViewGroup.LayoutParams iconLp = vg.getChildAt(0).getLayoutParams();
                iconLp.height = iconPx;
                iconLp.width = iconPx;
            }
        }
    }

    /**
     * Wrap-content in both directions with a top margin converted from dp.
     */
    public static LayoutParams topMarginParams(ScaledContext context, int i) {
        LayoutParams layoutParams = new LayoutParams(-2, -2);
        layoutParams.topMargin = UiStyle.dpToPx(context, i);
        return layoutParams;
    }

    /**
     * Does nothing when the cover has no layout params yet or already has this size. forceLayout
     * is used instead of requestLayout because this runs during onMeasure; the walk stops below
     * this widget, which is already being measured.
     */
    private void setArtSize(int width) {
        View v = this.coverView;
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        if (layoutParams != null && (layoutParams.width != width || layoutParams.height != width)) {
            layoutParams.width = width;
            layoutParams.height = width;
            // Invalidate measurement up to this widget so the new size is picked up
            for (; v != null && v != this; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                v.forceLayout();
            }
        }
    }

    /**
     * For example a requested 100 ms becomes 200 ms, while 800 ms is kept.
     */
    public static void setTickMs(long refreshInterval) {
        tickMs = Math.max(200L, refreshInterval);
    }

    @Override
    public final void onUpdate() {
        // Full reload path, used for session-level changes.
        refreshState();
    }

    @Override
    public final void update() {
        refreshTitle();
        updateAlbum();
        updateLyrics();
        updateQueueView();
    }

    @Override
    public final void refresh() {
        if (this.compact && !this.wide) {
            applyTextScale();
        } else {
            updateLyrics();
        }
        if (this.lyricsPanel != null) {
            this.lyricsPanel.cancelScroll();
            this.lyricsPanel.invalidate();
        }
        // With a live session the real content stays in place and the sample content below is
        // skipped.
        if (this.controller.hasSession()) {
            return;
        }
        Context ctx = getContext();
        this.titleView.setText("示例歌曲");
        this.artistView.setText("歌手");
        this.artistView.setVisibility(View.VISIBLE);
        this.subtitleView.setText("音乐应用");
        this.coverView.setImageTintList(null);
        this.coverView.setPadding(0, 0, 0, 0);
        // The sample cover is a square bitmap at least 16 px wide, painted with a diagonal
        // gradient and a translucent circle.
        int size = Math.max(16, UiStyle.dpToPx(ctx, 96.0f));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(1);
        paint.setShader(new LinearGradient(0.0f, 0.0f, size, size, 0xFF7FB069, 0xFF2E5B3B, Shader.TileMode.CLAMP));
        canvas.drawRect(0.0f, 0.0f, size, size, paint);
        paint.setShader(null);
        paint.setColor(0x33FFFFFF);
        canvas.drawCircle(size * 0.62f, size * 0.4f, size * 0.24f, paint);
        this.coverView.setImageBitmap(bitmap);
        this.coverView.setHasCover(true);
        this.playButton.setImageResource(R.drawable.ic_pause);
        RoundProgressView p = this.progressBar;
        // The clamp leaves 0.4 unchanged; it is the same clamping used wherever progress is set.
        p.progress = Math.max(0.0f, Math.min(1.0f, 0.4f));
        p.invalidate();
        updateSubtitle();
        // Index 1 is treated as the current line: the compact row shows it with the next line
        // below, the wide card shows it inline, and the full card passes all three to the panel
        // with index 1 current.
        String[] demoLines = {"上一句歌词", "这里显示正在唱的那一句", "下一句歌词"};
        if (this.compact && !this.wide) {
            this.lyricView.setText(demoLines[1]);
            this.albumLine.setText(demoLines[2]);
            this.lyricView.setVisibility(View.VISIBLE);
        } else if (this.wide && !this.lyricsHidden) {
            this.lyricView.setText(demoLines[1]);
            this.lyricView.setVisibility(View.VISIBLE);
            this.artistView.setVisibility(View.GONE);
        } else if (this.lyricsPanel != null) {
            this.lyricsPanel.setLines(demoLines, 1);
        }
    }

    @Override
    public final int resolve(int widthSpec) {
        if (this.compact && !this.wide) {
            return 0;
        }
        if (this.expanded && this.queueView != null) {
            // Inner width is clamped at 0, so a width smaller than the horizontal padding still
            // yields padding plus the MusicCard height.
            return this.queueView.measureHeight(Math.max(0, widthSpec - getPaddingLeft() - getPaddingRight()))
                    + getPaddingTop() + getPaddingBottom();
        }
        int innerWidth = Math.max(0, widthSpec - getPaddingLeft() - getPaddingRight());
        int totalHeight = getPaddingTop() + getPaddingBottom();
        // A size-0 spec in UNSPECIFIED mode lets each wrap-content child report its natural
        // height.
        int unspecifiedH = MeasureSpec.makeMeasureSpec(0, 0);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                totalHeight += lp.topMargin + lp.bottomMargin;
                // The lyrics panel is weighted with height 0, so only its margins count; it fills
                // leftover space rather than asking for any.
                if (child != this.lyricsPanel) {
                    // 1073741824 is MeasureSpec.EXACTLY: children get the inner width minus their
                    // own side margins, and children with a fixed pixel height get exactly that
                    // height.
                    int wSpec = MeasureSpec.makeMeasureSpec(Math.max(0, innerWidth - lp.leftMargin - lp.rightMargin), 1073741824);
                    int hSpec;
                    if (lp.height > 0) {
                        hSpec = MeasureSpec.makeMeasureSpec(lp.height, 1073741824);
                    } else {
                        hSpec = unspecifiedH;
                    }
                    child.measure(wSpec, hSpec);
                    totalHeight += child.getMeasuredHeight();
                }
            }
        }
        // In the wide card a hidden inline lyric would otherwise add nothing, so the height it
        // would need beyond the top row is added. For example, info column 40 px, top margin 4 px,
        // lyric 18 px and row 48 px gives 40+4+18-48 = 14 px extra.
        if (this.wide && this.lyricView.getVisibility() != VISIBLE && (this.lyricView.getParent() instanceof View)) {
            View p1 = (View) this.lyricView.getParent();
            if (p1.getParent() instanceof View) {
                View p2 = (View) p1.getParent();
                this.lyricView.measure(MeasureSpec.makeMeasureSpec(p1.getMeasuredWidth(), 1073741824), unspecifiedH);
                int y = p1.getMeasuredHeight() + ((LayoutParams) this.lyricView.getLayoutParams()).topMargin;
                totalHeight += Math.max(0, y + this.lyricView.getMeasuredHeight() - p2.getMeasuredHeight());
            }
        }
        return totalHeight;
    }

    /**
     * Reads the current LayoutConfig for cover spin and cover size, so calling it repeatedly is
     * cheap when nothing has changed.
     */
    public final void applyLayoutSettings() {
        YecaiApp d = YecaiApp.instance;
        LayoutConfig s = d.ruleEngine.getRecipe();
        // Spin is turned off when the app's mode is 1, even if coverSpin is set; the circle state
        // still gets coverSpin itself.
        boolean spin = s.coverSpin && d.mode != 1;
        this.coverView.setCircleState(s.coverSpin, spin);
        this.coverView.setPlaying(this.controller.hasSession() && this.controller.isPlayingState());
        // For example artBaseDp 64 at a density of 2 gives 128 px, and a mediaCoverPct of 75 gives
        // round(96.0) = 96 px.
        int newSize = Math.round(UiStyle.dpToPx(getContext(), this.artBaseDp) * s.mediaCoverPct / 100.0f);
        // Layout is requested only on a change; since artSize starts at 0, the first call resizes
        // unless the result rounds to 0.
        if (newSize != this.artSize) {
            this.artSize = newSize;
            setArtSize(newSize);
            requestLayout();
        }
    }

    /**
     * Scales title, artist and info block from their construction-time base sizes, so repeated
     * calls do not compound. Resetting lastScale makes updateLyrics also rescale the lyric and
     * album lines by the new textScale.
     */
    public final void applyTextScale() {
        float textPx = this.titleTextSize * this.textScale;
        this.titleView.setTextSize(0, textPx);
        this.artistView.setTextSize(0, this.artistTextSize * this.textScale);
        if (this.infoBlock != null) {
            this.infoBlock.setTextSize(0, this.infoTextSize * this.textScale);
        }
        this.lastScale = -1.0f;
        updateLyrics();
    }

    /**
     * Detaches the compact row's six movable views (cover, left column, lyric column, controls,
     * info block, stack) and re-adds the subset for the new arrangement. Uses the in-layout add
     * and remove calls because it is also invoked from onMeasure, where requesting layout is
     * avoided. Only called for the compact row, the only variant where these fields are set.
     */
    public final void switchLayout(int newMode, boolean vertical, boolean horizontal) {
        View childView = this.coverView;
        LinearLayout lyricsCol = this.centerColumn;
        LinearLayout leftCol = this.leftColumn;
        MarqueeTextView2 infoBlk = this.infoBlock;
        LinearLayout controlsRowLocal = this.controlsRow;
        ChildLinearLayout stack = this.lyricsStack;
        Context ctx = getContext();
        this.layoutMode = newMode;
        this.isVerticalMode = (newMode == 0) && vertical;
        this.isHorizontalMode = (newMode == 1) && horizontal;
        // Every listed view must be non-null, which holds only for the compact row.
        View[] views = {childView, leftCol, lyricsCol, controlsRowLocal, infoBlk, stack};
        for (View v : views) {
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeViewInLayout(v);
            }
        }
        // Stacked form: info block above a full-width control row; the cover and both text columns
        // stay detached.
        if (this.isVerticalMode) {
            setOrientation(1);
            addViewInLayout(infoBlk, -1, new LayoutParams(-1, -2), true);
            LayoutParams lp = new LayoutParams(-1, -2);
            lp.topMargin = UiStyle.dpToPx(ctx, 6.0f);
            addViewInLayout(controlsRowLocal, -1, lp, true);
        } else if (this.isHorizontalMode) {
            setOrientation(0);
            LayoutParams coverLp = childView.getLayoutParams() instanceof LayoutParams
                    ? (LayoutParams) childView.getLayoutParams()
                    : new LayoutParams(UiStyle.dpToPx(ctx, 44.0f), UiStyle.dpToPx(ctx, 44.0f));
            addViewInLayout(childView, -1, coverLp, true);
            LayoutParams stackLp = new LayoutParams(0, -2, 1.0f);
            stackLp.leftMargin = UiStyle.dpToPx(ctx, 10.0f);
            addViewInLayout(stack, -1, stackLp, true);
            stack.addChildInLayout(infoBlk, new LayoutParams(-1, -2));
            LayoutParams lp = new LayoutParams(-1, -2);
            lp.topMargin = UiStyle.dpToPx(ctx, 6.0f);
            stack.addChildInLayout(controlsRowLocal, lp);
            stack.forceLayout();
        } else {
            // Plain row: cover (except in mode 0), title column, the lyric column in mode 2 only,
            // then the controls at their natural width.
            setOrientation(0);
            if (newMode != 0) {
                LayoutParams coverLp = childView.getLayoutParams() instanceof LayoutParams
                        ? (LayoutParams) childView.getLayoutParams()
                        : new LayoutParams(UiStyle.dpToPx(ctx, 44.0f), UiStyle.dpToPx(ctx, 44.0f));
                addViewInLayout(childView, -1, coverLp, true);
            }
            // In mode 2 the title column gets weight 0.9 against the lyric column's 1.25, so the
            // lyric column takes the larger share of the free width.
            LayoutParams infoLp = new LayoutParams(0, -2, newMode == 2 ? 0.9f : 1.0f);
            infoLp.leftMargin = (newMode != 0) ? UiStyle.dpToPx(ctx, 10.0f) : 0;
            addViewInLayout(leftCol, -1, infoLp, true);
            if (newMode == 2) {
                LayoutParams lyricsColLp = new LayoutParams(0, -2, 1.25f);
                lyricsColLp.leftMargin = UiStyle.dpToPx(ctx, 12.0f);
                addViewInLayout(lyricsCol, -1, lyricsColLp, true);
            }
            LayoutParams ctrlLp = new LayoutParams(-2, -2);
            ctrlLp.leftMargin = UiStyle.dpToPx(ctx, 8.0f);
            addViewInLayout(controlsRowLocal, -1, ctrlLp, true);
        }
        // Forces the next updateLyrics to reapply text sizes for the new arrangement; the
        // follow-up work is posted rather than run inside measurement.
        this.lastScale = -1.0f;
        post(new ActionRunnable(this, 1));
    }

    /**
     * Full reload of everything that depends on the session. With no session it shows a
     * placeholder, resets the progress bar, hides the inline lyric and stops the periodic
     * runnable; otherwise it fills title, artist, app label, cover and play icon and restarts the
     * periodic runnable.
     */
    public final void refreshState() {
        if (!this.controller.hasSession()) {
            this.titleView.setText("没有正在播放");
            Context ctx = getContext();
            // The hint depends on whether sessions have been read and on the notification
            // listener's connection state (1, or any other value), with a further manufacturer
            // check choosing between two texts when the state is 1.
            this.artistView.setText(this.controller.sessionsReady
                    ? "打开音乐应用后这里会显示"
                    : LyricNotificationListener.connectionState(ctx) == 1
                    ? (MapLaunchHelper.isXiaomi() ? "通知使用权开了但被拦：到小米「自启动」里允许野菜" : "通知使用权开了但服务没连上")
                    : "要开「通知使用权」才能读到");
            this.artistView.setVisibility(View.VISIBLE);
            this.subtitleView.setText("");
            showPlaceholderCover();
            this.playButton.setImageResource(R.drawable.ic_play);
            applyLayoutSettings();
            RoundProgressView p = this.progressBar;
            p.progress = Math.max(0.0f, Math.min(1.0f, 0.0f));
            p.invalidate();
            this.lyricView.setVisibility(View.GONE);
            if (this.lyricsPanel != null) {
                this.lyricsPanel.setMessage(null);
            }
            updateSubtitle();
            updateQueueView();
            // No session means nothing to poll, so the periodic runnable is cancelled and not
            // reposted.
            removeCallbacks(this.updateRunnable);
            return;
        }
        // The title comes from refreshTitle so that a title from the lyric source takes precedence
        // over the session title.
        refreshTitle();
        String artist = this.controller.getArtist();
        this.artistView.setText(artist != null ? artist : "");
        updateSubtitle();
        updateAlbum();
        Bitmap albumArt = this.controller.getAlbumArt();
        if (albumArt != null) {
            this.coverView.setImageTintList(null);
            this.coverView.setPadding(0, 0, 0, 0);
            this.coverView.setImageBitmap(albumArt);
            this.coverView.setHasCover(true);
        } else {
            showPlaceholderCover();
        }
        // Play icon shows pause while playing and play otherwise; applyLayoutSettings follows so
        // the cover's spin tracks the same state.
        this.playButton.setImageResource(this.controller.isPlayingState() ? R.drawable.ic_pause : R.drawable.ic_play);
        applyLayoutSettings();
        updateQueueView();
        // Removing first keeps a single queued copy even when refreshState runs many times in a
        // row.
        removeCallbacks(this.updateRunnable);
        post(this.updateRunnable);
    }

    /**
     * Ignored for the compact row. The MusicCard is created lazily on the first expand and kept
     * afterwards; expanding hides the snapshotted children and shows the MusicCard, collapsing
     * does the reverse.
     */
    public final void setExpanded(boolean z, boolean animate) {
        if (!this.expandable) {
            return;
        }
        this.expanded = z;
        // The MusicCard gets height 0 and weight 1, so it fills the card's content area when the
        // other children are gone.
        if (z && this.queueView == null) {
            this.queueView = new MusicCard(this, getContext());
            addView(this.queueView, new LayoutParams(-1, 0, 1.0f));
        }
        // Collapsing makes every snapshotted child visible again, whatever visibility it had
        // before expanding.
        Iterator iter = this.hiddenChildren.iterator();
        while (iter.hasNext()) {
            ((View) iter.next()).setVisibility(z ? GONE : VISIBLE);
        }
        if (this.queueView != null) {
            this.queueView.setVisibility(z ? VISIBLE : GONE);
        }
        if (z) {
            updateQueueView();
        } else {
            updateLyrics();
        }
        // Skipped when system animations are disabled; the views are then simply switched.
        if (animate && ValueAnimator.areAnimatorsEnabled()) {
            ArrayList targets = new ArrayList();
            if (z) {
                targets.add(this.queueView);
            } else {
                // On collapse only children that ended up visible are faded in.
                for (Object o : this.hiddenChildren) {
                    View v = (View) o;
                    if (v.getVisibility() == VISIBLE) {
                        targets.add(v);
                    }
                }
            }
            for (Object o : targets) {
                View v = (View) o;
                v.setAlpha(0.0f);
                v.setScaleX(0.92f);
                v.setScaleY(0.92f);
                v.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
            }
        }

        requestLayout();
    }

    /**
     * Used when no album art is available: the play icon drawn smaller through padding (12 dp in
     * compact variants, 18 dp in the full card) and tinted with the tertiary text color.
     */
    public final void showPlaceholderCover() {
        int padPx = UiStyle.dpToPx(getContext(), compact ? 12.0f : 18.0f);
        this.coverView.setPadding(padPx, padPx, padPx, padPx);
        this.coverView.setImageResource(R.drawable.ic_play);
        this.coverView.setImageTintList(ColorStateList.valueOf(UiStyle.textTertiaryColor));
        this.coverView.setHasCover(false);
    }

    /**
     * Only the compact row has an info block. It shows the title alone when the artist is empty,
     * otherwise "title · artist" with the title bold and the separator and artist in the secondary
     * color.
     */
    public final void updateSubtitle() {
        if (this.infoBlock == null) {
            return;
        }
        CharSequence title = this.titleView.getText();
        CharSequence artist = this.artistView.getText();
        if (artist == null || artist.length() == 0) {
            this.infoBlock.setText(title);
            return;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(title);
        int start = sb.length();
        sb.append(" · ").append(artist);
        WidgetUtils.refreshColors();
        // 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge would not inherit the span.
        sb.setSpan(new ForegroundColorSpan(WidgetUtils.colorSecondary), start, sb.length(), 33);
        sb.setSpan(new StyleSpan(1), 0, start, 33);
        this.infoBlock.setText(sb);
    }

    /**
     * Copies title, artist, cover and play state into the MusicCard; a no-op unless expanded and
     * the card exists.
     */
    public final void updateQueueView() {
        MusicCard mc;
        if (!this.expanded || (mc = this.queueView) == null) {
            return;
        }
        PlayerWidget pw = mc.host;
        boolean z2 = pw.controller.hasSession();
        mc.titleView.setText(pw.titleView.getText());
        CharSequence artist = pw.artistView.getText();
        mc.subtitleView.setText(artist);
        Bitmap bitmap = z2 ? pw.controller.getAlbumArt() : null;
        // The cover image is replaced only when the bitmap reference or its presence changes, so
        // repeated calls with the same art do not reload the image view.
        if (bitmap != mc.bitmap || (bitmap != null) != mc.coverVisible) {
            mc.bitmap = bitmap;
            mc.coverVisible = bitmap != null;
            if (bitmap != null) {
                mc.cover.setImageTintList(null);
                mc.cover.setImageBitmap(bitmap);
                mc.cover.setHasCover(true);
            } else {
                mc.cover.setImageResource(R.drawable.ic_music);
                mc.cover.setImageTintList(ColorStateList.valueOf(0xB3FFFFFF));
                mc.cover.setHasCover(false);
            }
        }
        // The MusicCard's cover is always set to the circular state; only spinning depends on the
        // app's mode.
        mc.cover.setCircleState(true, YecaiApp.instance.mode != 1);
        boolean playing = z2 && pw.controller.isPlayingState();
        mc.cover.setPlaying(playing);
        mc.shade.setPlaying(playing);
        mc.playIcon.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    /**
     * Registers with the media hub, the lyric controller and the rule engine, starts the media
     * hub, restores persisted expansion and finally reloads the views. onDetachedFromWindow undoes
     * each registration.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.controller.addListener(this);
        // addIfAbsent keeps a repeated attach from adding this widget twice to the lyric listener
        // list.
        this.lyricsProvider.listeners.addIfAbsent(this);
        YecaiApp.instance.ruleEngine.addListener(this.stateListener);
        this.controller.start();
        // Only expandable cards have a persisted expansion state, so only they compute a placement
        // key.
        if (this.expandable) {
            View prev = null;
            String tag = null;
            int index = -1;
            ViewParent p = getParent();
            View child = this;
            // Walks up the parent chain to the nearest WindowFrame. Passing a ShortcutEditor
            // records the index, within the editor's direct child, of the branch that holds this
            // widget. For example this → A → editor gives A.indexOfChild(this).
            while (p instanceof View) {
                View v = (View) p;
                if ((v instanceof ShortcutEditor) && (child instanceof ViewGroup) && prev != null) {
                    index = ((ViewGroup) child).indexOfChild(prev);
                }
                if (v instanceof WindowFrame) {
                    // The key is "s" plus the frame's slot, with a suffix built from the index
                    // only when one was found.
                    tag = "s" + ((WindowFrame) v).slot + (index >= 0 ? AppUtils.concatInt("b", index) : "");
                    break;
                }
                p = v.getParent();
                prev = child;
                child = v;
            }
            this.widgetKey = tag;
            // A missing key, or a key never written, reads as not expanded.
            boolean persisted = this.widgetKey != null && getContext().getApplicationContext()
                    .getSharedPreferences("widget_state", Context.MODE_PRIVATE)
                    .getBoolean("vinyl:" + this.widgetKey, false);
            // Applied without animation so restoring state on attach does not flash.
            if (persisted != this.expanded) {
                setExpanded(persisted, false);
            }
        }
        refreshState();
    }

    /**
     * Unregisters in the reverse order of attach and cancels both posted runnables, so none runs
     * against a detached view.
     */
    @Override
    public final void onDetachedFromWindow() {
        this.controller.removeListener(this);
        this.lyricsProvider.listeners.remove(this);
        YecaiApp.instance.ruleEngine.removeListener(this.stateListener);
        removeCallbacks(this.updateRunnable);
        removeCallbacks(this.measureRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // With consume false the swipe check only observes events; once a vertical drag is
        // recognised it returns true and the parent takes the gesture from its children.
        return (this.expandable && handleSwipe(ev, false)) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        if (this.compact && !this.wide) {
            Context ctx = getContext();
            int totalW = MeasureSpec.getSize(widthSpec);
            int totalH = MeasureSpec.getSize(heightSpec);
            // Width counts as known in AT_MOST or EXACTLY mode; height only in EXACTLY mode, since
            // the height-based decisions need the final height.
            boolean widthKnown = MeasureSpec.getMode(widthSpec) != 0 && totalW > 0;
            boolean heightKnown = MeasureSpec.getMode(heightSpec) == 1073741824 && totalH > 0;
            int innerW = totalW - getPaddingLeft() - getPaddingRight();
            int minArt = UiStyle.dpToPx(ctx, 24.0f);
            int art = this.artSize;
            // The cover is capped by the inner height (or by its base size when height is unknown)
            // and by 35 percent of the inner width, never below 24 dp. For example, at a density
            // of 2, an inner width of 200 px caps an 88 px cover at 70 px.
            if (art > 0) {
                art = heightKnown
                        ? Math.min(art, Math.max(minArt, totalH - getPaddingTop() - getPaddingBottom()))
                        : Math.min(art, UiStyle.dpToPx(ctx, this.artBaseDp));
                if (widthKnown) {
                    art = Math.min(art, Math.max(minArt, Math.round(innerW * 0.35f)));
                }
            }
            if (widthKnown) {
                // Pixels per dp, so widths can be compared against dp thresholds.
                float dpScale = UiStyle.dpToPx(ctx, 100.0f) / 100.0f;
                float fontScale = UiStyle.getTextScale(ctx);
                // While WidgetHost.layoutPaused is set and a mode has been chosen, the mode and
                // the vertical and horizontal forms are held as they are.
                boolean lockedMode = WidgetHost.layoutPaused && this.layoutMode >= 0;
                int desiredMode;
                if (lockedMode) {
                    desiredMode = this.layoutMode;
                } else {
                    // Width thresholds in dp, with hysteresis around the current mode
                    float widthDp = totalW / dpScale;
                    int currentMode = this.layoutMode;
                    float k = Math.max(1.0f, fontScale);
                    float vertThreshold = 280.0f * k;
                    // With a font scale of 1 and a width of 540 dp, a card already in mode 2 stays
                    // there (threshold 532 dp) while a card in mode 1 stays in mode 1 (threshold
                    // 560 dp); below 280 dp (266 dp once in mode 1 or 2) it drops to mode 0.
                    if (widthDp >= k * 560.0f * (currentMode == 2 ? 0.95f : 1.0f)) {
                        desiredMode = 2;
                    } else if (widthDp >= vertThreshold * (currentMode < 1 ? 1.0f : 0.95f)) {
                        desiredMode = 1;
                    } else {
                        desiredMode = 0;
                    }
                }

                boolean wantVertical;
                // Mode 0 chooses between a one-line row and the stacked form by comparing the
                // button size each would allow; WidgetUtils.hasRoomForExtra must first approve the
                // height.
                if (desiredMode == 0) {
                    if (heightKnown && !lockedMode) {
                        if (!WidgetUtils.hasRoomForExtra(totalH / dpScale, fontScale, this.isVerticalMode)) {
                            wantVertical = false;
                        } else {
                            Context actx = getContext();
                            int usable = totalH - getPaddingTop() - getPaddingBottom();
                            int maxWidth = totalW - getPaddingLeft() - getPaddingRight();
                            // Row form: the button size is limited by height, 64 dp and a third of
                            // the width left after 72 dp, 8 dp and two 6 dp gaps.
                            int sizeRow = Math.min(Math.min(usable, UiStyle.dpToPx(actx, 64.0f)),
                                    (maxWidth - UiStyle.dpToPx(actx, 72.0f) - UiStyle.dpToPx(actx, 8.0f)
                                    - UiStyle.dpToPx(actx, 6.0f) * 2) / 3);
                            float heightScale = (Math.min(1.5f, (float) usable / UiStyle.dpToPx(actx, 76.0f)) - 1.0f) * 0.6f + 1.0f;
                            int infoHeight = Math.round(Math.max(1.0f, heightScale) * this.infoTextSize * 1.25f);
                            int sizeVert = Math.min(UiStyle.dpToPx(actx, 72.0f),
                                    Math.min(usable - infoHeight - UiStyle.dpToPx(actx, 6.0f),
                                    (maxWidth - UiStyle.dpToPx(actx, 6.0f) * 4) / 3));
                            // Once stacked, the stacked form is kept while it gives at least 1/1.1
                            // of the row form's size, which stops flickering between the two.
                            wantVertical = this.isVerticalMode ? sizeVert * 1.1f >= sizeRow : sizeVert >= sizeRow;
                        }
                    } else {
                        wantVertical = this.isVerticalMode;
                    }
                } else {
                    wantVertical = false;
                }

                boolean wantHorizontal;
                // Mode 1 switches to the cover-plus-stack form when the space beside the cover and
                // the 124 dp controls becomes too narrow.
                if (desiredMode == 1) {
                    if (heightKnown && !lockedMode) {
                        int refArt = art > 0 ? art : UiStyle.dpToPx(ctx, this.artBaseDp);
                        Context actx = getContext();
                        if (!WidgetUtils.hasRoomForExtra(totalH / (UiStyle.dpToPx(actx, 100.0f) / 100.0f), fontScale, this.isHorizontalMode)) {
                            wantHorizontal = false;
                        } else {
                            int controlsW = UiStyle.dpToPx(actx, 124.0f);
                            // For example at a density of 1, an inner width of 260 px and a 64 px
                            // cover leave 260-64-18-124 = 54 px, under 56, so the stack form is
                            // chosen; once in it, the limit rises to 64 dp.
                            wantHorizontal = innerW - refArt - UiStyle.dpToPx(actx, 18.0f) - controlsW
                                    < UiStyle.dpToPx(actx, this.isHorizontalMode ? 64.0f : 56.0f);
                        }
                    } else {
                        wantHorizontal = this.isHorizontalMode;
                    }
                } else {
                    wantHorizontal = false;
                }

                // switchLayout runs only on a real change, since it detaches and re-adds children.
                if (desiredMode != this.layoutMode || wantVertical != this.isVerticalMode || wantHorizontal != this.isHorizontalMode) {
                    switchLayout(desiredMode, wantVertical, wantHorizontal);
                }
            }

            if (this.artSize > 0) {
                // In mode 1 the cover is further shrunk so it and the 124 dp controls fit, with 10
                // dp of spacing in the stack form and 74 dp in the row form.
                if (widthKnown && this.layoutMode == 1) {
                    int controlsW = UiStyle.dpToPx(ctx, 124.0f);
                    art = Math.min(art, Math.max(minArt, innerW
                            - (this.isHorizontalMode ? UiStyle.dpToPx(ctx, 10.0f) : UiStyle.dpToPx(ctx, 74.0f)) - controlsW));
                }
                setArtSize(art);
            }

            // Button size, gap and text scale need both dimensions, so they are left unchanged
            // when either is unknown.
            if (widthKnown && heightKnown) {
                Context mainCtx = getContext();
                int usableH = totalH - getPaddingTop() - getPaddingBottom();
                int maxWidth = totalW - getPaddingLeft() - getPaddingRight();
                int defaultControlSize = UiStyle.dpToPx(mainCtx, 40.0f);
                int controlSize;
                int gap;
                float newTextScale;
                // Stacked form: buttons share the full width with four gaps, falling back to 2 dp
                // gaps when 6 dp gaps would make buttons smaller than 40 dp.
                if (this.isVerticalMode) {
                    int availH = usableH - this.infoBlock.getLineHeight() - UiStyle.dpToPx(mainCtx, 6.0f);
                    int minGap = UiStyle.dpToPx(mainCtx, 6.0f);
                    int fit = (maxWidth - minGap * 4) / 3;
                    if (fit < defaultControlSize) {
                        minGap = UiStyle.dpToPx(mainCtx, 2.0f);
                        fit = (maxWidth - minGap * 4) / 3;
                    }
                    // Clamped to 36 to 72 dp and to the height left under the info line; the gap
                    // then spreads the remaining width over four slots, up to 48 dp each.
                    controlSize = Math.max(UiStyle.dpToPx(mainCtx, 36.0f), Math.min(UiStyle.dpToPx(mainCtx, 72.0f), Math.min(availH, fit)));
                    gap = Math.max(minGap, Math.min(UiStyle.dpToPx(mainCtx, 48.0f), (maxWidth - controlSize * 3) / 4));
                    float ratio = Math.min(1.5f, (float) usableH / UiStyle.dpToPx(mainCtx, 76.0f));
                    // The text scale follows the height: a usable height of 114 dp gives a ratio
                    // of 1.5 and a scale of 1.3, while 60 dp gives about 0.79 and a scale of about
                    // 0.87, so text can shrink in this form.
                    newTextScale = (ratio - 1.0f) * 0.6f + 1.0f;
                } else if (this.isHorizontalMode) {
                    ViewGroup.LayoutParams coverLp = this.coverView.getLayoutParams();
                    int usableW = maxWidth - (coverLp != null ? coverLp.width : UiStyle.dpToPx(mainCtx, 44.0f))
                            - UiStyle.dpToPx(mainCtx, 10.0f);
                    int availH = usableH - this.infoBlock.getLineHeight() - UiStyle.dpToPx(mainCtx, 6.0f);
                    int minGap = UiStyle.dpToPx(mainCtx, 6.0f);
                    int fit = (usableW - minGap * 4) / 3;
                    if (fit < defaultControlSize) {
                        minGap = UiStyle.dpToPx(mainCtx, 2.0f);
                        fit = (usableW - minGap * 4) / 3;
                    }
                    controlSize = Math.max(UiStyle.dpToPx(mainCtx, 36.0f), Math.min(UiStyle.dpToPx(mainCtx, 72.0f), Math.min(availH, fit)));
                    gap = Math.max(minGap, Math.min(UiStyle.dpToPx(mainCtx, 48.0f), (usableW - controlSize * 3) / 4));
                    float ratio = Math.min(1.5f, (float) usableH / UiStyle.dpToPx(mainCtx, 76.0f));
                    newTextScale = (ratio - 1.0f) * 0.6f + 1.0f;
                } else if (this.layoutMode != 0) {
                    float buttonScale = Math.max(1.0f, Math.min(1.5f, (float) usableH / UiStyle.dpToPx(mainCtx, 48.0f)));
                    ViewGroup.LayoutParams coverLp = this.coverView.getLayoutParams();
                    float freeW = maxWidth - (coverLp != null ? coverLp.width : UiStyle.dpToPx(mainCtx, 44.0f))
                            - UiStyle.dpToPx(mainCtx, 18.0f) - (this.layoutMode == 2 ? UiStyle.dpToPx(mainCtx, 192.0f) : 0);
                    int buttonsW = defaultControlSize * 3;
                    float rowW = UiStyle.dpToPx(mainCtx, 2.0f) * 2 + buttonsW;
                    float maxRowW = freeW * 0.55f;
                    // For example at a density of 1, with 200 px free the row may use 110 px; 124
                    // px at scale 1.25 would need 155, so the scale becomes max(1, 110/124) = 1.
                    if (rowW * buttonScale > maxRowW) {
                        buttonScale = Math.max(1.0f, maxRowW / rowW);
                    }
                    controlSize = Math.round(defaultControlSize * buttonScale);
                    float minGap = UiStyle.dpToPx(mainCtx, 2.0f);
                    float extraGap = UiStyle.dpToPx(mainCtx, 8.0f);
                    float growth = buttonScale - 1.0f;
                    // The gap is computed by AppUtils.mulAddRound from 8 dp, the growth above 1
                    // and 2 dp.
                    gap = AppUtils.mulAddRound(extraGap, growth, minGap);
                    newTextScale = growth * 0.6f + 1.0f;
                } else {
                    // Plain row in mode 0: buttons get at least min(40 dp, row height), even when
                    // the width-based fit is smaller; a fit below 40 dp also narrows the gap to 2
                    // dp.
                    int rowH = Math.min(usableH, UiStyle.dpToPx(mainCtx, 64.0f));
                    gap = UiStyle.dpToPx(mainCtx, 6.0f);
                    int fit = (maxWidth - UiStyle.dpToPx(mainCtx, 72.0f) - UiStyle.dpToPx(mainCtx, 8.0f) - gap * 2) / 3;
                    controlSize = Math.max(Math.min(rowH, fit), Math.min(defaultControlSize, rowH));
                    if (fit < defaultControlSize) {
                        gap = UiStyle.dpToPx(mainCtx, 2.0f);
                    }
                    float ratio = Math.max(1.0f, Math.min(1.5f, (float) controlSize / defaultControlSize));
                    newTextScale = (ratio - 1.0f) * 0.6f + 1.0f;
                }
                // In mode 2 the album line is shown only when the usable height holds it plus the
                // lyric line and a 4 dp gap.
                if (this.layoutMode == 2 && this.albumLine != null) {
                    int lyricH = UiStyle.dpToPx(mainCtx, 4.0f) + this.lyricView.getLineHeight();
                    int albumVisibility = usableH >= this.albumLine.getLineHeight() + lyricH ? VISIBLE : GONE;
                    if (this.albumLine.getVisibility() != albumVisibility) {
                        this.albumLine.setVisibility(albumVisibility);
                    }
                }
                // The outer gap before prev and after next is used only in the stacked and stack
                // forms; in the plain row the buttons sit flush with their neighbours.
                boolean otherButtons = this.isVerticalMode || this.isHorizontalMode;
                float size = controlSize;
                float half = 0.5f * size;
                setSquareSize(this.prevButton, controlSize, Math.round(half), otherButtons ? gap : 0, 0);
                setSquareSize(this.coverHolder, controlSize, Math.round(size * 0.68f), gap, gap);
                setSquareSize(this.nextButton, controlSize, Math.round(half), 0, otherButtons ? gap : 0);
                // Changes within 0.02 are ignored so small measuring differences do not keep
                // reposting; the runnable is posted rather than run because text sizes should not
                // change mid-measure.
                if (Math.abs(newTextScale - this.textScale) > 0.02f) {
                    this.textScale = newTextScale;
                    removeCallbacks(this.measureRunnable);
                    post(this.measureRunnable);
                }
            }
            // Measured after all the layout-param changes above, so they take effect in this pass.
            super.onMeasure(widthSpec, heightSpec);
            if (MeasureSpec.getMode(heightSpec) != 1073741824 || MeasureSpec.getSize(heightSpec) <= 0) {
                // The lyric column does not count toward the wrapped height
                if (this.centerColumn != null && this.centerColumn.getParent() == this) {
                    // The wrapped height becomes the tallest other child plus its margins; this
                    // only applies while the lyric column is a direct child.
                    int maxButtonH = 0;
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (child != this.centerColumn && child.getVisibility() != GONE) {
                            LayoutParams lp = (LayoutParams) child.getLayoutParams();
                            maxButtonH = Math.max(maxButtonH, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                        }
                    }
                    setMeasuredDimension(getMeasuredWidth(), getPaddingTop() + maxButtonH + getPaddingBottom());
                }
            }
            return;
        }
        // Full and wide cards only apply the stored cover size; their arrangement is fixed.
        if (this.artSize > 0) {
            setArtSize(this.artSize);
        }
        super.onMeasure(widthSpec, heightSpec);
        if (!this.wide) {
            return;
        }
        // Wide card, not expanded: compares the panel's room with the height of one lyric line to
        // decide whether lyrics move into the panel.
        if (this.lyricsPanel != null && !this.expanded) {
            if (this.lyricsPanel.appliedStyleVersion != LyricView.scaleVersion) {
                this.lyricsPanel.updateTextSizes();
            }
            float needPx = this.lyricsPanel.lineHeight();
            int panelH = this.lyricsPanel.getMeasuredHeight();
            int gap = UiStyle.dpToPx(getContext(), 4.0f);
            // Space that would be freed by hiding the inline lyric counts toward the panel.
            int fixedH = this.lyricView.getVisibility() == View.VISIBLE ? gap + this.lyricView.getMeasuredHeight() : 0;
            // If the artist is hidden now, switching would show it again, so its line and gap are
            // taken away from the space gained.
            if (!this.lyricsHidden && this.artistView.getVisibility() != View.VISIBLE) {
                fixedH -= gap + this.artistView.getLineHeight();
            }
            // Hysteresis: the panel is used once panel plus freed space fits two lines, and kept
            // while the panel alone fits one. For example with a 40 px line, a 60 px panel and 24
            // px freed (84 ≥ 80) switches; it switches back only when the panel drops below 40 px.
            boolean shouldHide = this.lyricsHidden ? panelH >= needPx : panelH + fixedH >= needPx * 2.0f;
            if (shouldHide == this.lyricsHidden) {
                return;
            }
            this.lyricsHidden = shouldHide;
            updateLyrics();
            // updateLyrics changes child visibility, so the card is measured again with the new
            // state.
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // With consume true a recognised swipe also cancels the view's own pressed handling, so
        // the gesture does not end as a click.
        return (this.expandable && handleSwipe(event, true)) || super.onTouchEvent(event);
    }

    /**
     * Applies lyric style settings and then fills lyrics for the current variant: the compact
     * row's lyric column, the wide card's inline line or the lyrics panel. The playback position
     * used for lookups includes the configured lyric offset.
     */
    public final void updateLyrics() {
        LayoutConfig s = YecaiApp.instance.ruleEngine.getRecipe();
        applyLayoutSettings();
        long posMs = this.controller.getPosition() + s.lyricOffsetMs;
        if (this.lyricsPanel != null) {
            this.lyricsPanel.setAlign(s.lyricCenter ? 1 : 3);
        }
        int gravity = s.lyricCenter ? 1 : 8388611;
        if ((this.lyricView.getGravity() & 8388615) != gravity) {
            this.lyricView.setGravity(gravity);
        }
        // For example fontBase 100 and fontLyric 120 give 1.2; results are clamped to 0.8 to 3.0.
        float targetScale = Math.max(0.8f, Math.min(3.0f, s.fontBase * s.fontLyric / 10000.0f));
        boolean compactRow = this.compact && !this.wide;
        // Sizes are set only when the scale changes or lastScale was reset to -1, so regular
        // refreshes skip setTextSize.
        if (targetScale != this.lastScale) {
            this.lastScale = targetScale;
            this.lyricView.setTextSize(2, (compactRow ? this.textScale * 17.0f : 13.0f) * targetScale * UiStyle.uiScale);
            if (this.albumLine != null) {
                this.albumLine.setTextSize(2, this.textScale * 12.0f * targetScale * UiStyle.uiScale);
            }
            if (this.wide) {
                // The wide card's title is kept at least 1.12 times the lyric size and no smaller
                // than its original size.
                float nameSize = Math.max(this.lyricTextSize, this.lyricView.getTextSize() * 1.12f);
                this.titleView.setTextSize(0, nameSize);
            }
        }
        // Compact row: only mode 2 has the lyric column, so the other modes stop here with the
        // artist visible.
        if (compactRow) {
            this.artistView.setVisibility(View.VISIBLE);
            if (this.layoutMode != 2) {
                return;
            }
            String[] pair = null;
            if (this.controller.hasSession()) {
                pair = this.lyricsProvider.currentLyricPair(posMs);
            }
            // Without a lyric pair, the lyric line shows the sanitized status, the no-lyrics text
            // with a session, or nothing without one; the album line is cleared.
            if (pair == null) {
                String status = null;
                if (this.controller.hasSession()) {
                    status = sanitizeLyric(this.lyricsProvider.describeStatus());
                }
                if (status == null) {
                    status = this.controller.hasSession() ? "暂无歌词" : "";
                }
                this.lyricView.setText(status);
                this.albumLine.setText("");
            } else {
                // Index 0 is the current line and index 1 goes to the line below; an empty current
                // line shows a note symbol so the line is not blank.
                this.lyricView.setText(!pair[0].isEmpty() ? pair[0] : "♪");
                this.albumLine.setText(pair[1]);
            }
            this.lyricView.setTextColor(pair != null && LyricsUtils.isCreditLine(pair[0]) ? UiStyle.disabledColor : UiStyle.highlightColor);
            this.lyricView.setVisibility(View.VISIBLE);
            return;
        }
        // Wide card with inline lyrics: the lyric line replaces the artist while a lyric pair
        // exists, and the artist comes back when there is none.
        if (this.compact && !this.lyricsHidden) {
            if (this.lyricsPanel != null) {
                this.lyricsPanel.setMessage(null);
            }
            String[] pair = null;
            if (this.controller.hasSession()) {
                pair = this.lyricsProvider.currentLyricPair(posMs);
            }
            if (pair == null) {
                this.lyricView.setVisibility(View.GONE);
                this.artistView.setVisibility(View.VISIBLE);
                return;
            }
            this.lyricView.setText(!pair[0].isEmpty() ? pair[0] : "♪");
            this.lyricView.setTextColor(LyricsUtils.isCreditLine(pair[0]) ? UiStyle.disabledColor : UiStyle.highlightColor);
            this.lyricView.setVisibility(VISIBLE);
            this.artistView.setVisibility(GONE);
            return;
        }
        // Reached by the full card and by the wide card with lyricsHidden set, both of which have
        // a lyrics panel.
        this.lyricsPanel.setLineCount(s.widgetLyricLines);
        LyricStyle look = s.widgetLyricLook;
        // Compact variants get the reduced form of the configured lyric look.
        this.lyricsPanel.setLook(this.compact ? look.toBasic() : look);
        TimedProgress progress = this.controller.hasSession()
                ? this.lyricsProvider.findLineAt(posMs)
                : null;
        // With a timed line the panel gets the cover, the labels with the current index and the
        // timing; otherwise it shows the sanitized status, or no message when there is no session.
        if (progress != null) {
            this.lyricsPanel.setCover(this.controller.getAlbumArt());
            this.lyricsPanel.setLines(progress.labels, progress.index);
            this.lyricsPanel.setTimedProgress(progress, posMs, this.controller.isPlayingState());
        } else {
            this.lyricsPanel.setMessage(this.controller.hasSession()
                    ? sanitizeLyric(this.lyricsProvider.describeStatus())
                    : null);
        }

        // Keeps the wide card's inline lyric hidden and its artist visible while the panel is in
        // use.
        if (this.lyricsHidden) {
            this.lyricView.setVisibility(View.GONE);
            this.artistView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the playing app's label, with a paused suffix when not playing, or an empty subtitle
     * when no package is known.
     */
    public final void updateAlbum() {
        String pkg = this.controller.getCurrentPackage();
        String info = "";
        if (pkg != null) {
            info = this.provider.labelOf(pkg) + (this.controller.isPlayingState() ? "" : " · 已暂停");
        }
        this.subtitleView.setText(info);
    }

    /**
     * Leaves the title alone without a session, so the no-session text set by refreshState stays.
     * The lyric source's title takes precedence over the session title, with a fixed unknown-title
     * text as a last resort.
     */
    public final void refreshTitle() {
        if (!this.controller.hasSession()) {
            return;
        }
        String title = this.lyricsProvider.songTitle;
        if (title == null) {
            title = this.controller.getCurrentTitle();
        }
        title = title != null ? title : "未知曲目";
        this.titleView.setText(title);
        updateSubtitle();
    }

    /**
     * Tracks one gesture through its down, move, up and cancel events and toggles expansion on a
     * completed vertical drag. The same state is shared by the intercept and touch paths, which
     * differ only in consume.
     */
    public final boolean handleSwipe(MotionEvent ev, boolean consume) {
        int action = ev.getActionMasked();
        boolean result;
        switch (action) {
            // Down (action 0) records the start point and returns false so children still receive
            // the gesture.
            case 0:
                this.touchDownX = ev.getRawX();
                this.touchDownY = ev.getRawY();
                this.dragging = false;
                return false;
            // Up (action 1) toggles expansion only after a recognised drag, then stores the new
            // state: true is written, and collapsing removes the key, which reads as false.
            case 1:
                if (!this.dragging) {
                    return false;
                }
                this.dragging = false;
                performHapticFeedback(1);
                setExpanded(!this.expanded, true);
                if (this.widgetKey != null) {
                    Context ctx = getContext();
                    String k = this.widgetKey;
                    if (this.expanded) {
                        ctx.getApplicationContext().getSharedPreferences("widget_state", Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("vinyl:" + k, true)
                                .apply();
                    } else {
                        ctx.getApplicationContext().getSharedPreferences("widget_state", Context.MODE_PRIVATE)
                                .edit()
                                .remove("vinyl:" + k)
                                .apply();
                    }
                }
                return true;
            // Move (action 2): once dragging, every later move is claimed.
            case 2:
                if (this.dragging) {
                    return true;
                }
                float dx = Math.abs(ev.getRawX() - this.touchDownX);
                float dy = Math.abs(ev.getRawY() - this.touchDownY);
                // A drag needs more than three times the touch slop vertically and 1.5 times the
                // horizontal distance. With an 8 px slop, dy 30 and dx 15 qualify (30 > 24 and 30
                // > 22.5), while dy 30 with dx 25 does not.
                if (dy > this.touchSlop * 3 && dy > dx * 1.5f) {
                    result = true;
                    this.dragging = true;
                    // A copy of the event turned into a cancel (action 3) resets the view's own
                    // touch handling; the copy is recycled after use.
                    if (consume) {
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(3);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    return result;
                } else {
                    return false;
                }
            // Cancel (action 3) ends any drag without toggling and reports whether one was in
            // progress.
            case 3:
                result = this.dragging;
                this.dragging = false;
                return result;
            // Other actions, such as extra pointers, are claimed only during a drag.
            default:
                return this.dragging;
        }
    }
}
