/*
 * Draws a vertical window of lyric lines around a current index, or a single message when no lines
 * are set, with karaoke fill, glow, outline, shadow and backdrop effects. `onDraw` takes one of
 * two paths. Motion scenes fill a reused `FrameState`, let `StyledTextLayout` lay the line out
 * glyph by glyph and animate each glyph. Other scenes draw the current row with faded neighbours,
 * may split a too-wide current line in two, and slide rows with a `ValueAnimator` when the index
 * steps forward by one. Setters for lines, timing, style, colours and cover update cached state
 * (sizes, theme colour, shaders, fit scale) that drawing reads, and each frame asks
 * `scheduleRedraw` for the next one. The static settings at the end are shared by every instance;
 * `scaleVersion` lets each view pick up a global scale change at its next measure.
 */
package app.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Objects;

import app.action.TimedProgress;
import app.action.LyricLines;
import app.desktop.LyricStyle;
import app.ui.FontManager;
import app.ui.UiStyle;

public final class LyricView extends View {
    /**
     * Alpha by distance in rows from the centre row. `onDraw` interpolates between neighbouring
     * entries, and distances of 5 or more use the last value. A row 1.5 rows away gets 0.72 +
     * (0.46 - 0.72) * 0.5 = 0.59.
     */
    public static final float[] FADE_FALLOFF = {1.0f, 0.72f, 0.46f, 0.30f, 0.20f, 0.14f};
    /**
     * Stroke width as a fraction of the text size, indexed by `look.outline` clamped to 0..3;
     * index 0 means no outline.
     */
    public static final float[] OUTLINE_SCALE = {0f, 0.07f, 0.13f, 0.20f};
    /**
     * Minimum stroke width in dp for each outline grade. The stroke uses the larger of this and
     * the size fraction: grade 2 on 40 px text at density 2 gives max(4, 5.2) = 5.2 px.
     */
    public static final float[] OUTLINE_DPF = {0f, 1.5f, 2.0f, 3.0f};

    public final TextPaint mainPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint subPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Computed by `updateTextSizes` from the base size, the global and relative scale, the scene
     * factor and `maxCurPx`; both the measured height and the drawn rows depend on it.
     */
    public float textSizePx;
    public float subTextSizePx;
    public float baseTextSize = 17;
    public float baseSecondarySize = 13.5f;
    public int alignment = Gravity.LEFT;
    /**
     * Row count used whenever `lineCount` is 0.
     */
    public int autoLines = 3;
    public int lineCount;
    /**
     * Caps the measured width unless the width spec is EXACTLY.
     */
    public int maxTextWidth = Integer.MAX_VALUE;
    /**
     * Width used under an UNSPECIFIED spec; a value of 0 or less means 320 dp.
     */
    public int preferredWidth = -1;

    public String[] lines = new String[0];
    /**
     * -1 means no current line. Every read checks the index against `lines.length`, because
     * callers may pass any value.
     */
    public int lineIndex = -1;
    public String message;
    /**
     * Set only by `setTimedProgress` when the target has per-word timing for the line;
     * `setProgress` clears it, which sends `karaokeFraction` back to -1.
     */
    public TimedProgress currentProgress;
    /**
     * Playback time in ms handed to `setTimedProgress`; `karaokeFraction` adds the uptime elapsed
     * since `startMs` while animating.
     */
    public long progressStartMs;
    public boolean paused;
    public int baseColor = UiStyle.highlightColor;
    public int highlightColor = UiStyle.disabledColor;

    /**
     * Whether playback is running. It gates the `phase` advance, the time extrapolation in
     * `karaokeFraction` and the timed redraws.
     */
    public boolean animating;
    /**
     * Progress per millisecond, 1 / duration, so `animProgress` + elapsed * `speed` reaches 1 at
     * the line end. With a 4000 ms line, 1000 ms after a start at 0 this gives 0.25. It is 0 when
     * paused or when the duration is not positive.
     */
    public float speed;
    public long startMs;
    public long lastDrawMs;
    /**
     * Effect clock advanced by `onDraw`. The wave repeats every 1400 units and the neon pulse
     * every 1800.
     */
    public float phase;

    /**
     * `splitShift` is the extra gap used by the current split row, or 0. `shiftFrom` holds its
     * value from before a one-line advance, so the old split eases away during the scroll.
     */
    public float shiftFrom, splitShift;
    public ValueAnimator scrollAnimator;
    /**
     * Line progress 0..1 at the moment of the last progress call; frames add elapsed time times
     * `speed` to it.
     */
    public float animProgress = 1;
    /**
     * Uptime of the last `setLines` call, from which `sweepElapsed` measures reveal and rise
     * animations.
     */
    public long scrollStartMs;

    /**
     * Shadow values given to `setColors`, used only when `look.shadow` is "auto".
     */
    public int autoShadowColor;
    public float autoRadius;
    public float autoDy;
    public int shadowColor;
    public float shadowRadius;
    public float shadowDx;
    public float shadowDy;
    public int styleMode;
    /**
     * Cover-derived colour cache for `resolveFillColor`. `themeColor` 0 means no usable colour was
     * found, and `setCover` clears `themeCached` to force a new scan.
     */
    public boolean themeCached;
    public int themeColor;
    public Bitmap coverBitmap;
    public Bitmap backgroundBitmap;
    /**
     * Gradient shader for the non-motion path. It is rebuilt when `lastGradientMode` or
     * `lastGradientColor` no longer match; setting it to null forces a rebuild.
     */
    public LinearGradient sweepShader;
    public final Matrix shaderMatrix = new Matrix();
    public String lastGradientMode;
    public int lastGradientColor;
    /**
     * Upper bound in px for the main text size; 0 or less turns the cap off.
     */
    public float maxCurPx;

    public LyricStyle look = new LyricStyle();
    /**
     * Compared by reference, so `LyricsUtils.isCreditLine` runs once per new string object rather
     * than on every frame.
     */
    public String lastCheckedLine;
    public boolean lastLineHasWords;
    public final StyledTextLayout renderer = new StyledTextLayout();
    /**
     * Reused every frame by the motion path to avoid allocation; every field it uses is rewritten
     * before layout.
     */
    public final FrameState renderParams = new FrameState();
    public final TextPaint outlinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch array for per-character advances in `drawGlowText`; it grows on demand and is never
     * shrunk.
     */
    public float[] charWidths = new float[32];
    /**
     * Opacity factor for the radial backdrop and, when `styleMode` is non-zero, for the frost
     * panel tint.
     */
    public float glowStrength = 1f;
    public final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF bounds = new RectF();
    public final RectF bitmapDest = new RectF();
    public final Path clipPath = new Path();

    /**
     * Stops any row scroll and puts `animFraction` back to 0 so rows sit at their resting
     * positions. It runs on detach, on a new message, on a scene change and on any line change
     * that is not a one-step advance.
     */
    public final void cancelScroll() {
        if (scrollAnimator != null) scrollAnimator.cancel();
        scrollAnimator = null;
        animFraction = 0;
    }

    /**
     * Works out the shadow from `look.shadow`. "auto" copies the values from `setColors`, and
     * "none" sets colour 0, which `applyShadow` turns into a cleared shadow layer. Every other
     * mode scales its lengths by density times `UiStyle.uiScale`. Example: "strong" over a
     * non-light background gives 0xF0FFFFFF with a 3.5 dp radius and 1 dp down.
     */
    public final void updateShadowStyle() {
        String mode = look.shadow;
        if ("auto".equals(mode)) {
            shadowColor = autoShadowColor;
            shadowRadius = autoRadius;
            shadowDx = 0;
            shadowDy = autoDy;
            return;
        }
        if ("none".equals(mode)) { shadowColor = 0; return; }
        // A light background gets a black shadow (rgb 0); anything else gets a white one.
        boolean light = isLightBackground();
        int rgb = light ? 0 : 0xFFFFFF;
        float dp = getResources().getDisplayMetrics().density * UiStyle.uiScale;
        switch (mode) {
            // Any mode not matched below, besides "drop" and "strong", takes this soft 7 dp
            // shadow.
            default:
                shadowColor = 0x99000000 | rgb; shadowRadius = 7f * dp; shadowDx = 0; shadowDy = 1.5f * dp; break;
            case "drop":
                // "drop" is always black, more opaque on light backgrounds, and offset equally
                // right and down.
                shadowColor = light ? 0xCC000000 : 0x73000000; shadowRadius = 0.8f * dp;
                shadowDx = 2.5f * dp; shadowDy = shadowDx; break;
            case "strong":
                shadowColor = 0xF0000000 | rgb; shadowRadius = 3.5f * dp; shadowDx = 0; shadowDy = 1f * dp; break;
        }
    }

    /**
     * Keeps the hue but forces saturation to at least 0.45 and brightness to at most 0.42,
     * returning an opaque colour. White has hue 0 and maps to saturation 0.45, brightness 0.42.
     */
    public static int toDarkTone(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.max(0.45f, hsv[1]);
        hsv[2] = Math.min(hsv[2], 0.42f);
        return Color.HSVToColor(0xff, hsv);
    }

