/*
 * Shows a small pill with a coloured dot and a text label, and chooses what it shows in refresh()
 * by priority: a preview first, then hidden when the mode is off or a hide time has not passed,
 * then a pending tip, then in song or lyrics mode the playing track from the media controller and
 * lyric source, and otherwise nothing. While attached it listens to both sources, and in lyrics
 * mode it keeps lyricsTask posted. Tips and timed hiding are ended by tasks posted with
 * postDelayed, and all of these are removed on detach. applyStyle sizes padding, dot, radius and
 * label width from one font scale, then calls updateLabelStyle for line mode and applyBackground
 * for the fill.
 */
package launcher.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.action.LyricController;
import app.action.MediaSessionHub;
import app.action.Updatable;
import app.action.Updatable2;
import app.launcher.ClickDispatcher;
import app.launcher.ScheduledTask;
import app.ui.UiStyle;
import app.ui.WallpaperRenderer;

import cn.elrerex.launcher.YecaiApp;

/**
 * 收起的迷你灵动岛：左侧色点 + 文本。
 *
 * <p>模式 {@link #mode}：{@code off}=不显示；{@code tips}=只显示提醒文本（无则隐藏）；
 * {@code song}=有在播音乐则显示“♪ 歌名 · 歌手”；
 * {@code lyrics}=在播音乐时显示当前一句歌词（无歌词回落显示曲名）。
 * 预览（{@link #setPreview}）优先于提醒（{@link #showTip}），提醒优先于模式内容。
 */
public final class IslandView extends LinearLayout implements Updatable2, Updatable {

    public final MediaSessionHub controller;
    public final LyricController lyricsSource;
    public final View dot;
    public final TextView label;
    public String mode = "tips";
    /**
     * Wall-clock time from System.currentTimeMillis; the island stays invisible while this lies in
     * the future.
     */
    public long hiddenUntil;
    public Toast toast;
    public Runnable onIslandClick;
    /**
     * Set by showTip; while it is non-null it is shown ahead of any song or lyric text.
     */
    public String pendingText;
    public boolean pendingSticky;
    /**
     * When non-null, refresh shows this text even in off mode or while hidden.
     */
    public java.lang.String preview;
    /**
     * Only affects the fill when opacity is below 100.
     */
    public boolean overWindow;
    // 设置了高度上限时，常驻提醒改为单行滚动
    public boolean capped;
    public boolean lyricsEnabled;
    // 0=单行省略，1=最多两行，2=最多三行，3=单行滚动
    public int displayState = -1;
    public int textColor = 0xFFE8EEE2, backgroundColor = 0xFF000000, opacity = 100,
            strokeColor = 0x66A4CC8D;
    public float radius = 19;
    /**
     * Posted in lyrics mode on attach, on media or lyric updates and on mode change; removed
     * before each repost and on detach.
     */
    public final ScheduledTask lyricsTask = new ScheduledTask(this, 6);
    /**
     * hideTask is posted by showTip after the tip's duration; hiddenUntilTask is posted by
     * setHiddenUntil.
     */
    public final ResetTask hideTask = new ResetTask(this, 0), hiddenUntilTask = new ResetTask(this, 1);
    // 文本以外占用的宽度（dp）：左右内边距 + 色点 + 色点与文本的间距
    public int contentWidth = 52;

