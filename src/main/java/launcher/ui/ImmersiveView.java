/*
 * Builds the immersive music panel: a backdrop, a disc, a title, previous/play/next buttons and a
 * lyric view, with an edit overlay and a horizontal menu bar above them. prepare creates the parts
 * lazily, from updateContent or showMenu. applyBaseLayout sets layout params by orientation, and
 * after each layout relayoutElements moves and scales each part with view translation, using the
 * normalized {x, y, scale} being edited or the saved values for the current orientation. Settings
 * are read from the rule engine's recipe, kept in cachedSettings and reread after each write. In
 * edit mode the panel takes touches outside the menu to drag, scale or hide parts, and it saves
 * after each change.
 */
package launcher.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import app.action.LyricController;
import app.action.MediaSessionHub;
import app.action.TimedProgress;
import app.desktop.LayoutConfig;
import app.desktop.RecipeCallback;
import app.desktop.RecipeStore;
import app.launcher.ClickDispatcher2;
import app.launcher.LyricCache;
import app.ui.UiStyle;
import app.widget.LyricView;
import app.widget.RotatingCoverView;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;

/**
 * The immersive music panel over the dashboard: disc, title, controls and lyric, each placed at a
 * saved normalized centre and scale (LayoutConfig.immersePos / immersePosPort) or where the
 * orientation puts it. A long press opens its menu; in edit mode the parts are dragged, scaled
 * and hidden.
 */
public final class ImmersiveView extends FrameLayout {
    public final HomeActivity activity;
    public final MediaSessionHub media;
    public final LyricController lyrics;
    /** Its state is the DashboardView that owns this panel. */
    public final LyricCache gestureHost;
    public final CoverBackdrop backdrop;
    /**
     * Filled by getSettings on first read and replaced with the engine's recipe after
     * savePositions or applySong writes to it.
     */
    public LayoutConfig cachedSettings;
    /** 0 the song's cover, 1 the home wallpaper shows through, 2 a picture (backdrop). */
    public int bgMode;
    /**
     * prepare sets this at its end; most methods return early or call prepare while it is false,
     * because the part fields are null until then.
     */
    public boolean prepared;
    /** 0 not prepared, 1 nothing playing, 2 a song shown, 3 editing. */
    public int state;
    public RotatingCoverView disc;
    public TextView titleView;
    public LinearLayout controls;
    public ImageView playIcon;
    public LyricView lyricView;
    public OverlayView editOverlay;
    public LinearLayout menuBar;
    public HorizontalScrollView menuScroll;
    /** The menu shown (1 main, 2 background, 3 size, 4 edit), or 0. */
    public int menuIndex;
    /**
     * vinylMode is true while album art is shown, and it also chooses the disc's menu label.
     */
    public boolean editMode, vinylMode;
    /** 0 none, 1 moving the selected part, 2 scaling it. */
    public int dragMode;
    public String selectedKey;
    /**
     * Snap guide coordinates in pixels while a dragged part sits near the centre; NaN means no
     * guide on that axis.
     */
    public float guideX = Float.NaN, guideY = Float.NaN;
    /** While editing: the parts' {x, y, scale} and the hidden parts; null otherwise. */
    public LinkedHashMap<String, float[]> positions;
    /**
     * Set only while editing; when it is null, relayoutElements falls back to the saved
     * immerseHidden set.
     */
    public LinkedHashSet<String> hiddenViews;
    /**
     * The album art that onDraw last used; updateContent compares it by reference so it only
     * invalidates when the bitmap changes.
     */
    public Bitmap cover;
    public final Paint coverPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Matrix coverMatrix = new Matrix();
    /**
     * Captured on ACTION_DOWN: the finger's start point, its distance from the hit part's drawn
     * centre, and a copy of that part's {x, y, scale}.
     */
    public float downX, downY, startDistance;
    public float[] startPosition;