    /**
     * Returns the character position reached in the current line as a float, or -1 when no word
     * timing matches. Matching needs the timing to refer to this exact `lines` array and index.
     * Before the first word it returns the first word's offset. Inside a word it interpolates
     * linearly across the word's characters: start 1000, end 1600, chars 4..8, t = 1300 gives 4 +
     * 300 * 4 / 600 = 6.0. After a word's end it returns the next word's offset, so the word
     * counts as fully sung.
     */
    public final float karaokeFraction() {
        TimedProgress cp = currentProgress;
        if (cp == null || cp.labels != lines || cp.index != lineIndex || lineIndex < 0) return -1f;
        // While playing, time runs on from `progressStartMs` by the uptime since the last progress
        // call; when stopped it stays frozen there.
        long t = progressStartMs + (animating ? SystemClock.uptimeMillis() - startMs : 0);
        LyricLines ld = cp.target;
        if (ld == null || !ld.hasLine(cp.index)) return -1f;
        long[] starts = ld.wordTimes[cp.index], ends = ld.wordEnds[cp.index];
        int[] offs = ld.charIndices[cp.index];
        String lineText = ld.texts[cp.index];
        int textLen = lineText == null ? 0 : lineText.length();
        // `next` defaults to the text length so the last word ends at the end of the line.
        int current = 0, next = textLen;
        // The linear scan below finds the last word whose start is at or before t.
        if (t > starts[0]) {
            while (current + 1 < starts.length && starts[current + 1] <= t) current++;
            if (current + 1 < offs.length) next = offs[current + 1];
            int beginIdx = offs[current], endIdx = next;
            long evEnd = ends[current];
            // A missing end, or one not after the start, is the next word's start. For the last
            // word it ends at least 200 ms, or 250 ms per character, after its start; a 6-character
            // last word gets 1500 ms.
            if (evEnd <= starts[current]) {
                // `endIdx` - `beginIdx` is the character count of the current word.
                evEnd = current + 1 < starts.length ? starts[current + 1]
                        : starts[current] + Math.max(200, (endIdx - beginIdx) * 250L);
            }
            // Past the end, control falls through and returns `next`.
            if (t < evEnd && evEnd > starts[current])
                return beginIdx + (float) ((t - starts[current]) * (endIdx - beginIdx)) / (evEnd - starts[current]);
        } else next = offs[0];
        // Reached both past a word's end and before the first word starts (then `next` is
        // `offs[0]`).
        return next;
    }

    /**
     * An outline is used only when a grade is set, the outline ink is not dark, there is no frost
     * backing and the highlight colour is light.
     */
    public final boolean hasOutline() {
        return look.outline > 0 && !look.isOutlineDark()
                && baseStyle() != 2
                && StyledTextLayout.isLightColor(highlightColor);
    }

    /**
     * True selects a black shadow and the first, brighter choice of each fixed colour in
     * `resolveFillColor`. An active outline always forces false; otherwise a light inactive
     * colour, any backdrop or dark outline ink makes it true.
     */
    public final boolean isLightBackground() {
        if (hasOutline()) return false;
        return StyledTextLayout.isLightColor(inactiveColor()) || baseStyle() != 0 || look.isOutlineDark();
    }

    /**
     * Colour for unsung text and neighbour rows. && binds tighter than ||, so the first branch
     * runs unless frost backing or dark ink meets a dark highlight colour. That branch returns
     * `highlightColor`, or a fixed dark tone when outlined. The other case uses a fixed pale grey.
     */
    public final int inactiveColor() {
        if (baseStyle() != 2 && !look.isOutlineDark() || StyledTextLayout.isLightColor(highlightColor)) {
            return hasOutline() ? 0xFF3A403B : highlightColor;
        }
        return 0xFFC9D0C6;
    }

    /**
     * `look.intensity` is a percentage, so 50 gives 0.5.
     */
    public final float fxIntensity() {
        return look.intensity / 100f;
    }

    /** Backdrop kind: 0 none, 1 radial glow, 2 frost panel. */
    public final int baseStyle() {
        // Frost backing overrides `styleMode`.
        return "frost".equals(look.backing) ? 2 : styleMode;
    }