    /** 构建迷你灵动岛：左侧色点 + 单行省略文本，并应用默认样式。 */
    public IslandView(Activity activity, MediaSessionHub controller, LyricController lyricsSource) {
        super(activity);
        this.controller = controller;
        this.lyricsSource = lyricsSource;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setElevation(UiStyle.dpToPx(activity, 2));

        dot = new View(activity);
        addView(dot, new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 8), UiStyle.dpToPx(activity, 8)));

        label = UiStyle.createTextView(activity, "", 14, 0xFFE8EEE2);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = UiStyle.dpToPx(activity, 10);
        addView(label, labelParams);

        setOnClickListener(new ClickDispatcher(this, 10));
        // 默认样式：字号 14、不设固定宽度、最大宽度 460dp、不限高度
        applyStyle(14, "ink", "black", 100, "line", 0, 460, false, UiStyle.highlightColor, UiStyle.surfaceColor, 0);
        // With the default tips mode and no tip, this first refresh leaves the view invisible.
        refresh();
    }

    // 播放状态 / 歌词变化回调
    @Override public void onUpdate() { refresh(); if ("lyrics".equals(mode)) { removeCallbacks(lyricsTask); post(lyricsTask); } }
    @Override public void update() { refresh(); }

    // 不透明度 <100：压在窗口上时与窗口底色混合，否则按 alpha 透明
    public void applyBackground() {
        int fill;
        // At opacity 100 or more the fill is used as is; when over a window it is blended with
        // 0xFF1E2226 through WallpaperRenderer.tintColor.
        if (opacity >= 100) {
            fill = backgroundColor;
        } else if (overWindow) {
            fill = WallpaperRenderer.tintColor(backgroundColor, opacity, 0xFF1E2226);
        } else {
            // Otherwise opacity sets the alpha byte: 50 gives round(127.5) = 128, that is 0x80,
            // over the colour's RGB.
            int a = Math.round(Math.max(0, Math.min(100, opacity)) * 255 / 100f) << 24;
            fill = a | (backgroundColor & 0x00FFFFFF);
        }
        // A stroke colour of 0 (the "none" choice, since Color.TRANSPARENT is 0) gives a plain
        // rounded fill with no outline.
        setBackground(strokeColor == 0 ? UiStyle.createRipple(getContext(), UiStyle.createRoundedDrawable(getContext(), fill, radius), radius)
                : UiStyle.createRipple(getContext(), UiStyle.createStrokedDrawable(getContext(), fill, radius, strokeColor, 1), radius));
    }

    public void updateLabelStyle() {
        // A sticky tip gives 3 (marquee) when a height cap is set, else 2; lyrics mode with lyrics
        // enabled and no tip gives 1; anything else gives 0.
        int target = pendingText != null && pendingSticky ? (capped ? 3 : 2) : lyricsEnabled && "lyrics".equals(mode) && pendingText == null ? 1 : 0;
        // Skipping unchanged states avoids resetting the label, which would restart a running
        // marquee.
        if (target == displayState) return;
        displayState = target;
        if (target == 3) {
            label.setSingleLine(true);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 keeps the marquee running, and the label must be selected for
            // the marquee to move.
            label.setMarqueeRepeatLimit(-1);
            label.setSelected(true);
        } else {
            label.setSelected(false);
            label.setSingleLine(target == 0);
            // State 2 allows up to three lines, state 1 up to two, and state 0 a single line.
            label.setMaxLines(target == 2 ? 3 : target == 1 ? 2 : 1);
            label.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /** 应用外观：字号限制在 11..24sp，heightCapDp>0 时按高度上限缩小字号；widthDp>0 为固定宽度，否则按 maxWidthDp 限制最大宽度。 */
    public void applyStyle(int textSizeSp, String textColorKey, String backgroundColorKey, int opacity, String strokeColorKey, int widthDp, int maxWidthDp, boolean lyricsEnabled, int backgroundBaseColor, int windowWallpaperColor, int heightCapDp) {
        Context context = getContext();
        // The size is clamped to 11..24sp and scaled against 14: 21sp gives scale 1.5 and a height
        // of 57dp.
        float fontScale = Math.max(11, Math.min(24, textSizeSp)) / 14f;
        int fontSp = Math.max(11, Math.min(24, textSizeSp));
        int contentHeightPx = Math.round(38 * fontScale);
        // Under a cap the font shrinks in step with it: 21sp with a 40dp cap gives 57 > 40, so
        // fontSp becomes min(21, round(14.74)) = 15, the scale about 1.07 and the height 40.
        if (heightCapDp > 0 && contentHeightPx > heightCapDp) {
            fontSp = Math.max(11, Math.min(fontSp, Math.round(14 * heightCapDp / 38f)));
            fontScale = Math.max(11, Math.min(24, fontSp)) / 14f;
            contentHeightPx = heightCapDp;
        }
        // capped is true whenever a cap is given, even if the content already fits.
        this.capped = heightCapDp > 0;
        this.backgroundColor = WallpaperRenderer.textColorFor(backgroundColorKey, windowWallpaperColor);
        this.textColor = WallpaperRenderer.borderColorFor(backgroundBaseColor, backgroundColor, textColorKey);
        this.opacity = opacity;
        // "ink" uses the text colour's RGB with alpha 0x99; any key other than "none" or "ink"
        // uses the fixed 0x66A4CC8D.
        this.strokeColor = "none".equals(strokeColorKey) ? Color.TRANSPARENT : "ink".equals(strokeColorKey) ? ((textColor & 0x00FFFFFF) | 0x99000000) : 0x66A4CC8D;
        // Half the height as radius gives the pill shape.
        this.radius = contentHeightPx / 2f;
        this.lyricsEnabled = lyricsEnabled;
        // Padding (16+18), dot (8) and dot gap (10) are scaled and rounded one by one: at scale
        // 1.5 this is 24+27+12+15 = 78.
        contentWidth = Math.round(16f * fontScale) + Math.round(18f * fontScale) + Math.round(8f * fontScale) + Math.round(10f * fontScale);
        setPadding(UiStyle.dpToPx(context, 16 * fontScale), 0, UiStyle.dpToPx(context, 18 * fontScale), 0);
        setMinimumHeight(UiStyle.dpToPx(context, contentHeightPx));
        LinearLayout.LayoutParams dotParams = (LayoutParams) dot.getLayoutParams();
        dotParams.width = dotParams.height = UiStyle.dpToPx(context, 8 * fontScale);
        dot.setLayoutParams(dotParams);
        LinearLayout.LayoutParams labelParams = (LayoutParams) label.getLayoutParams();
        labelParams.leftMargin = UiStyle.dpToPx(context, 10 * fontScale);
        label.setLayoutParams(labelParams);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, UiStyle.getScaledTextSize(context, fontSp));
        label.setTextColor(textColor);
        if (widthDp > 0) {
            setMinimumWidth(UiStyle.dpToPx(context, widthDp));
            // The label never gets less than 60dp: widthDp 100 with contentWidth 52 would leave
            // 48, so 60 is used.
            label.setMaxWidth(UiStyle.dpToPx(context, Math.max(60, widthDp - contentWidth)));
        } else {
            setMinimumWidth(0);
            setMaxWidthDp(maxWidthDp);
        }
        // These run after the fields above, because updateLabelStyle reads capped and
        // lyricsEnabled and applyBackground reads the new colours and radius.
        updateLabelStyle();
        applyBackground();
        requestLayout();
    }

    /** 显示一条提醒 ms 毫秒；sticky 时按多行/滚动显示。岛被关闭或暂时隐藏时改用 Toast 并返回 false。 */
    public boolean showTip(String message, long ms, boolean sticky) {
        // When the island cannot show the tip, a Toast is used instead, and the earlier Toast is
        // cancelled so Toasts do not pile up.
        if ("off".equals(mode) || hiddenUntil > System.currentTimeMillis()) {
            if (toast != null) toast.cancel();
            toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
        pendingText = message;
        pendingSticky = sticky;
        // Reposting hideTask restarts the timer, so the newest tip gets its full duration.
        removeCallbacks(hideTask);
        postDelayed(hideTask, ms);
        refresh();
        return true;
    }

    public void refresh() {
        if (preview != null) { updateLabelStyle(); showText(preview, 0xFFA4CC8D); return; }
        // INVISIBLE keeps the view's layout space, unlike GONE.
        if ("off".equals(mode) || hiddenUntil > System.currentTimeMillis()) { setVisibility(INVISIBLE); return; }
        updateLabelStyle();
        if (pendingText != null) { showText(pendingText, 0xFFE0B84A); return; }
        if ("song".equals(mode) || "lyrics".equals(mode)) {
            if (controller.isPlayingState() && controller.getCurrentTitle() != null) {
                boolean lyric = "lyrics".equals(mode);
                // The playback position is shifted by the recipe's lyricOffsetMs before the lyric
                // line is looked up, and only the first element of the pair is shown.
                String[] line = lyric ? lyricsSource.currentLyricPair(controller.getPosition() + YecaiApp.instance.ruleEngine.getRecipe().lyricOffsetMs) : null;
                String text;
                // With no line or an empty one, it falls back to the title, taking
                // lyricsSource.songTitle first, then the controller's title, for example "♪  Title
                // · Artist", and leaving out the artist part when it is null.
                if (line == null || line[0].isEmpty()) {
                    String artist = controller.getArtist(), song = lyricsSource.songTitle != null ? lyricsSource.songTitle : controller.getCurrentTitle();
                    text = "♪  " + song + (artist != null ? " · " + artist : "");
                } else {
                    text = "♪  " + line[0];
                }
                showText(text, 0xFFA4CC8D);
                return;
            }
        }
        // Reached in tips mode with no tip, or in song or lyrics mode when nothing is playing or
        // there is no title.
        setVisibility(INVISIBLE);
    }

    public void showText(String text, int dotColor) {
        GradientDrawable d = UiStyle.createRoundedDrawable(getContext(), dotColor, 4);
        dot.setBackground(d);
        // The text is only set when it changes, so frequent refreshes with the same text leave the
        // label alone.
        if (!TextUtils.equals(label.getText(), text)) label.setText(text);
        setVisibility(VISIBLE);
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        controller.addListener(this);
        // addIfAbsent keeps repeated attaches from registering this view twice.
        lyricsSource.listeners.addIfAbsent(this);
        if ("lyrics".equals(mode)) post(lyricsTask);
        refresh();
    }

    @Override public void onDetachedFromWindow() {
        controller.removeListener(this);
        lyricsSource.listeners.remove(this);
        removeCallbacks(hideTask);
        removeCallbacks(lyricsTask);
        removeCallbacks(hiddenUntilTask);
        super.onDetachedFromWindow();
    }

    /** 隐藏到指定时刻；到期后 50ms（延迟至多 6 小时）再处理一次。 */
    public void setHiddenUntil(long hiddenUntil) {
        this.hiddenUntil = hiddenUntil;
        removeCallbacks(hiddenUntilTask);
        long delay = hiddenUntil - System.currentTimeMillis();
        // The extra 50ms makes the task run after hiddenUntil has passed; the delay is capped at 6
        // hours (21,600,000ms).
        if (delay > 0) postDelayed(hiddenUntilTask, Math.min(delay + 50, 6L * 3600000));
        refresh();
    }

    public void setMaxWidthDp(int dp) {
        // Uses the same 60dp floor as a fixed width: a max of 460dp at scale 1 gives 408dp for the
        // label.
        label.setMaxWidth(UiStyle.dpToPx(getContext(), Math.max(60, dp - contentWidth)));
        requestLayout();
    }

    public void setMode(String mode) {
        // A null or unchanged mode is ignored, so no lyricsTask is reposted.
        if (mode == null || mode.equals(this.mode)) return;
        this.mode = mode;
        removeCallbacks(lyricsTask);
        if ("lyrics".equals(this.mode)) post(lyricsTask);
        updateLabelStyle();
        refresh();
    }

    /** 设置单击岛时的回调。 */
    public void setOnIslandClick(Runnable r) { this.onIslandClick = r; }

    public void setOverWindow(boolean over) {
        if (overWindow == over) return;
        overWindow = over;
        // An opaque fill ignores overWindow, so the background is only rebuilt when translucent.
        if (opacity < 100) applyBackground();
    }

    /** 预览：非空时优先显示该文本，null 时恢复正常显示。 */
    public void setPreview(String msg) { this.preview = msg; refresh(); }
}