    public ImmersiveView(HomeActivity activity, MediaSessionHub media, LyricController lyrics, LyricCache gestureHost) {
        super(activity);
        this.activity = activity;
        this.media = media;
        this.lyrics = lyrics;
        this.gestureHost = gestureHost;
        // A ViewGroup skips onDraw unless this is cleared, and the cover background is drawn
        // there.
        setWillNotDraw(false);
        backdrop = new CoverBackdrop(activity);
        // Added first, filling the panel, so every part added later draws above it.
        addView(backdrop, new LayoutParams(-1, -1));
        // In edit mode the long press is left unconsumed, so it does not open the menu during
        // dragging.
        setOnLongClickListener(v -> {
            if (editMode) return false;
            showMenu(1);
            return true;
        });
    }

    /** Builds the parts; done once, on first use. */
    public final void prepare() {
        HomeActivity ctx = activity;
        disc = new RotatingCoverView(ctx);
        disc.setScaleType(ImageView.ScaleType.CENTER_CROP);
        disc.setOnClickListener(new WidgetClickListener(this, media, 0));
        // Zero size until applyBaseLayout gives the disc its square side.
        addView(disc, new LayoutParams(0, 0));

        titleView = UiStyle.createBoldTextView(ctx, "", 24, Color.WHITE);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView, new LayoutParams(-2, -2));

        controls = new LinearLayout(ctx);
        controls.setGravity(Gravity.CENTER);
        int size = UiStyle.dpToPx(ctx, 64);
        controls.addView(UiStyle.createIconButton(ctx, R.drawable.ic_prev, Color.WHITE, 64, 32, new PanelClickListener(media, 1)), new LinearLayout.LayoutParams(size, size));
        FrameLayout play = new FrameLayout(ctx);
        play.setBackground(UiStyle.createRippleBackground(ctx, Color.TRANSPARENT, 32));
        playIcon = UiStyle.createTintedImage(ctx, R.drawable.ic_play, Color.WHITE);
        // The 40dp icon is centred in a 64dp cell, which leaves room for the ripple around it.
        play.addView(playIcon, new LayoutParams(UiStyle.dpToPx(ctx, 40), UiStyle.dpToPx(ctx, 40), Gravity.CENTER));
        play.setOnClickListener(new WidgetClickListener(this, media, 1));
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(size, size);
        playParams.leftMargin = playParams.rightMargin = UiStyle.dpToPx(ctx, 16);
        controls.addView(play, playParams);
        controls.addView(UiStyle.createIconButton(ctx, R.drawable.ic_next, Color.WHITE, 64, 32, new PanelClickListener(media, 0)), new LinearLayout.LayoutParams(size, size));
        addView(controls, new LayoutParams(-2, -2));

        lyricView = new LyricView(ctx);
        lyricView.setBaseSizes(30f, 18f);
        // Also zero-sized here; applyBaseLayout sets its width and height by orientation.
        addView(lyricView, new LayoutParams(0, 0));

        // Added after the parts so its handles and guides draw over them; it stays hidden until
        // edit mode.
        editOverlay = new OverlayView(this, ctx);
        editOverlay.setVisibility(GONE);
        addView(editOverlay, new LayoutParams(-1, -1));