    /**
     * Uses the same branch test as `inactiveColor`. It returns the base colour (dark-toned when
     * outlined) or, on the frost / dark-ink path, a pale version with saturation at most 0.5 and
     * brightness at least 0.88.
     */
    public final int themeFillColor() {
        if (baseStyle() != 2 && !look.isOutlineDark() || StyledTextLayout.isLightColor(highlightColor)) {
            return hasOutline() ? toDarkTone(baseColor) : baseColor;
        }
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);
        hsv[1] = Math.min(0.5f, hsv[1]);
        hsv[2] = Math.max(hsv[2], 0.88f);
        return Color.HSVToColor(0xff, hsv);
    }

    /**
     * Fill colour for sung and current text, chosen by `look.color`. "theme" follows
     * `inactiveColor` in the "apple" scene and `themeFillColor` otherwise. "white", "warm" and
     * "custom" each have a light and a dark variant. Any other value derives a colour from the
     * cover, scanned once per cache.
     */
    public final int resolveFillColor() {
        String cc = look.color;
        if ("theme".equals(cc)) return "apple".equals(look.scene) ? inactiveColor() : themeFillColor();
        boolean light = isLightBackground();
        if ("white".equals(cc)) return light ? 0xFFFFFFFF : 0xFF1E2420;
        if ("warm".equals(cc)) return light ? 0xFFF2B676 : 0xFFB5651D;
        if ("custom".equals(cc)) return light ? look.customColor : toDarkTone(look.customColor);
        // The flag is set before scanning, so a failed or empty scan is not retried until
        // `setCover` clears it.
        if (!themeCached) {
            themeCached = true;
            themeColor = 0;
            Bitmap cover = coverBitmap, copy = null, small = null;
            try {
                if (cover != null && !cover.isRecycled()) {
                    // Hardware bitmaps cannot be read pixel by pixel, so a readable ARGB_8888 copy
                    // is made first.
                    copy = cover.getConfig() == Bitmap.Config.HARDWARE
                            ? cover.copy(Bitmap.Config.ARGB_8888, false) : cover;
                    if (copy != null) {
                        // 16 x 16 gives 256 samples, enough for a dominant colour at low cost.
                        small = Bitmap.createScaledBitmap(copy, 16, 16, true);
                        float sc = 0f;
                        int pick = 0;
                        float[] hsv = new float[3];
                        for (int y = 0; y < 16; y++) {
                            for (int x = 0; x < 16; x++) {
                                int px = small.getPixel(x, y);
                                Color.colorToHSV(px, hsv);
                                // Near-black pixels are ignored.
                                if (hsv[2] < 0.18f) continue;
                                // The score favours saturated, bright pixels: s 0.8, v 0.6 scores
                                // 0.76, while s 0.3, v 1.0 scores only 0.405.
                                float s = hsv[1] * (hsv[2] + 0.35f);
                                if (s > sc) { sc = s; pick = px; }
                            }
                        }
                        // A best score below 0.15 (a greyish cover) leaves `themeColor` at 0, so
                        // the fallback fill is used.
                        if (sc >= 0.15f) {
                            Color.colorToHSV(pick, hsv);
                            // Softens the pick into a pastel: saturation at most 0.5, brightness
                            // at least 0.95.
                            hsv[1] = Math.min(hsv[1], 0.5f);
                            hsv[2] = Math.max(hsv[2], 0.95f);
                            themeColor = Color.HSVToColor(hsv);
                        }
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                // The identity checks keep the caller's cover from being recycled; only bitmaps
                // made here are freed.
                if (small != null && small != copy && small != cover) small.recycle();
                if (copy != null && copy != cover) copy.recycle();
            }
        }
        // 0 means the scan found nothing.
        if (themeColor == 0) return themeFillColor();
        return light ? themeColor : toDarkTone(themeColor);
    }

    /**
     * A frame interval of 0 turns animated effects off for every instance.
     */
    public static boolean fxEnabled() {
        return fxFrameMs > 0;
    }

    public final int alignment() {
        // The "apple" scene is always left-aligned, whatever `setAlign` chose.
        return "apple".equals(look.scene) ? Gravity.LEFT : alignment;
    }

    /**
     * Shrink factor found by the motion-scene height fitting. It is reused while the layout cache
     * key is unchanged.
     */
    public float fitScale = 1f;
    public float relScale = 1f;
    /**
     * The `scaleVersion` last applied; `onMeasure` reapplies sizes when the global value has moved
     * on.
     */
    public int appliedStyleVersion = -1;

    public LyricView(ContextWrapper wrapper) {
        super(wrapper);
        // Bold default typeface until `setLook` loads the styled fonts.
        mainPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        setBaseSizes(17, 13.5f);
    }

    public void setRelScale(float scale) {
        // Clamped to 0.4..3. Zero, negative and NaN scales all fall back to 1.
        float clamped = scale > 0 ? Math.max(0.4f, Math.min(3f, scale)) : 1f;
        if (clamped == relScale) return;
        relScale = clamped;
        updateTextSizes();
    }

    public void setMaxCurPx(float px) {
        if (px == maxCurPx) return;
        maxCurPx = px;
        updateTextSizes();
    }

    /**
     * Main size = base * clamp(global * rel, 0.6, 3.5) * scene factor * uiScale, in sp; the
     * secondary size skips the scene factor. When the main size exceeds `maxCurPx`, both shrink by
     * the same ratio: 60 px main and 40 px sub with a 45 px cap become 45 and 30.
     */
    public final void updateTextSizes() {
        // Recorded first so `onMeasure` does not call this again for the same global scale.
        appliedStyleVersion = scaleVersion;
        float scale = Math.max(0.6f, Math.min(3.5f, globalScale * relScale));
        float baseSize = baseTextSize * scale;
        String sc = look.scene;
        float sceneScale = "single".equals(sc) ? 1.4f
                : "apple".equals(sc) ? 1.15f
                : look.isMotionScene() ? 1.2f : 1f;
        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                baseSize * sceneScale * UiStyle.uiScale, getResources().getDisplayMetrics());
        subTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                baseSecondarySize * scale * UiStyle.uiScale, getResources().getDisplayMetrics());
        if (maxCurPx > 0 && textSizePx > maxCurPx) {
            subTextSizePx = maxCurPx / textSizePx * subTextSizePx;
            textSizePx = maxCurPx;
        }
        mainPaint.setTextSize(textSizePx);
        subPaint.setTextSize(subTextSizePx);
        // Row height depends on these sizes, so layout is redone as well as drawing.
        requestLayout();
        invalidate();
    }

    public final void setBaseSizes(float baseTextSize, float baseSecondarySize) {
        this.baseTextSize = baseTextSize;
        this.baseSecondarySize = baseSecondarySize;
        updateTextSizes();
    }

    public final int dpToPx(float dp) {
        return UiStyle.dpToPx(getContext(), dp);
    }

    public void setPreferredWidth(int width) {
        if (width == preferredWidth) return;
        preferredWidth = width;
        requestLayout();
    }

    /**
     * Cancels the scroll so its update listener stops invalidating a detached view.
     */
    @Override public final void onDetachedFromWindow() {
        cancelScroll();
        super.onDetachedFromWindow();
    }

    /**
     * Width is the spec size, capped by `maxTextWidth` unless EXACTLY, or `preferredWidth` / 320
     * dp when UNSPECIFIED. An exact height is taken as given, and rows are then derived from it in
     * `onDraw`. Otherwise height is rows * `lineHeight()` plus padding: 3 rows at 40 px text give
     * 3 * 62 = 186 px. The "single" scene instead uses one row plus 1.2 * text size, room for a
     * split line's gap. Motion scenes reserve at least 3 rows.
     */
    @Override public final void onMeasure(int wSpec, int hSpec) {
        // Picks up a `setGlobalScale` change made since this view last sized its text.
        if (appliedStyleVersion != scaleVersion) updateTextSizes();
        int width, mode = MeasureSpec.getMode(wSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            width = Math.min(maxTextWidth, preferredWidth > 0 ? preferredWidth : dpToPx(320));
        } else width = MeasureSpec.getSize(wSpec);
        if (mode != MeasureSpec.EXACTLY) width = Math.min(width, maxTextWidth);
        int height;
        int mHeight = MeasureSpec.getMode(hSpec);
        wrapToHeight = mHeight == MeasureSpec.EXACTLY;
        if (wrapToHeight) height = MeasureSpec.getSize(hSpec);
        else {
            float content;
            if ("single".equals(look.scene)) content = lineHeight() + textSizePx * 1.2f;
            else {
                int lines = look.isMotionScene()
                                ? Math.max(3, "single".equals(look.scene) ? 1
                                        : lineCount > 0 ? lineCount : autoLines)
                                : "single".equals(look.scene) ? 1 : lineCount > 0 ? lineCount : autoLines;
                content = lineHeight() * lines;
            }
            height = (int) Math.ceil(content) + getPaddingTop() + getPaddingBottom();
            // AT_MOST may cut the content height; `onDraw` then reduces the visible row count to
            // fit.
            if (mHeight == MeasureSpec.AT_MOST) height = Math.min(height, MeasureSpec.getSize(hSpec));
        }
        setMeasuredDimension(width, height);
    }

    public boolean wrapToHeight;

    /**
     * 1.55 times the larger of the two sizes; 40 px main text gives a 62 px row.
     */
    public final float lineHeight() {
        return Math.max(textSizePx, subTextSizePx) * 1.55f;
    }

    /**
     * Scroll offset in rows: 1 right after a one-step advance, easing to 0. Rows sit at
     * (`animFraction` + off) * row height, so the new current row starts one row lower and slides
     * up.
     */
    public float animFraction;
    /**
     * Elapsed reveal time, in `sweepElapsed` units, up to which `scheduleRedraw` keeps posting
     * frames. Each frame resets it to 0 and then sets it again.
     */
    public float redrawLimit;

    /**
     * Cache key for the motion-scene fit: text, scene, width, height, font size, effect and
     * intensity.
     */
    public String lastFrameText, lastFrameStyle;
    public String lastFrameLine;
    public float lastWidth = -1;
    public int lastHeight = -1;
    public float lastTextSize = -1, lastProgress = -1;

    /**
     * Without wave, or for empty text, the run is drawn in one call. With wave, each code point is
     * drawn on its own, raised by a sine. The amplitude is size * (0.05 + 0.10 * intensity), 4 px
     * for 40 px text at intensity 0.5. The phase cycles every 1400 units, and each glyph lags its
     * predecessor by 0.55 rad.
     */
    public final void drawGlowText(Canvas canvas, CharSequence text, float x, float y,
            TextPaint textPaint, boolean wave) {
        int len = text.length();
        if (!wave || len == 0) {
            canvas.drawText(text, 0, len, x, y, textPaint);
            return;
        }
        // Grows with 16 spare slots so slightly longer lines don't reallocate.
        if (charWidths.length < len) charWidths = new float[len + 16];
        textPaint.getTextWidths(text, 0, len, charWidths);
        float size = textPaint.getTextSize();
        float amp = size * (0.05f + fxIntensity() * 0.10f);
        double theta = phase * 2 * Math.PI / 1400.0;
        int glyph = 0;
        for (int pos = 0; pos < len; glyph++) {
            // A surrogate pair is drawn and advanced as one glyph so the wave never splits it.
            int consumed = Character.isHighSurrogate(text.charAt(pos)) && pos + 1 < len ? 2 : 1;
            float width = 0;
            for (int k = pos; k < pos + consumed; k++) width += charWidths[k];
            canvas.drawText(text, pos, pos + consumed, x,
                    y + (float) Math.sin(theta - glyph * 0.55f) * amp, textPaint);
            x += width;
            pos += consumed;
        }
    }

    /**
     * Draws one frame. Empty lines show the message; motion scenes use glyph layout; every other
     * scene draws a centred window of rows. Both row paths end by scheduling the next frame
     * themselves.
     */
    @Override public final void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) return;
        long now = SystemClock.uptimeMillis();
        // The effect clock advances by the frame gap clamped to 0..100 ms and scaled by
        // `look.speed` percent, so a long stall moves effects by at most 100 ms.
        if (animating && fxEnabled())
            phase += Math.min(100L, Math.max(0L, now - lastDrawMs)) * look.speed / 100f;
        lastDrawMs = now;
        redrawLimit = 0;
        TextPaint high = mainPaint;
        // Shadows are reapplied each frame because style and colours may have changed since the
        // paints were last set.
        applyShadow(high);
        TextPaint paint = subPaint;
        applyShadow(paint);
        float middle = getPaddingTop() + height / 2f;
        // With no lines, only the optional message is drawn, and no further frame is scheduled.
        if (lines.length == 0) {
            if (message != null)
                drawTextLine(canvas, message, paint, subTextSizePx, inactiveColor(), 0.9f, middle, width, false, -1f, 0);
            return;
        }
        if (look.isMotionScene()) {
            boolean line = lineIndex >= 0 && lineIndex < lines.length;
            // Credit-line status is re-checked only when the current string object changes.
            if (line && lines[lineIndex] != lastCheckedLine) {
                lastCheckedLine = lines[lineIndex];
                lastLineHasWords = LyricsUtils.isCreditLine(lastCheckedLine);
            }
            // A line for which `LyricsUtils.isCreditLine` holds is drawn as a plain secondary row,
            // without glyph layout.
            if (line && lastLineHasWords) {
                redrawLimit = 0;
                drawTextLine(canvas, lines[lineIndex], paint, subTextSizePx, inactiveColor(), 0.9f, height / 2f + getPaddingTop(), width, false, -1f, 0);
                scheduleRedraw(now, false);
                return;
            }
            FrameState params = renderParams;
            params.style = look.scene;
            // Without a valid current index, the first line is shown at 0.6 alpha with the second
            // as its caption.
            params.text = line ? lines[lineIndex] : lines[0];
            params.caption = (line ? lineIndex + 1 : 1) < lines.length ? lines[line ? lineIndex + 1 : 1] : null;
            params.left = getPaddingLeft(); params.top = getPaddingTop();
            params.width = width; params.height = height;
            params.fontSize = textSizePx; params.captionSize = subTextSizePx;
            params.alpha = line ? 1f : 0.6f;
            float karaokeLine = -1f;
            if (line) {
                // Progress over the line is the karaoke character position divided by the line
                // length (6 of 12 gives 0.5). Without word timing it is the linear time progress.
                // Both are clamped to 0..1.
                float chars = karaokeFraction();
                if (chars >= 0 && lineIndex >= 0 && lineIndex < lines.length
                        && lines[lineIndex] != null && !lines[lineIndex].isEmpty())
                    karaokeLine = Math.max(0f, Math.min(1f, chars / lines[lineIndex].length()));
                else karaokeLine = Math.max(0f, Math.min(1f,
                        (SystemClock.uptimeMillis() - startMs) * speed + animProgress));
            }
            params.progress = karaokeLine;
            // 1e9 is also what `sweepElapsed` returns when stepping is off.
            params.revealPosition = line ? sweepElapsed(now) : 1e9f;
            params.time = phase;
            params.effectStrength = fxIntensity();
            params.density = getResources().getDisplayMetrics().density * UiStyle.uiScale;
            params.fillColor = resolveFillColor();
            params.inactiveColor = inactiveColor();
            params.alignment = alignment();
            updateShadowStyle();
            params.shadowColor = shadowColor;
            params.shadowRadius = shadowRadius;
            params.shadowDx = shadowDx;
            params.shadowDy = shadowDy;
            params.effect = look.effect;
            params.effectLevel = look.glowLevel;
            params.typeface = high.getTypeface();
            // Grades are clamped to 0..3 before indexing the outline tables.
            params.outlineRatio = OUTLINE_SCALE[Math.max(0, Math.min(3, look.outline))];
            params.minOutlineWidth = OUTLINE_DPF[Math.max(0, Math.min(3, look.outline))]
                    * getResources().getDisplayMetrics().density * UiStyle.uiScale;
            params.outlineColor = look.outlineInkColor();
            params.animating = fxEnabled();
            // When the key matches, the earlier fit scale is reused instead of repeating the
            // shrink loop.
            boolean cache = Objects.equals(params.text, lastFrameText)
                    && Objects.equals(params.style, lastFrameLine)
                    && params.width == lastWidth && height == lastHeight
                    && params.fontSize == lastTextSize
                    && Objects.equals(params.effect, lastFrameStyle) && params.effectStrength == lastProgress;
            float baseText = params.fontSize, baseSub = params.captionSize;
            if (!cache) {
                lastFrameText = params.text; lastFrameLine = params.style;
                lastFrameStyle = params.effect; lastProgress = params.effectStrength;
                lastWidth = params.width; lastHeight = height;
                lastTextSize = baseText;
                fitScale = 1f;
                renderer.updateLayout(params);
                // Shrink the text until the laid-out block fits the height.
                for (int attempts = 0; attempts < 4; attempts++) {
                    if (renderer.bounds.isEmpty()
                            || !(renderer.bounds.height() > height) || fitScale <= 0.35f) break;
                    // New scale = current * available / laid-out height * 0.95, floored at 0.35. A
                    // 300 px block in 200 px at scale 1 gives 0.633. The loop stops after 4 tries,
                    // once the block fits, or when no smaller scale results.
                    float next = Math.max(0.35f, fitScale * height
                            / renderer.bounds.height() * 0.95f);
                    if (next >= fitScale) break;
                    fitScale = next;
                    params.fontSize = baseText * next; params.captionSize = next * baseSub;
                    renderer.updateLayout(params);
                }
            } else {
                // `params` font sizes were reset to the base this frame, so the stored fit scale
                // must be applied again.
                if (fitScale < 1f) {
                    params.fontSize = baseText * fitScale; params.captionSize = baseSub * fitScale;
                }
                renderer.updateLayout(params);
            }
            // Frames keep coming while the reveal is below the layout's `contentHeight`; with no
            // current line nothing is revealing.
            redrawLimit = line ? renderer.contentHeight : 0;
            int checkpoint = canvas.save();
            // The clip spans the full width but only the padded vertical band.
            canvas.clipRect(0, getPaddingTop(), getWidth(), getPaddingTop() + height);
            int back = baseStyle();
            // The backdrop hugs the laid-out text with 16 dp / 8 dp padding, cut to the view.
            if (back != 0 && !renderer.textBounds.isEmpty()) {
                float density = params.density, padX = 16f * density, padY = 8f * density;
                bounds.set(renderer.textBounds.left - padX, renderer.textBounds.top - padY,
                        renderer.textBounds.right + padX, renderer.textBounds.bottom + padY);
                bounds.intersect(0, 0, getWidth(), getHeight());
                drawBackdrop(canvas, back);
            }
            float revealed = params.progress;
            // The code point reached by progress: 0.5 over 12 code points gives 6, and 1.0 is
            // clamped to 11. It is -1 when there is no progress.
            int karaokeIndex = revealed >= 0f && renderer.codePointCount > 0
                    ? Math.min(renderer.codePointCount - 1, (int) (revealed * renderer.codePointCount)) : -1;
            boolean karaoke = "karaoke".equals(params.effect);
            // The inactive colour made opaque; fading is applied through each glyph's alpha
            // instead.
            int dimColor = 0xFF000000 | (params.inactiveColor & 0xFFFFFF);
            boolean sweep = "sweep".equals(params.effect) && params.animating;
            boolean gradientEffect = "gradient".equals(params.effect);
            if (sweep || gradientEffect) {
                // `fallbackLabel` and `flags` store the effect and fill colour the gradient was
                // built for; a change in either rebuilds it.
                if (renderer.gradient == null
                        || !params.effect.equals(renderer.fallbackLabel) || renderer.flags != params.fillColor) {
                    renderer.fallbackLabel = params.effect;
                    renderer.flags = params.fillColor;
                    renderer.gradient = sweep
                            ? StyledTextLayout.createHighlightGradient(params.fillColor)
                            : StyledTextLayout.createGradient(params.fillColor,
                                    StyledTextLayout.isLightColor(params.inactiveColor));
                }
                StyledTextLayout.updateShader(renderer.gradient, renderer.shaderMatrix,
                        params.effect, renderer.textBounds.left, renderer.textBounds.width(),
                        params.time, params.density, params.animating);
            } else {
                renderer.gradient = null;
            }
            boolean tilt = "tilt".equals(params.style);
            ArrayList<GlyphInfo> glyphs = renderer.glyphs;
            if (tilt) {
                TextPaint fillPaint = renderer.fillPaint;
                // `fillPaint` is shared with the caption, so the skew is undone right after the
                // glyph loop.
                fillPaint.setTextSkewX(-0.22f);
                canvas.save();
                canvas.rotate(-renderer.tiltAngle, renderer.centerX, renderer.centerY);
                for (int idx = 0; idx < glyphs.size(); idx++) {
                    GlyphInfo glyph = glyphs.get(idx);
                    float progress = renderer.revealProgress(params, idx);
                    boolean active = karaokeIndex >= glyph.codePointStart && karaokeIndex < glyph.codePointEnd;
                    boolean dimmed = karaoke && karaokeIndex >= 0 && glyph.codePointStart > karaokeIndex;
                    float centerX = glyph.y + glyph.offsetY;
                    // With progress 0 the drop offset is one full text size, with progress 1 it is
                    // 0. At 0.5 it is -0.0875 * text size, a slight overshoot above rest.
                    float lag = progress - 1f;
                    // Ease-out with overshoot for the drop-in offset.
                    float top = (1f - (1.7f * lag * lag + (2.7f * lag * lag * lag + 1f))) * renderer.textSize;
                    float yPos = renderer.waveOffset(params, idx)
                            + ((params.effectStrength * 0.45f + 0.25f) * top + centerX);
                    // The sung glyph grows by up to 22 % at full intensity, and glyphs still
                    // revealing pulse by a sine of their progress.
                    float scale = active ? 1f + (float) params.effectStrength * 0.22f : 1f;
                    if (progress < 1f) scale *= 1f + (float) params.effectStrength * 0.12f
                            * (float) Math.sin(progress * Math.PI);
                    int fill = dimmed ? dimColor : params.fillColor;
                    // Alpha starts at 0.2 and reaches full at progress 0.625; not-yet-sung karaoke
                    // glyphs are dimmed to 62 %.
                    float alpha = (0.2f + 0.8f * Math.min(1f, progress * 1.6f)) * params.alpha
                            * (dimmed ? 0.62f : 1f);
                    renderer.drawGlyph(canvas, params, glyph, yPos, scale, 0f, fill, alpha,
                            active, !dimmed, glyph.x + glyph.width / 2f,
                            yPos - renderer.textSize * 0.35f);
                }
                canvas.restore();
                fillPaint.setTextSkewX(0f);
                if (renderer.caption != null) {
                    fillPaint.setTextSize(params.captionSize);
                    if (params.shadowColor == 0) fillPaint.clearShadowLayer();
                    else fillPaint.setShadowLayer(params.shadowRadius, params.shadowDx, params.shadowDy, params.shadowColor);
                    // The caption uses 80 % (204 / 255) of the inactive colour's alpha times the
                    // row alpha.
                    fillPaint.setColor((0x00FFFFFF & params.inactiveColor)
                            | (Math.round(params.alpha * 204f * Color.alpha(params.inactiveColor) / 255f) << 24));
                    // Cut with an ellipsis to the layout's caption width.
                    CharSequence caption = TextUtils.ellipsize(renderer.caption, fillPaint,
                            renderer.captionWidth, TextUtils.TruncateAt.END);
                    canvas.drawText(caption, 0, caption.length(),
                            renderer.captionX, renderer.captionY, fillPaint);
                }
            } else {
            boolean flow = "flow".equals(params.style);
            for (int idx = 0; idx < glyphs.size(); idx++) {
                GlyphInfo glyph = glyphs.get(idx);
                float p = renderer.revealProgress(params, idx);
                boolean active = karaokeIndex >= glyph.codePointStart && karaokeIndex < glyph.codePointEnd;
                boolean done = karaokeIndex >= 0 && glyph.codePointEnd <= karaokeIndex;
                int color;
                float alpha;
                // Without karaoke progress, every glyph is dim at 88 % alpha.
                if (karaokeIndex < 0) {
                    color = dimColor; alpha = params.alpha * 0.88f; done = false;
                } else if (active) {
                    color = params.fillColor; alpha = params.alpha; done = true;
                } else if (karaoke) {
                    color = done ? params.fillColor : dimColor;
                    alpha = params.alpha * (done ? 0.92f : 0.62f);
                } else {
                    color = dimColor;
                    alpha = params.alpha * (done ? 0.66f : flow ? 0.95f : 0.82f);
                    done = false;
                }
                if (flow) {
                    float eased = 1f - (1f - p) * (1f - p) * (1f - p);
                    float lag = p - 1f;
                    // The ease with overshoot grows each glyph from 35 % size at p = 0 to full
                    // size at p = 1. The current glyph is enlarged up to 8 % more.
                    float scale = ((1.9f * lag * lag + (2.9f * lag * lag * lag + 1f)) * 0.65f + 0.35f)
                            * (active ? 1f + params.effectStrength * 0.08f : 1f);
                    // Interpolates the angle value passed to `drawGlyph` from `glyph.angle` at p =
                    // 0 to one third of it at p = 1.
                    float size = (glyph.angle / 3f - glyph.angle) * eased + glyph.angle;
                    float baseShift = glyph.y + glyph.offsetY
                            + renderer.waveOffset(params, idx);
                    // Alpha ramps in fully by p ≈ 0.45.
                    float clamped = Math.min(1f, p * 2.2f);
                    renderer.drawGlyph(canvas, params, glyph, baseShift, scale, size,
                            color, clamped * alpha, active, done,
                            glyph.x + glyph.width / 2f,
                            baseShift - renderer.textSize * 0.35f);
                } else {
                    float eased = 1f - (1f - p) * (1f - p) * (1f - p);
                    // The glyph slides in from 0.9 text sizes to the left, settling with a cubic
                    // ease-out.
                    float shift = 0.9f * (-(1f - eased) * renderer.textSize);
                    float fade = alpha * p;
                    float stretch = active ? 1.18f : 1f;
                    float baseShift = glyph.y + renderer.waveOffset(params, idx);
                    // The underline is skipped while nearly invisible. It is drawn at up to 40 %
                    // (102 / 255) alpha, 1 dp thick or more.
                    if (fade > 0.01f) {
                        Paint strokePaint = renderer.strokePaint;
                        strokePaint.setStrokeWidth(Math.max(1f, params.density));
                        strokePaint.setColor((0x00FFFFFF & params.fillColor)
                                | (Math.round(Math.min(1f, fade) * 102f) << 24));
                        float underY = baseShift + renderer.textSize * 0.32f * stretch;
                        float leftX = glyph.x + shift;
                        canvas.drawLine(leftX - 6f * params.density,
                                underY, leftX + glyph.width * stretch + 10f * params.density,
                                underY, strokePaint);
                    }
                    // The translation applies the slide to the glyph itself; the underline above
                    // already includes it.
                    canvas.save();
                    canvas.translate(shift, 0f);
                    renderer.drawGlyph(canvas, params, glyph, baseShift, stretch, 0f,
                            color, fade, active, done,
                            glyph.x, baseShift);
                    canvas.restore();
                }
            }
            }
            // Restores the clip and any transforms saved since `checkpoint`.
            canvas.restoreToCount(checkpoint);
            scheduleRedraw(now, false);
            return;
        }
        float rowHeight = lineHeight();
        float rowHeight2 = lineHeight();
        int visible;
        if ("single".equals(look.scene)) visible = 1;
        else {
            // Visible rows come from `lineCount`, from the height when it was given exactly, or
            // from `autoLines`. They are cut to what fits and made odd so the current row sits in
            // the middle, within 1..9. With 301 px and 62 px rows, (300 + 1) / 62 = 4, which
            // becomes 3.
            visible = lineCount > 0 ? lineCount : wrapToHeight
                    ? (int) ((height + 1) / rowHeight2) : autoLines;
            if (height > 0 && visible * rowHeight2 > height + 1) visible = (int) ((height + 1) / rowHeight2);
            visible = Math.max(1, Math.min(9, visible % 2 == 0 ? visible - 1 : visible));
        }
        int above = visible / 2;
        float karaokeProgress = -1;
        // When the view is shorter than 1.3 text sizes, rows are drawn smaller in proportion.
        lineScale = Math.min(1f, height / (textSizePx * 1.3f));
        // Vertical spacing between the two halves of a split current line.
        float gap = textSizePx * 1.2f;
        boolean bright = false;
        if (lineIndex >= 0 && lineIndex < lines.length) {
            if (lines[lineIndex] != lastCheckedLine) {
                lastCheckedLine = lines[lineIndex];
                lastLineHasWords = LyricsUtils.isCreditLine(lastCheckedLine);
            }
            bright = lastLineHasWords;
        }
        String[] parts = null;
        // A too-wide current line is split into two rows only when the height leaves room for a
        // row plus the gap.
        if (!bright && lineIndex >= 0 && lineIndex < lines.length && height >= rowHeight + gap
                && lines[lineIndex] != null) {
            String text = lines[lineIndex].trim();
            if (text.length() >= 2) {
                high.setTextSize(textSizePx);
                if (!(high.measureText(text) <= width)) {
                    int length = text.length();
                    // The split search starts at the middle and checks up to length / 4 positions
                    // on each side. A 20-character line is checked from index 10 outwards to 5 and
                    // 15.
                    int cut = length / 2;
                    int space = -1;
                    // Look for a space near the middle, left side first.
                    for (int step = 0; step <= length / 4 && space < 0; step++) {
                        int at = cut - step;
                        if (text.charAt(at) != ' ') {
                            at = cut + step;
                            if (at >= length || text.charAt(at) != ' ') continue;
                        }
                        space = at;
                    }
                    if (space > 0) cut = space;
                    // Keeps a surrogate pair together.
                    if (Character.isLowSurrogate(text.charAt(cut))) cut--;
                    String first = text.substring(0, cut).trim();
                    // When the first half is empty or still too wide, the cut moves to the last
                    // space before the fitting break. If that space lies in the first half of the
                    // fit, or is missing, findWordStart picks the cut instead.
                    if (first.isEmpty() || high.measureText(first) > width) {
                        // `breakText` returns how many characters fit the width, here at least 1.
                        int fit = Math.max(1, high.breakText(text, true, width, null));
                        if (fit < length && Character.isLowSurrogate(text.charAt(fit))) fit--;
                        cut = text.lastIndexOf(' ', fit);
                        if (fit >= length || text.charAt(fit) == ' ' || cut <= fit / 2)
                            cut = LyricsUtils.findWordStart(text, fit);
                        first = text.substring(0, cut).trim();
                    }
                    String rest = text.substring(cut).trim();
                    // If nothing is left after the cut, the line is drawn unsplit.
                    parts = rest.isEmpty() ? null : new String[] {first, rest};
                }
            }
        }
        // `lift` grows from 0 to the split gap during a scroll, while `subShift` fades the old gap
        // from `shiftFrom` to 0.
        splitShift = parts != null ? gap : 0;
        float lift = (1f - animFraction) * splitShift;
        float subShift = animFraction * shiftFrom;
        int checkpoint = canvas.save();
        canvas.clipRect(0, getPaddingTop(), getWidth(), getPaddingTop() + height);
        int back = baseStyle();
        if (back != 0) {
            // The widest visible row sets the backdrop width; `rightMost` and `top` end up as the
            // lowest and highest offsets that exist. The box spans those rows plus 4 dp and half
            // the lift.
            float lifted = lift / 2, widest = 0;
            int rightMost = Integer.MAX_VALUE, top = Integer.MIN_VALUE;
            for (int off = -above; off <= above; off++) {
                int j = lineIndex + off;
                if (j < 0 || j >= lines.length) continue;
                (off == 0 ? high : paint).setTextSize(off == 0 ? textSizePx : subTextSizePx);
                // Empty rows are measured as "♪", which is what `drawTextLine` draws for them.
                widest = Math.max(widest, Math.min(width, (off == 0 ? high : paint).measureText(
                        lines[j] == null || lines[j].isEmpty() ? "♪" : lines[j])));
                rightMost = Math.min(rightMost, off);
                top = Math.max(top, off);
            }
            if (rightMost <= top && widest > 0) {
                float density = getResources().getDisplayMetrics().density * UiStyle.uiScale;
                int align = alignment();
                float left = align == Gravity.RIGHT ? getPaddingLeft() + width - widest
                        : align == Gravity.CENTER_HORIZONTAL
                                ? getPaddingLeft() + (width - widest) / 2f : getPaddingLeft();
                float padX = 16f * density, padY = 4f * density;
                bounds.set(left - padX, middle + (rightMost - 0.5f) * rowHeight - padY - lifted,
                        left + widest + padX, middle + (top + 0.5f) * rowHeight + padY + lifted);
                bounds.intersect(0, 0, getWidth(), getHeight());
                drawBackdrop(canvas, back);
            }
        }
        // The character position is turned into a width fraction, because the sweep is clipped by
        // width. Position 2.5 in "hello" counts width("he") plus half the width of "l", divided by
        // the full width.
        boolean karaoke = "karaoke".equals(look.effect);
        if (karaoke) {
            karaokeProgress = karaokeFraction();
            if (karaokeProgress >= 0 && lineIndex >= 0 && lineIndex < lines.length
                    && lines[lineIndex] != null && !lines[lineIndex].isEmpty()) {
                String text = lines[lineIndex];
                high.setTextSize(textSizePx);
                float width0 = high.measureText(text);
                // A zero-width line counts as fully sung.
                if (width0 <= 0) karaokeProgress = 1;
                else {
                    int filled = (int) Math.min(text.length(), Math.floor(karaokeProgress));
                    float current = high.measureText(text, 0, filled);
                    if (filled < text.length()) current += (karaokeProgress - filled)
                            * high.measureText(text, filled, filled + 1);
                    karaokeProgress = Math.max(0, Math.min(1, current / width0));
                }
            } else karaokeProgress = Math.max(0f, Math.min(1f,
                            (SystemClock.uptimeMillis() - startMs) * speed + animProgress));
        }
        float enter = 1f, enterPx = 0;
        // "rise" lifts the current row in over 520 reveal units. The offset is (1 - enter)^3 *
        // text size * (0.35 + 0.5 * intensity); halfway it is one eighth of the starting offset.
        if ("rise".equals(look.effect) && lineIndex >= 0) {
            float RISE_MS = 520;
            redrawLimit = RISE_MS;
            enter = Math.max(0f, Math.min(1f, sweepElapsed(now) / RISE_MS));
            float leftEased = 1f - enter;
            enterPx = (1f - (1f - leftEased * leftEased * leftEased)) * textSizePx
                    * (0.35f + fxIntensity() * 0.5f);
        }
        // The current row fades from 0.2 to full as it rises in.
        float enterAlpha = 0.2f + 0.8f * enter;
        int inactive = inactiveColor();
        // The "apple" scene dims neighbour rows to 55 %.
        float offAlpha = "apple".equals(look.scene) ? 0.55f : 1f;
        // One extra row on each side is visited so rows sliding in or out during a scroll are
        // drawn.
        for (int off = -above - 1; off <= above + 1; off++) {
            int j = lineIndex + off;
            if (j < 0 || j >= lines.length) continue;
            float distance = Math.abs(animFraction + off);
            int i = (int) distance;
            float frac = distance - i;
            float left = i < 6 ? FADE_FALLOFF[i] : FADE_FALLOFF[5];
            float right = ++i < 6 ? FADE_FALLOFF[i] : FADE_FALLOFF[5];
            float alpha = left + (right - left) * frac;
            // Rows past the visible half fade out within 0.625 of a row.
            if (distance > above) alpha *= Math.max(0, 1 - (distance - above) * 1.6f);
            if (alpha <= 0.01f) continue;
            // Vertical offsets for the split. When settled (`lift` = gap, `subShift` 0), the row
            // above moves up gap / 2 and rows below move down gap / 2, making room for the halves
            // drawn at ±gap / 2 around the centre.
            float off2 = off == 0 ? subShift / 2
                    : off > 0 ? (subShift + lift) / 2 : (off == -1 ? -lift : -(subShift + lift)) / 2;
            float row = middle + (animFraction + off) * rowHeight + off2;
            // With karaoke, the width-based progress is shared across the halves. Widths 100 and
            // 60 at 0.75 fill 120 px: the first half is complete and the second is 20 / 60 = 0.33.
            if (off == 0 && parts != null) {
                float partA = karaokeProgress, partB = karaokeProgress;
                if (karaoke) {
                    high.setTextSize(textSizePx);
                    float widthA = high.measureText(parts[0]);
                    float widthB = high.measureText(parts[1]);
                    float filled = (widthA + widthB) * karaokeProgress;
                    partA = widthA > 0 ? Math.min(1, filled / widthA) : 1;
                    partB = widthB > 0 ? Math.max(0, Math.min(1, (filled - widthA) / widthB)) : 1;
                }
                drawTextRow(alpha * enterAlpha, row - gap / 2f + enterPx, partA, width, canvas, parts[0]);
                drawTextRow(alpha * enterAlpha, row + gap / 2f + enterPx, partB, width, canvas, parts[1]);
            } else if (off == 0 && bright) drawTextLine(canvas, lines[j], paint, subTextSizePx * lineScale, inactive, alpha * enterAlpha, row + enterPx, width, false, -1f, 0);
            else if (off == 0) drawTextRow(alpha * enterAlpha, row + enterPx, karaokeProgress, width, canvas, lines[j]);
            else drawTextLine(canvas, lines[j], paint, subTextSizePx * lineScale, inactive, alpha * offAlpha, row, width, false, -1f, 0);
        }
        canvas.restoreToCount(checkpoint);
        // A karaoke line still filling asks for a slower pulse redraw even when effects are idle.
        scheduleRedraw(now, karaoke && speed > 0 && karaokeProgress < 1);
    }

    /**
     * With progress, the row is drawn in the inactive colour at 55 % alpha, then the fill colour
     * is swept over it up to `progress`. `drawTextLine` divides the alpha by 0.55 again for that
     * pass. Without progress, the whole row is drawn in the fill colour.
     */
    public final void drawTextRow(float alpha, float y, float progress, int width, Canvas canvas, String text) {
        float size = textSizePx * lineScale;
        TextPaint high = mainPaint;
        if (progress >= 0) drawTextLine(canvas, text, high, size, inactiveColor(), alpha * 0.55f, y, width, true, progress, resolveFillColor());
        else drawTextLine(canvas, text, high, size, resolveFillColor(), alpha, y, width, true, -1f, 0);
    }

    public float lineScale = 1f;

    /**
     * Draws one row centred vertically on y, ellipsised to `width`. For main rows (`allowShrink`)
     * it may shrink the text, add glow or neon layers and a wave, and fill with a sweep or
     * gradient shader. An outline stroke is drawn whenever a grade is set. A positive
     * `sweepFraction` overdraws the sung part in `sweepColor`. The paint's text size is reset to
     * `size` at the end.
     */
    public final void drawTextLine(Canvas canvas, String text, TextPaint paint, float size, int color, float alpha, float y, int width, boolean allowShrink, float sweepFraction, int sweepColor) {
        String line = text == null || text.isEmpty() ? "♪" : text;
        paint.setTextSize(size);
        float textWidth = paint.measureText(line);
        if (allowShrink && textWidth > width) {
            // Shrinks to fit but never below the secondary size: 400 px of text in 300 px at size
            // 40 becomes 30.
            paint.setTextSize(Math.max(subTextSizePx, width * size / textWidth));
        }
        CharSequence fit = TextUtils.ellipsize(line, paint, width, TextUtils.TruncateAt.END);
        float drawnWidth = paint.measureText(fit, 0, fit.length());
        int align = alignment();
        float x = align == Gravity.RIGHT ? getPaddingLeft() + width - drawnWidth :
                align == Gravity.CENTER_HORIZONTAL ?
                        getPaddingLeft() + (width - drawnWidth) / 2 : getPaddingLeft();
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centres the glyph box between ascent and descent on y.
        float baseline = y - (fm.ascent + fm.descent) / 2;
        // Named effects apply only to main rows drawn without a sweep; karaoke rows and secondary
        // rows use "none", which still takes the glow-preset branch.
        String effect = allowShrink && sweepFraction < 0 ? look.effect : "none";
        boolean wave = "wave".equals(effect) && fxEnabled();
        if (allowShrink) {
            if ("neon".equals(effect)) {
                // The neon radius is 3 dp plus up to 16 dp scaled by intensity and a pulse cycling
                // every 1800 phase units. With effects off the pulse is fixed at 0.6.
                float extra = dpToPx(3) + dpToPx(16)
                        * fxIntensity() * (fxEnabled()
                                ? 0.5f + 0.5f * (float) Math.sin(2 * Math.PI * phase / 1800.0) : 0.6f);
                int glow = (Math.round(Math.min(1f, alpha) * 200) << 24) | (color & 0xffffff);
                paint.setColor(glow);
                paint.setShadowLayer(extra, 0, 0, glow);
                drawGlowText(canvas, fit, x, baseline, paint, wave);
                // Puts back the normal shadow that the neon glow replaced.
                applyShadow(paint);
            } else {
                float[][] presets = StyledTextLayout.presetsFor(look.glowLevel, fxEnabled());
                // Glow layers are skipped when nothing is sung yet (fraction exactly 0). Rows
                // without a sweep (-1) glow in the row colour; swept rows glow in the sweep
                // colour.
                if (presets != null && sweepFraction != 0) {
                    float dp = getResources().getDisplayMetrics().density * UiStyle.uiScale;
                    int layerColor = sweepFraction > 0 ? sweepColor : color;
                    // Division by 0.55 undoes the dimming that `drawTextRow` applied to swept
                    // rows.
                    float layerAlpha = sweepFraction > 0 ? Math.min(1f, alpha / 0.55f) : alpha;
                    boolean sweep = sweepFraction > 0 && sweepFraction < 1;
                    // Mid-sweep, the glow is clipped to the sung part, widened by 1.6 times the
                    // largest radius so halos are not cut at the left, top and bottom.
                    if (sweep) {
                        float pad = 0.75f + 0.5f * fxIntensity();
                        float[][] glowPresets = StyledTextLayout.presetsFor(
                                look.glowLevel, fxEnabled());
                        float maxRadius = 0;
                        if (glowPresets != null) {
                            maxRadius = glowPresets[glowPresets.length - 1][0] * dp * pad;
                        }
                        canvas.save();
                        canvas.clipRect(x - maxRadius * 1.6f, baseline + fm.ascent - maxRadius * 1.6f,
                                x + drawnWidth * sweepFraction,
                                baseline + fm.descent + maxRadius * 1.6f);
                    }
                    for (float[] preset : presets) {
                        StyledTextLayout.applyPreset(paint, preset, layerColor, layerAlpha, dp, fxIntensity());
                        drawGlowText(canvas, fit, x, baseline, paint, wave);
                    }
                    // Restores fill style and zero stroke width before the outline and fill
                    // passes.
                    paint.setStyle(Paint.Style.FILL);
                    paint.setStrokeWidth(0);
                    if (sweep) canvas.restore();
                    applyShadow(paint);
                }
            }
        }
        if (look.outline > 0) {
            // The outline copies the fill paint without its shadow and strokes with round joins.
            // The width follows the size actually drawn, after any shrink.
            TextPaint stroke = outlinePaint; stroke.set(paint); stroke.clearShadowLayer();
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            float fillSize = paint.getTextSize(); int grade = Math.max(0, Math.min(3, look.outline));
            stroke.setStrokeWidth(Math.max(OUTLINE_DPF[grade] * getResources().getDisplayMetrics().density * UiStyle.uiScale,
                    fillSize * OUTLINE_SCALE[grade]));
            // Outline alpha is at most 230 / 255, scaled by the row alpha.
            stroke.setColor((Math.round(Math.min(1f, alpha) * 230) << 24)
                    | (look.outlineInkColor() & 0xFFFFFF));
            drawGlowText(canvas, fit, x, baseline, stroke, wave);
        }
        // The row alpha multiplies the colour's own alpha.
        paint.setColor((Math.round(Color.alpha(color) * alpha) << 24) | (color & 0xffffff));
        if (allowShrink) {
            boolean sweepPaint = "sweep".equals(effect) && fxEnabled(),
                    gradientPaint = "gradient".equals(effect);
            Shader shader = null;
            if (sweepPaint || gradientPaint) {
                // The shader is rebuilt only when the effect or colour changes; otherwise only its
                // matrix moves.
                if (sweepShader == null || !effect.equals(lastGradientMode)
                        || lastGradientColor != color) {
                    lastGradientMode = effect; lastGradientColor = color;
                    sweepShader = sweepPaint ? StyledTextLayout.createHighlightGradient(color)
                            : StyledTextLayout.createGradient(color,
                                    StyledTextLayout.isLightColor(inactiveColor()));
                }
                StyledTextLayout.updateShader(sweepShader, shaderMatrix, effect,
                        x, drawnWidth, phase,
                        getResources().getDisplayMetrics().density * UiStyle.uiScale,
                        fxEnabled());
                shader = sweepShader;
            }
            if (shader != null) paint.setShader(shader);
            drawGlowText(canvas, fit, x, baseline, paint, wave);
            // The shader is removed because the same paint is used for the sweep overlay and later
            // rows.
            paint.setShader(null);
        } else canvas.drawText(fit, 0, fit.length(), x, baseline, paint);
        // The overlay is clipped to the sung width, with 4 dp of room above and below the glyph
        // box.
        if (sweepFraction > 0) {
            canvas.save();
            canvas.clipRect(x, baseline + fm.ascent - dpToPx(4), x + drawnWidth * sweepFraction,
                    baseline + fm.descent + dpToPx(4));
            paint.setColor((Math.round(Math.min(1, alpha / 0.55f) * Color.alpha(sweepColor)) << 24) | (sweepColor & 0xffffff));
            canvas.drawText(fit, 0, fit.length(), x, baseline, paint);
            canvas.restore();
        }
        paint.setTextSize(size);
    }

    /**
     * Fills `bounds`, set by the caller, with a backdrop. Kind 1 is a dark radial glow; any other
     * value is a rounded frost panel.
     */
    public final void drawBackdrop(Canvas canvas, int back) {
        float density = getResources().getDisplayMetrics().density * UiStyle.uiScale;
        Paint shape = shapePaint;
        if (back == 1) {
            // Elliptical radial backlight centered on the text bounds.
            float halfWidth = bounds.width() / 2f,
                    halfHeight = bounds.height() / 2f;
            float centerX = bounds.centerX(), centerY = bounds.centerY();
            // Each radius is limited to the distance to the nearer view edge, but never below half
            // the text box.
            float reachX = Math.max(halfWidth, Math.min(centerX, getWidth() - centerX));
            float reachY = Math.max(halfHeight, Math.min(centerY, getHeight() - centerY));
            // Example: a 100 px half-width at density 2 asks for 100 / 0.62 + 16 ≈ 177 px, then
            // the reach limit applies.
            float radiusX = Math.max(1f, Math.min(halfWidth / 0.62f + 8f * density, reachX));
            float radiusY = Math.max(1f, Math.min(halfHeight / 0.62f + 6f * density, reachY));
            // The solid core stop covers the text box and lies within 0.62..0.90 of the radius.
            float core = Math.min(0.90f, Math.max(0.62f, Math.max(halfWidth / radiusX,
                    halfHeight / radiusY)));
            int alpha = Math.round(glowStrength * 255f);
            // Stops go from full, to 92 %, to 50 %, to transparent, all in one dark colour scaled
            // by `glowStrength`.
            Shader shader = new RadialGradient(centerX, centerY, radiusX,
                    new int[] {alpha << 24 | 0x080c0a,
                            Math.round(glowStrength * 255f * 0.92f) << 24 | 0x080c0a,
                            Math.round(glowStrength * 255f * 0.50f) << 24 | 0x080c0a, 0x080c0a},
                    new float[] {0, core, core + (1f - core) * 0.5f, 1f},
                    Shader.TileMode.CLAMP);
            Matrix local = new Matrix();
            // A circular gradient is squeezed vertically into the ellipse around the centre.
            local.setScale(1f, radiusY / radiusX, centerX, centerY);
            shader.setLocalMatrix(local);
            shape.setColor(0xff000000);
            shape.setStyle(Paint.Style.FILL);
            shape.setShader(shader);
            canvas.drawOval(centerX - radiusX, centerY - radiusY,
                    centerX + radiusX, centerY + radiusY, shape);
            shape.setShader(null);
        } else {
            // The panel is clipped to a 16 dp rounded rect. `backgroundBitmap` is stretched over
            // the whole view so only the clipped part shows. A tint of at least 42 % opacity and a
            // faint 1 dp border follow.
            float radius = 16f * density;
            clipPath.reset();
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clipPath);
            shape.setStyle(Paint.Style.FILL);
            shape.setColor(0xff000000);
            if (backgroundBitmap != null) {
                bitmapDest.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(backgroundBitmap, null, bitmapDest, shape);
            }
            // A non-zero `styleMode` uses `glowStrength`; otherwise the tint is lighter behind a
            // light highlight colour.
            float opacity = styleMode != 0 ? glowStrength
                    : StyledTextLayout.isLightColor(highlightColor) ? 0.5f : 0.80f;
            shape.setColor((Math.round(Math.max(0.42f, opacity) * 255) << 24) | 0x121814);
            canvas.drawRect(bounds, shape);
            canvas.restore();
            shape.setStyle(Paint.Style.STROKE);
            shape.setStrokeWidth(density);
            shape.setColor(0x1fffffff);
            canvas.drawRoundRect(bounds, radius, radius, shape);
            shape.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * `updateShadowStyle` runs on each call, so the paint always reflects the current style.
     */
    public final void applyShadow(TextPaint paint) {
        updateShadowStyle();
        if (shadowColor == 0) paint.clearShadowLayer();
        else paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
    }

    public void setMessage(String text) {
        // Skipped only when the same message is already showing without lines.
        if (lines.length == 0 && TextUtils.equals(text, message)) return;
        message = text;
        lines = new String[0];
        lineIndex = -1;
        cancelScroll();
        invalidate();
    }

    public final void setLines(final String[] newLines, final int newIndex) {
        // Lines count as the same only if they are the identical array object and no message is
        // showing.
        final boolean sameLines = newLines == lines && message == null;
        if (sameLines && newIndex == lineIndex) return;
        // A scroll plays only for a one-row step forward, with stepping enabled, outside motion
        // scenes and with system animators on.
        final boolean advance = sameLines && newIndex == lineIndex + 1 && stepEnabled
                && !look.isMotionScene() && ValueAnimator.areAnimatorsEnabled();
        message = null;
        lines = newLines;
        lineIndex = newIndex;
        // Keeps the old split gap so it can ease out while the rows scroll.
        shiftFrom = advance ? splitShift : 0;
        scrollStartMs = SystemClock.uptimeMillis();
        // A new line restarts progress; the next progress call supplies real values.
        animProgress = 0;
        startMs = scrollStartMs;
        if (advance) {
            if (scrollAnimator != null) scrollAnimator.cancel();
            animFraction = 1;
            // Runs 1 to 0 over 420 ms in "apple" and 250 ms otherwise, decelerating, redrawing on
            // each update.
            scrollAnimator = ValueAnimator.ofFloat(1, 0);
            scrollAnimator.setDuration("apple".equals(look.scene) ? 420L : 250L);
            scrollAnimator.setInterpolator(new DecelerateInterpolator());
            scrollAnimator.addUpdateListener(animation -> {
                animFraction = (float) animation.getAnimatedValue();
                invalidate();
            });
            scrollAnimator.start();
        } else cancelScroll();
        invalidate();
    }

    public final void setProgress(float newProgress, long duration, boolean state) {
        // Plain progress drops any word timing, so `karaokeFraction` returns -1 until
        // `setTimedProgress` runs again.
        currentProgress = null;
        boolean old = animating;
        animating = state;
        animProgress = Math.max(0f, Math.min(1f, newProgress));
        // A duration of 4000 gives 0.00025 per ms; a stopped state or no duration gives 0.
        speed = state && duration > 0 ? 1.0f / duration : 0;
        startMs = SystemClock.uptimeMillis();
        // A redraw is requested only when the effect depends on progress, or when play state
        // toggled under an animated effect.
        if ("karaoke".equals(look.effect) || look.isMotionScene()
                || (old != state && look.isAnimatedEffect())) invalidate();
    }

    /** Uses per-word timing when the line has it, otherwise plain progress. */
    public final void setTimedProgress(TimedProgress timing, long baseTime, boolean state) {
        // Without word timing for this index, falls back to `setProgress` with the timing span as
        // duration.
        long begin = timing.startTime, end = timing.endTime;
        LyricLines lines = timing.target;
        if (lines == null || !lines.hasLine(timing.index)) {
            setProgress(timing.progressAt(baseTime), end - begin, state);
            return;
        }
        boolean old = animating;
        animating = state;
        currentProgress = timing;
        // `karaokeFraction` counts from this playback time plus the uptime elapsed since
        // `startMs`.
        progressStartMs = baseTime;
        animProgress = timing.progressAt(baseTime);
        speed = state && end > begin ? 1.0f / (end - begin) : 0;
        startMs = SystemClock.uptimeMillis();
        if ("karaoke".equals(look.effect) || look.isMotionScene() || (old != state && look.isAnimatedEffect()))
            invalidate();
    }

    public void setLineCount(int value) {
        if (value == lineCount) return;
        lineCount = value;
        requestLayout();
        invalidate();
    }

    public void setAutoLines(int value) {
        if (value == autoLines) return;
        autoLines = value;
        // `autoLines` only affects layout while `lineCount` is 0.
        if (lineCount == 0) {
            requestLayout();
            invalidate();
        }
    }

    public void setAlign(int value) {
        // Start and end gravity are resolved against the layout direction, and only the horizontal
        // bits are kept; no horizontal bit means left.
        int gravity = Gravity.getAbsoluteGravity(value,
                getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (gravity == 0) gravity = Gravity.LEFT;
        if (gravity == alignment) return;
        alignment = gravity;
        invalidate();
    }

    public void setMaxTextWidth(int value) {
        if (value == maxTextWidth) return;
        maxTextWidth = value;
        requestLayout();
    }

    public void setFxPaused(boolean value) {
        if (value == paused) return;
        paused = value;
        // While paused `scheduleRedraw` posts nothing, so resuming must invalidate to restart
        // frames.
        if (!value) invalidate();
    }

    public final void setColors(int base, int high, int shadow) {
        // A new base colour changes shader colours, so the cached sweep shader is dropped.
        if (base != baseColor) sweepShader = null;
        baseColor = base;
        highlightColor = high;
        autoShadowColor = shadow;
        // Auto shadow geometry is fixed at a 6 dp radius and 1 dp downward.
        autoRadius = dpToPx(6);
        autoDy = dpToPx(1);
        applyShadow(mainPaint);
        applyShadow(subPaint);
        invalidate();
    }

    /** Applies a copy of the given style; null means the default style. */
    public void setLook(LyricStyle style) {
        LyricStyle next = style == null ? new LyricStyle() : style;
        if (next.equals(look)) return;
        // The same scene keeps the size factors; a scene change cancels any scroll and recomputes
        // sizes.
        boolean geometry = next.scene.equals(look.scene);
        look = next.copy();
        sweepShader = null;
        Context context = getContext();
        mainPaint.setTypeface(FontManager.loadWeightedTypeface(look.weight, context, look.font));
        // The secondary font weight is capped at 400.
        subPaint.setTypeface(FontManager.loadWeightedTypeface(Math.min(look.weight, 400),
                context, look.font));
        if (!geometry) {
            cancelScroll();
            updateTextSizes();
        } else invalidate();
    }

    public void setCover(Bitmap cover) {
        if (cover == coverBitmap) return;
        // Outside cover colouring, the cover is only stored and the cache is marked stale, with no
        // redraw.
        if (!"cover".equals(look.color)) {
            coverBitmap = cover;
            themeCached = false;
            return;
        }
        // An identical bitmap (same size and pixels) keeps the cached theme colour.
        if (cover != null && coverBitmap != null && sameBitmap(coverBitmap, cover)) {
            coverBitmap = cover;
            return;
        }
        coverBitmap = cover;
        themeCached = false;
        if ("cover".equals(look.color)) { sweepShader = null; invalidate(); }
    }

    /**
     * Any exception while comparing counts as different.
     */
    public static boolean sameBitmap(Bitmap first, Bitmap second) {
        try {
            return first.getWidth() == second.getWidth() && first.getHeight() == second.getHeight()
                    && !first.isRecycled() && !second.isRecycled() && first.sameAs(second);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Elapsed time since the last `setLines`, scaled by `look.speed` percent: 260 ms at 200 gives
     * 520, the end of "rise". 1e9 stands for "long finished" when stepping, effects or system
     * animators are off.
     */
    public final float sweepElapsed(long now) {
        if (!stepEnabled || fxFrameMs <= 0 || !ValueAnimator.areAnimatorsEnabled()) return 1e9f;
        return (now - scrollStartMs) * look.speed / 100f;
    }

    /**
     * Picks one redraw: per frame for an unfinished reveal or a running animated effect, 40 ms for
     * a filling karaoke line, 90 ms for a playing motion scene, or none. Nothing is posted while
     * paused or hidden.
     */
    public final void scheduleRedraw(long now, boolean karaokePulse) {
        if (paused || !isShown()) return;
        if (redrawLimit > 0 && sweepElapsed(now) < redrawLimit
                || animating && fxEnabled() && look.isAnimatedEffect()) {
            // Intervals of 17 ms or less follow the display's frame timing; longer ones use a
            // fixed delay.
            if (fxFrameMs <= 17L) postInvalidateOnAnimation();
            else postInvalidateDelayed(fxFrameMs);
        } else if (karaokePulse) {
            postInvalidateDelayed(40);
        } else if (look.isMotionScene() && animating && speed > 0) {
            postInvalidateDelayed(90L);
        }
    }

    /**
     * These statics are shared by all instances.
     */
    public static long fxFrameMs = 16;
    public static int scaleVersion;
    public static float globalScale = 1f;
    public static boolean stepEnabled = true;
    /**
     * Clamped to 0.8..3. Bumping `scaleVersion` makes each view recompute its sizes at its next
     * `onMeasure`; no layout is requested here.
     */
    public static void setGlobalScale(float scale) {
        float clamped = Math.max(0.8f, Math.min(3f, scale));
        if (clamped == globalScale) return;
        globalScale = clamped;
        scaleVersion++;
    }

    public static void setStepEnabled(boolean enabled) { stepEnabled = enabled; }
    /**
     * Negative intervals become 0, which turns effects off.
     */
    public static void setFxFrameMs(long frameMs) { fxFrameMs = Math.max(0L, frameMs); }

}