        menuScroll = new HorizontalScrollView(ctx);
        menuScroll.setHorizontalScrollBarEnabled(false);
        menuScroll.setVisibility(GONE);
        menuBar = new LinearLayout(ctx);
        menuBar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = UiStyle.dpToPx(ctx, 10);
        menuBar.setPadding(pad, pad, pad, pad);
        menuBar.setBackground(UiStyle.createRoundedDrawable(ctx, UiStyle.primaryColor, 20));
        menuScroll.addView(menuBar);
        LayoutParams menuParams = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        menuParams.bottomMargin = UiStyle.dpToPx(ctx, 16);
        // Added last so the menu sits above all the other children.
        addView(menuScroll, menuParams);
        // prepared must be true before reload, because reload returns at once while it is false;
        // reload then fills in the content through updateContent.
        prepared = true;
        state = 1;
        reload();
    }

    public final LayoutConfig getSettings() {
        // The recipe is fetched once and kept, so repeated layout passes do not go back to the
        // engine.
        if (cachedSettings == null) cachedSettings = YecaiApp.instance.ruleEngine.getRecipe();
        return cachedSettings;
    }

    /** Takes the settings in again: look, size, alignment and positions. */
    public final void reload() {
        if (!prepared) return;
        LayoutConfig settings = getSettings();
        lyricView.setLook(settings.immerseLook);
        // Before the first layout the size is 0 and applyBaseLayout does nothing; onSizeChanged
        // applies it later.
        applyBaseLayout(getWidth(), getHeight());
        updateContent();
        // An open menu is rebuilt so its labels and active marks follow the new settings.
        if (menuIndex != 0) rebuildMenu();
    }

    /** Where each part sits before its saved position moves it, by orientation, size and alignment. */
    public final void applyBaseLayout(int w, int h) {
        // With no size yet the percentages would give zero margins and sizes, so the method waits
        // for onSizeChanged.
        if (!prepared || w == 0 || h == 0) return;
        LayoutConfig settings = getSettings();
        // Portrait means strictly taller than wide; a square panel is laid out as landscape.
        boolean portrait = h > w;
        float pct = settings.immersePct / 100f;
        String align = settings.immerseAlign;
        // "auto" centres text only in portrait; any other value except "center" aligns left.
        boolean center = "center".equals(align) || ("auto".equals(align) && portrait);
        int textGravity = center ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;
        titleView.setGravity(textGravity);
        lyricView.setAlign(textGravity);
        // Portrait 1080×1920 at 100% gives min(648, 972) = 648 px; landscape 1920×1080 gives
        // min(594, 972) = 594 px. pct is capped at 1.4, so 200% still scales by 1.4.
        int discSize = Math.round(Math.min(portrait ? w * 0.6f : h * 0.55f, Math.min(w, h) * 0.9f) * Math.min(pct, 1.4f));
        LayoutParams dp = (LayoutParams) disc.getLayoutParams();
        LayoutParams tp = (LayoutParams) titleView.getLayoutParams();
        LayoutParams cp = (LayoutParams) controls.getLayoutParams();
        LayoutParams lp = (LayoutParams) lyricView.getLayoutParams();
        dp.width = dp.height = discSize;
        lyricView.setRelScale(pct);
        // Portrait stacks everything centred: disc near the top, title under it, lyric above the
        // controls, and controls at the bottom.
        if (portrait) {
            dp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            dp.setMargins(0, Math.round(h * 0.08f), 0, 0);
            tp.width = Math.round(w * 0.9f);
            tp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // The disc starts 8% of the height down, so 12% plus discSize puts the title 4% of the
            // height below the disc.
            tp.setMargins(0, Math.round(h * 0.12f) + discSize, 0, 0);
            lp.width = Math.round(w * 0.9f);
            lp.height = Math.round(h * 0.25f);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.setMargins(0, 0, 0, Math.round(h * 0.18f));
            cp.width = -2;
            cp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            cp.setMargins(0, 0, 0, Math.round(h * 0.06f));
        } else {
            dp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            dp.setMargins(Math.round(w * 0.07f), 0, 0, 0);
            int right = Math.round(w * 0.06f);
            int column = Math.round(w * 0.5f);
            tp.width = column;
            tp.gravity = Gravity.RIGHT | Gravity.TOP;
            tp.setMargins(0, Math.round(h * 0.12f), right, 0);
            lp.width = column;
            lp.height = Math.round(h * 0.4f);
            lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            lp.setMargins(0, 0, right, 0);
            cp.width = column;
            cp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            cp.setMargins(0, 0, right, Math.round(h * 0.1f));
        }
        // The new params only take effect on the next layout, and that layout runs
        // relayoutElements through onLayout.
        requestLayout();
    }

    /** Shows the playing song: title, cover, play state and the lyric line at the position. */
    public final void updateContent() {
        // The first call builds the parts instead; prepare ends in reload, which calls back here
        // once prepared is true.
        if (!prepared) {
            prepare();
            return;
        }
        boolean active = media.hasSession();
        // The lyric controller's song title is preferred over the session's title; without a
        // session, the placeholder text is shown.
        String title = active ? (lyrics.songTitle != null ? lyrics.songTitle : media.getCurrentTitle()) : null;
        if (title != null && !title.isEmpty()) {
            String artist = media.getArtist();
            // The artist goes on a second line, which fits the title view's two-line limit.
            titleView.setText(artist != null && !artist.isEmpty() ? title + "\n" + artist : title);
        } else {
            titleView.setText("没有在放的歌");
        }
        boolean playing = active && media.isPlayingState();
        playIcon.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        Bitmap art = active ? media.getAlbumArt() : null;
        // With a cover the disc is a record that turns while playing; without, a plain placeholder.
        vinylMode = art != null;
        if (art != null) {
            // The tint is cleared so the album art shows in its own colours.
            disc.setImageTintList(null);
            disc.setImageBitmap(art);
        } else {
            disc.setImageResource(R.drawable.ic_music);
        }
        disc.setHasCover(art != null);
        disc.setVinyl(vinylMode);
        disc.setCircleState(vinylMode, vinylMode);
        disc.setPlaying(playing);
        // The lookup is shifted by lyricOffsetMs: playback at 10000 ms with an offset of 500 asks
        // for the line at 10500 ms.
        long pos = media.getPosition() + getSettings().lyricOffsetMs;
        TimedProgress matched = active ? lyrics.findLineAt(pos) : null;
        if (matched != null) {
            lyricView.setLines(matched.labels, matched.index);
            lyricView.setTimedProgress(matched, pos, playing);
        } else {
            lyricView.setMessage("歌词会显示在这里");
        }
        // Reference comparison: a new bitmap, or the switch to or from null, triggers a redraw of
        // the cover background.
        if (cover != art) {
            cover = art;
            invalidate();
        }
        // Edit mode takes priority over the session state.
        state = editMode ? 3 : active ? 2 : 1;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyBaseLayout(w, h);
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The children are first placed from their params; translations are then recomputed from
        // the new left and top so saved centres stay where they were.
        relayoutElements();
    }

    /** Background mode 0 draws the cover, cropped to fill and dimmed. */
    @Override
    public final void onDraw(Canvas canvas) {
        // Only the cover mode paints here; in the other modes this view draws nothing behind the
        // parts.
        if (bgMode != 0) return;
        // The dark fill stays visible when there is no usable cover.
        canvas.drawColor(0xFF101010);
        Bitmap bmp = cover;
        if (bmp == null || bmp.getWidth() == 0 || bmp.getHeight() == 0) return;
        // Centre-crop: a 500×500 cover in a 1000×500 panel gets scale max(2, 1) = 2, becomes
        // 1000×1000, and is shifted by (0, -250).
        float scale = Math.max((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight());
        coverMatrix.setScale(scale, scale);
        coverMatrix.postTranslate((getWidth() - bmp.getWidth() * scale) / 2f, (getHeight() - bmp.getHeight() * scale) / 2f);
        // An alpha of 110 out of 255 dims the cover so the white text stays readable.
        coverPaint.setAlpha(110);
        canvas.drawBitmap(bmp, coverMatrix, coverPaint);
    }

    public final View viewFor(String key) {
        switch (key) {
            case "disc":
                return disc;
            case "title":
                return titleView;
            case "controls":
                return controls;
            // Any key other than the three above, the lyric key included, maps to lyricView.
            default:
                return lyricView;
        }
    }

    /** Where a view is drawn, with its translation and scale about its centre. */
    public static RectF boundsOf(View view) {
        // The rectangle assumes each part scales about its centre, matching how relayoutElements
        // places centres.
        float cx = view.getLeft() + view.getTranslationX() + view.getWidth() / 2f;
        float cy = view.getTop() + view.getTranslationY() + view.getHeight() / 2f;
        float hw = view.getWidth() * view.getScaleX() / 2f;
        float hh = view.getHeight() * view.getScaleY() / 2f;
        return new RectF(cx - hw, cy - hh, cx + hw, cy + hh);
    }

    /** The remove handle sits on the top right corner, the scale handle on the bottom right. */
    public final float[] getHandlePoint(RectF bounds, boolean remove) {
        return new float[]{bounds.right, remove ? bounds.top : bounds.bottom};
    }

    public final LinkedHashMap<String, float[]> savedPositions() {
        LayoutConfig settings = getSettings();
        // Same portrait test as applyBaseLayout, so each orientation keeps its own saved map.
        return getHeight() > getWidth() ? settings.immersePosPort : settings.immersePos;
    }

    /** Where a part stands: {x, y, scale}, saved or from the base layout. */
    public final float[] getPosition(String key) {
        // The saved array is returned as it is, so changing its entries changes the settings' map.
        float[] saved = savedPositions().get(key);
        return saved != null ? saved : getNormalizedCenter(key);
    }

    /** The centre of a part in the base layout, as fractions of the panel, at scale 1. */
    public final float[] getNormalizedCenter(String key) {
        View view = viewFor(key);
        // Before layout every part is reported at the panel centre at scale 1.
        if (getWidth() == 0 || getHeight() == 0) return new float[]{0.5f, 0.5f, 1f};
        // Translation is left out, so this is the base-layout centre: a 200 px wide view at left
        // 100 in a 1000 px panel gives x = 0.2.
        return new float[]{(view.getLeft() + view.getWidth() / 2f) / getWidth(), (view.getTop() + view.getHeight() / 2f) / getHeight(), 1f};
    }

    /** Moves, scales and hides the parts by the positions being edited, or by the saved ones. */
    public final void relayoutElements() {
        if (!prepared) return;
        // While editing, the working hidden set overrides the saved one.
        LinkedHashSet<String> hidden = hiddenViews != null ? hiddenViews : getSettings().immerseHidden;
        LinkedHashMap<String, float[]> saved = savedPositions();
        for (String key : LayoutConfig.CARD_PARTS) {
            View view = viewFor(key);
            view.setVisibility(hidden.contains(key) ? GONE : VISIBLE);
            // The map being edited overrides the saved positions.
            float[] p = positions != null ? positions.get(key) : saved.get(key);
            // With no position, or before layout, the part goes back to its base place at scale 1.
            if (p == null || getWidth() == 0) {
                view.setTranslationX(0f);
                view.setTranslationY(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);
            } else {
                // Translation is the target pixel centre minus the base centre: x 0.5 in a 1000 px
                // panel for a 200 px view at left 100 gives 500 − 200 = 300.
                view.setTranslationX(p[0] * getWidth() - (view.getLeft() + view.getWidth() / 2f));
                view.setTranslationY(p[1] * getHeight() - (view.getTop() + view.getHeight() / 2f));
                view.setScaleX(p[2]);
                view.setScaleY(p[2]);
            }
        }
        // The overlay redraws so handles and guides follow the moved parts.
        editOverlay.invalidate();
    }

    /** Writes the edited positions and hidden parts into the layout. */
    public final void savePositions() {
        // Both working sets exist only in edit mode, so outside it nothing is written.
        if (positions == null || hiddenViews == null) return;
        boolean portrait = getHeight() > getWidth();
        // Copies are taken at call time, so the callback writes this state even if editing goes
        // on.
        LinkedHashMap<String, float[]> edited = new LinkedHashMap<>(positions);
        LinkedHashSet<String> hidden = new LinkedHashSet<>(hiddenViews);
        RecipeStore engine = YecaiApp.instance.ruleEngine;
        engine.load(layout -> {
            // Only the current orientation's map is replaced; the other orientation keeps what it
            // had.
            LinkedHashMap<String, float[]> map = portrait ? layout.immersePosPort : layout.immersePos;
            map.clear();
            map.putAll(edited);
            layout.immerseHidden.clear();
            layout.immerseHidden.addAll(hidden);
        });
        // The cache is refreshed so the next reads see what was just written.
        cachedSettings = engine.getRecipe();
    }

    /** Applies one change to the layout (background, size, alignment, a hidden part) and shows it. */
    public final void applySong(RecipeCallback change) {
        RecipeStore engine = YecaiApp.instance.ruleEngine;
        engine.load(change);
        cachedSettings = engine.getRecipe();
        reload();
        // reload only requests a layout; this applies hidden parts and positions at once instead
        // of waiting for onLayout.
        relayoutElements();
    }

    /** Leaves edit mode; what was edited has been saved as it went. */
    public final void resetState() {
        editMode = false;
        positions = null;
        hiddenViews = null;
        selectedKey = null;
        dragMode = 0;
        guideX = guideY = Float.NaN;
        // editOverlay does not exist before prepare.
        if (prepared) editOverlay.setVisibility(GONE);
        hideMenu();
        relayoutElements();
        // Outside edit mode the state depends only on whether a session exists.
        state = media.hasSession() ? 2 : 1;
    }

    public final void dismiss() {
        if (!prepared) return;
        // In edit mode the whole edit ends, which also hides the menu; otherwise only the menu
        // closes.
        if (editMode) resetState();
        else hideMenu();
    }

    public final void hideMenu() {
        menuIndex = 0;
        // menuIndex is cleared even before prepare, so a later reload will not rebuild a menu.
        if (prepared) menuScroll.setVisibility(GONE);
    }

    public final void showMenu(int index) {
        if (!prepared) prepare();
        menuIndex = index;
        rebuildMenu();
        menuScroll.setVisibility(VISIBLE);
        // This keeps the menu above every other child, the edit overlay included.
        menuScroll.bringToFront();
    }

    public final void rebuildMenu() {
        if (!prepared || menuIndex == 0) return;
        // The bar is cleared and refilled each time, so labels and active marks always reflect the
        // current settings.
        menuBar.removeAllViews();
        LayoutConfig settings = getSettings();
        switch (menuIndex) {
            case 1:
                addMenuItem("背景", new PanelClickListener2(this, 0), false);
                addMenuItem("大小与对齐", new PanelClickListener2(this, 1), false);
                addMenuItem("调整位置", new PanelClickListener2(this, 14), false);
                addMenuItem("歌词样式", new ClickDispatcher2(27, this, activity), false);
                // There is one hide item for each part the saved settings still show.
                for (String key : LayoutConfig.CARD_PARTS) {
                    if (!settings.immerseHidden.contains(key)) addMenuItem("隐藏" + partLabel(key), new ItemClickListener2(this, key, 0), false);
                }
                addMenuItem("关闭", new PanelClickListener2(this, 2), false);
                break;
            case 2:
                // The last argument marks the current choice as active.
                addMenuItem("封面", new PanelClickListener2(this, 3), "cover".equals(settings.immerseBg));
                addMenuItem("桌面壁纸", new PanelClickListener2(this, 4), "home".equals(settings.immerseBg));
                // The picture choice is marked from bgMode rather than from immerseBg.
                addMenuItem("选图片", new PanelClickListener2(this, 5), bgMode == 2);
                addMenuItem("关闭", new PanelClickListener2(this, 6), false);
                break;
            case 3:
                addMenuItem("缩小", new PanelClickListener2(this, 8), false);
                addMenuItem("放大 " + settings.immersePct + "%", new PanelClickListener2(this, 9), false);
                addMenuItem("靠左", new PanelClickListener2(this, 10), "left".equals(settings.immerseAlign));
                addMenuItem("居中", new PanelClickListener2(this, 11), "center".equals(settings.immerseAlign));
                addMenuItem("关闭", new PanelClickListener2(this, 7), false);
                break;
            default:
                // Menu 4, and any other index, lists each part hidden during editing with an item
                // that shows it again.
                if (hiddenViews != null) {
                    for (String key : hiddenViews) addMenuItem("显示" + partLabel(key), new ItemClickListener2(this, key, 1), false);
                }
                addMenuItem("恢复默认", new PanelClickListener2(this, 12), false);
                addMenuItem("完成", new PanelClickListener2(this, 13), true);
                break;
        }
    }

    public final String partLabel(String key) {
        switch (key) {
            case "disc":
                return vinylMode ? "唱片" : "封面";
            case "title":
                return "歌名";
            case "controls":
                return "按键";
            default:
                return "歌词";
        }
    }

    public final void addMenuItem(String label, View.OnClickListener listener, boolean active) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        // Every item except the first gets an 8dp gap to its left.
        if (menuBar.getChildCount() > 0) params.leftMargin = UiStyle.dpToPx(getContext(), 8);
        menuBar.addView(UiStyle.createTabButton(getContext(), label, active, listener), params);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // In edit mode touches reach onTouchEvent instead of the parts, unless they land on the
        // visible menu, which keeps its own taps.
        if (!editMode) return super.onInterceptTouchEvent(ev);
        // The menu keeps its own taps.
        return menuScroll.getVisibility() != VISIBLE || ev.getY() < menuScroll.getTop();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // positions is null outside edit mode, and handling needs it to read and store each part.
        if (!editMode || positions == null) return super.onTouchEvent(ev);
        float x = ev.getX(), y = ev.getY();
        // A touch counts as on a handle within 24dp of the handle's point.
        float reach = UiStyle.dpToPx(getContext(), 24);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                dragMode = 0;
                selectedKey = null;
                String[] parts = LayoutConfig.CARD_PARTS;
                // Parts are searched from last to first, and the loop stops at the first part that
                // yields a drag mode.
                for (int i = parts.length - 1; i >= 0 && dragMode == 0; i--) {
                    String key = parts[i];
                    View view = viewFor(key);
                    // Hidden parts cannot be hit.
                    if (view.getVisibility() != VISIBLE) continue;
                    RectF bounds = boundsOf(view);
                    float[] remove = getHandlePoint(bounds, true);
                    float[] resize = getHandlePoint(bounds, false);
                    // The remove handle is checked first; a hit hides the part at once, saves, and
                    // ends handling of this press.
                    if (Math.hypot(x - remove[0], y - remove[1]) < reach) {
                        hiddenViews.add(key);
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        savePositions();
                        relayoutElements();
                        rebuildMenu();
                        return true;
                    }
                    // The resize corner lies inside the part's bounds, so it is tested before the
                    // body to win.
                    if (Math.hypot(x - resize[0], y - resize[1]) < reach) dragMode = 2;
                    else if (bounds.contains(x, y)) dragMode = 1;
                    if (dragMode != 0) {
                        selectedKey = key;
                        // positions must hold an entry for every part, or this throws; the copy
                        // keeps the start fixed while moves replace the map entry.
                        startPosition = positions.get(key).clone();
                        // A floor of 1 px keeps the later scale division from using zero.
                        startDistance = (float) Math.max(1, Math.hypot(x - bounds.centerX(), y - bounds.centerY()));
                    }
                }
                downX = x;
                downY = y;
                editOverlay.invalidate();
                // The down is consumed even on a miss, so the rest of the gesture still comes
                // here.
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragMode == 0 || selectedKey == null) return true;
                // Each move starts again from the start copy, so rounding does not pile up over
                // many events.
                float[] p = startPosition.clone();
                int w = getWidth(), h = getHeight();
                if (dragMode == 1) {
                    // The centre is clamped to the panel: starting at 0.5, a 100 px drag in a 1000
                    // px panel gives 0.6.
                    p[0] = Math.max(0f, Math.min(1f, p[0] + (x - downX) / w));
                    p[1] = Math.max(0f, Math.min(1f, p[1] + (y - downY) / h));
                    // Near the middle a part snaps to it and the guide line shows.
                    float snap = UiStyle.dpToPx(getContext(), 8);
                    // A centre within 8dp of the middle snaps to exactly 0.5, and the guide line
                    // is drawn there.
                    guideX = Math.abs(p[0] * w - w / 2f) < snap ? w / 2f : Float.NaN;
                    guideY = Math.abs(p[1] * h - h / 2f) < snap ? h / 2f : Float.NaN;
                    if (!Float.isNaN(guideX)) p[0] = 0.5f;
                    if (!Float.isNaN(guideY)) p[1] = 0.5f;
                } else {
                    // Scale follows the finger's distance from the part's start centre: from 100
                    // px to 150 px at scale 1 gives 1.5, clamped to 0.5–2.
                    float cx = startPosition[0] * w, cy = startPosition[1] * h;
                    float d = (float) Math.hypot(x - cx, y - cy);
                    p[2] = Math.max(0.5f, Math.min(2f, startPosition[2] * d / startDistance));
                }
                // A new array replaces the entry each time, so the start copy is never changed.
                positions.put(selectedKey, p);
                relayoutElements();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real drag saves; a tap on empty space writes nothing.
                if (dragMode != 0) savePositions();
                dragMode = 0;
                guideX = guideY = Float.NaN;
                editOverlay.invalidate();
                return true;
        }
        // Other actions, such as extra pointers, are consumed and ignored.
        return true;
    }
}
