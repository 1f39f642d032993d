/*
 * Turns a FrameState's text into positioned GlyphInfo entries and paints them. updateLayout
 * compares the state with the last* snapshot fields; when anything differs it trims the text,
 * insets the frame, and dispatches by style to layoutTilt, layoutFlow or layoutWrapped. These fill
 * glyphs, textBounds, bounds and textSize, plus the reveal timing fields lineStep, contentWidth
 * and contentHeight that revealProgress reads. segmentText supplies the word ranges for the flow
 * and wrapped styles, while tilt places one glyph per non-whitespace code point. drawGlyph then
 * paints one glyph at a time through the shared fillPaint, so layout must run first so that text
 * and textSize match the glyph ranges.
 */
package app.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;

import app.launcher.AppUtils;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Lays out and draws styled text. The text of a FrameState is split into
 * segments or single glyphs, fitted into the state's frame in one of the
 * "tilt", "flow" or wrapped styles, and painted with optional glow passes,
 * outline, shadow and gradient.
 */
public final class StyledTextLayout {

    /**
     * Snapshot of the inputs of the last layout, compared field by field in updateLayout; lastX
     * and lastY hold left and top, lastAlign holds alignment and lastScale holds effectStrength.
     */
    public float lastWidth, lastHeight, lastX, lastY, lastFontSize, lastScale;
    public String lastStyle, lastText, lastEffect, lastCaption;
    public int lastAlign;
    public Typeface lastTypeface;
    public float lastCaptionSize, lastOutlineRatio, lastMinOutlineWidth, lastDensity;
    public boolean lastAnimating;

    // Tilt layout results
    public String caption;
    /**
     * captionX and captionY are the caption's left edge and baseline; they are set only when
     * layoutTilt decides a caption fits.
     */
    public float captionX;
    public float captionY;
    public float captionWidth;
    /**
     * Centre of the text lines' box, taken before the caption is added to textBounds.
     */
    public float centerX;
    public float centerY;
    /**
     * Tilt in degrees, limited both by effectStrength and by the free height of the frame.
     */
    public float tiltAngle;

    /**
     * textBounds is the union of the text boxes; bounds extends them by the extra room needed for
     * rotation, slant offsets and the wave effect.
     */
    public final RectF textBounds = new RectF();
    public final RectF bounds = new RectF();
    /**
     * GlyphInfo entries in drawing order, cleared on every relayout; each holds char and code
     * point ranges into text plus its position.
     */
    public final ArrayList glyphs = new ArrayList<>();
    /**
     * Shared by measuring and drawing, so its text size, skew and typeface change between layout
     * and draw calls.
     */
    public final TextPaint fillPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    /**
     * Rebuilt from fillPaint on each outlined draw, then turned into a stroke without shadow or
     * shader.
     */
    public final TextPaint outlinePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by updateShader, which resets it on every call.
     */
    public final Matrix shaderMatrix = new Matrix();

    /**
     * Final font size picked by the active layout; drawGlyph sets it back on fillPaint before each
     * draw.
     */
    public float textSize;
    // Applied to the fill when a glyph is drawn with applyShader set
    public LinearGradient gradient;
    /**
     * Trimmed text from the last layout; never empty afterwards, since an empty text is replaced
     * by a single placeholder character.
     */
    public String text = "";
    public int codePointCount;

    /**
     * Reveal timing: glyph i starts revealing at i * lineStep and needs contentWidth more units to
     * finish; contentHeight is the total span for all glyphs.
     */
    public float contentWidth;
    public float contentHeight;
    public float lineStep;

    public String fallbackLabel;

    // Glow passes: {glow radius per density unit, glow alpha, lighten amount, stroke width per glow radius}
    public static final float[][] LOW_PRESETS = {{4.0f, 0.85f, 0.25f, 0.35f}, {11.0f, 0.75f, 0.0f, 0.6f}};
    public static final float[][] HIGH_PRESETS = {{2.5f, 0.95f, 0.6f, 0.35f}, {9.0f, 0.95f, 0.2f, 0.6f}, {22.0f, 0.85f, 0.0f, 0.8f}};
    public static final float[][] FLAT_PRESETS = {{8.0f, 0.8f, 0.15f, 0.5f}};

    public int flags;

    public StyledTextLayout() {
        fillPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Chooses the glow passes: none for a type of 0 or less, one flat pass when not animating,
     * otherwise two passes for type 1 and three for type 2 and up.
     */
    public static float[][] presetsFor(int weatherType, boolean animating) {
        if (weatherType <= 0) return null;
        if (!animating) return FLAT_PRESETS;
        return weatherType >= 2 ? HIGH_PRESETS : LOW_PRESETS;
    }

    /**
     * The base colour is forced opaque and placed at both ends, so the MIRROR tiling repeats
     * without a seam. The gradient spans x 0 to 1 only; updateShader scales it to pixels.
     */
    public static LinearGradient createGradient(int baseColor, boolean dynamic) {
        int base = baseColor | 0xFF000000;
        int[] colors = dynamic
                ? new int[]{base, 0xFFF2B676, 0xFFE79AC4, 0xFF8FD3C1, base}
                : new int[]{base, 0xFFB5651D, 0xFF9E3F73, 0xFF2C7A68, base};
        return new LinearGradient(0, 0, 1, 0, colors, null, Shader.TileMode.MIRROR);
    }

    /** Punctuation that separates segments. */
    private static boolean isClauseBreak(int cp) {
        // Code points are matched exactly; whitespace is tested separately by the callers with
        // Character.isWhitespace.
        switch (cp) {
            case 0x0021: case 0x0022: case 0x0028: case 0x0029: case 0x002C: case 0x002E: case 0x002F:
            case 0x003A: case 0x003B: case 0x003F: case 0x007C: case 0x00B7:
            case 0x201C: case 0x201D: case 0x2026:
            case 0x3001: case 0x3002: case 0x300C: case 0x300D:
            case 0xFF01: case 0xFF08: case 0xFF09: case 0xFF0C: case 0xFF1A: case 0xFF1B: case 0xFF1F:
                return true;
            default: return false;
        }
    }

    /**
     * Splits text into segments at whitespace and punctuation, cuts long non-Latin
     * segments into shorter pieces and merges neighbours down to a segment limit.
     */
    public static ArrayList<int[]> segmentText(String value, boolean compact) {
        // First pass: skip a run of whitespace or punctuation, then take the run up to the next
        // separator; ranges are char offsets, end exclusive.
        ArrayList<int[]> parts = new ArrayList<>();
        int length = value.length(), start = 0;
        while (start < length) {
            while (start < length) {
                int cp = value.codePointAt(start);
                if (!Character.isWhitespace(cp) && !isClauseBreak(cp)) break;
                start += Character.charCount(cp);
            }
            int end = start;
            while (end < length) {
                int cp = value.codePointAt(end);
                if (Character.isWhitespace(cp) || isClauseBreak(cp)) break;
                end += Character.charCount(cp);
            }
            if (end > start) parts.add(new int[]{start, end});
            start = end;
        }
        // Text made only of separators, or empty text, still yields one range over the whole
        // string, so callers always get at least one part.
        if (parts.isEmpty()) {
            parts.add(new int[]{0, length});
            return parts;
        }
        ArrayList<int[]> split = new ArrayList<>();
        for (int[] range : parts) {
            int lineLetters = value.codePointCount(range[0], range[1]);
            // Segments with an ASCII letter, or short ones (6 code points or fewer in compact
            // mode, 4 otherwise), stay whole.
            if (containsLatin(range[0], range[1], value) || lineLetters <= (compact ? 6 : 4)) {
                split.add(range);
                continue;
            }
            // Piece length is 4 in compact mode, else 3 for segments over 8 code points and 2
            // otherwise. For 7 code points, non-compact: 4 pieces with cuts after 1, 3 and 5 code
            // points, so lengths 1, 2, 2, 2. offsetByCodePoints keeps surrogate pairs together.
            int target = compact ? 4 : lineLetters > 8 ? 3 : 2;
            int pieces = (lineLetters + target - 1) / target;
            for (int piece = 0, from = range[0]; piece < pieces; piece++) {
                int to = piece == pieces - 1 ? range[1]
                        : value.offsetByCodePoints(from, lineLetters * (piece + 1) / pieces - lineLetters * piece / pieces);
                split.add(new int[]{from, to});
                from = to;
            }
        }
        parts = split;
        int maxSegments = compact ? 5 : 10;
        // Repeatedly joins the neighbouring pair with the smallest combined char span, earliest
        // pair on ties, until at most 5 (compact) or 10 segments remain. The joined range covers
        // the separators between the two, so they are drawn as part of the segment.
        while (parts.size() > maxSegments) {
            int best = 0, min = Integer.MAX_VALUE;
            for (int i = 0; i + 1 < parts.size(); i++) {
                int w = parts.get(i + 1)[1] - parts.get(i)[0];
                if (w < min) { min = w; best = i; }
            }
            parts.set(best, new int[]{parts.get(best)[0], parts.get(best + 1)[1]});
            parts.remove(best + 1);
        }
        // Merge short Latin segments into the following one
        if (!compact) {
            // Runs after the cap, so it can only lower the count. A short Latin segment is joined
            // to the next one and rechecked at the same index, so chains collapse; the last
            // segment is never merged forward.
            for (int i = 0; i + 1 < parts.size(); ) {
                int[] seg = parts.get(i);
                if (containsLatin(seg[0], seg[1], value) && value.codePointCount(seg[0], seg[1]) <= 2) {
                    parts.set(i, new int[]{seg[0], parts.get(i + 1)[1]});
                    parts.remove(i + 1);
                } else i++;
            }
        }
        return parts;
    }

    /**
     * Scans chars in [start, end) for ASCII letters only; accented or other Latin letters do not
     * count.
     */
    public static boolean containsLatin(int start, int end, String value) {
        for (; start < end; start++) {
            char ch = value.charAt(start);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) return true;
        }
        return false;
    }

    /**
     * Above 0.5 luminance counts as light; pure red gives 0.299, so it counts as dark.
     */
    public static boolean isLightColor(int color) {
        return luminance(color) > 0.5f;
    }

    /** Perceived luminance (Rec. 601) in 0..1. */
    public static float luminance(int color) {
        return (Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f) / 255f;
    }

    /**
     * In "sweep" style the gradient's unit span is stretched to max(strength * 28, 12% of width)
     * and slides from left - 0.3 * width over 1.6 * width every 2600 time units; with width 100 at
     * time 1300 it sits at left + 50. Otherwise the span is max(width, strength * 160) and, while
     * animating, moves left by up to two spans every 6000 units, which is one full mirror period
     * of createGradient's gradient.
     */
    public static void updateShader(LinearGradient shader, Matrix matrix, String style, float left,
            float width, float time, float strength, boolean animating) {
        matrix.reset();
        if ("sweep".equals(style)) {
            matrix.setScale(Math.max(strength * 28f, width * 0.12f), 1f);
            matrix.postTranslate(time % 2600f / 2600f * width * 1.6f + (left - width * 0.3f), 0f);
        } else {
            float pattern = Math.max(width, strength * 160f);
            float offset = animating ? time % 6000f / 6000f : 0f;
            matrix.setScale(pattern, 1f);
            matrix.postTranslate(left - offset * pattern * 2f, 0f);
        }
        shader.setLocalMatrix(matrix);
    }

    /** Left edge of a line of the given width; alignment 5 is right, 1 is centred, anything else left. */
    public static float alignedX(FrameState state, float width) {
        return state.alignment == 5 ? state.left + state.width - width
                : state.alignment == 1 ? state.left + (state.width - width) / 2 : state.left;
    }

    /**
     * Sets paint up for one glow pass. Dark colours use a mixing amount of at least 0.7, and each
     * channel is combined with its complement via AppUtils.mulAddRound. The paint colour has alpha
     * 1, so the glyph body is nearly invisible and the shadow layer carries the glow.
     */
    public static void applyPreset(TextPaint paint, float[] preset, int color, float alpha,
            float density, float strength) {
        boolean light = isLightColor(color);
        float fill = preset[2];
        if (!light) fill = Math.max(0.7f, fill);
        int inverse = 0xFF000000 | (AppUtils.mulAddRound(255 - Color.red(color), fill, Color.red(color)) << 16)
                | (AppUtils.mulAddRound(255 - Color.green(color), fill, Color.green(color)) << 8)
                | AppUtils.mulAddRound(255 - Color.blue(color), fill, Color.blue(color));
        // Example: alpha 1 with the first low preset gives round(255 * 0.85) = 217; capped at 254.
        int aura = Math.min(254, Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f * preset[1]));
        // Radius scales with density and with strength from 0.75x to 1.25x; first low preset,
        // density 2, strength 0.5 gives 8, with a stroke of 2.8.
        float glow = Math.max(1f, preset[0] * density * (0.75f + strength * 0.5f));
        // Leaves the paint as FILL_AND_STROKE with no shader; drawGlyph restores the fill style
        // after its glow loop.
        paint.setShader(null);
        paint.setColor(0x1000000 | (inverse & 0xFFFFFF));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(glow * preset[3]);
        paint.setShadowLayer(glow, 0, 0, (aura << 24) | (inverse & 0xFFFFFF));
    }

    /**
     * Bright midpoint is a fixed colour for bases with luminance over 0.6, else each channel mixed
     * with its complement by 0.6. The gradient runs from x -1 to 1 with the highlight at 0 and
     * CLAMP outside.
     */
    public static LinearGradient createHighlightGradient(int baseColor) {
        int bright = luminance(baseColor) > 0.6f ? 0xFFFFD48A
                : 0xFF000000 | (AppUtils.mulAddRound(255 - Color.red(baseColor), 0.6f, Color.red(baseColor)) << 16)
                | (AppUtils.mulAddRound(255 - Color.green(baseColor), 0.6f, Color.green(baseColor)) << 8)
                | AppUtils.mulAddRound(255 - Color.blue(baseColor), 0.6f, Color.blue(baseColor));
        return new LinearGradient(-1f, 0f, 1f, 0f, new int[]{baseColor | 0xFF000000, bright, baseColor | 0xFF000000},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
    }

    // ─── Layout dispatch ──────────────────────────────────────────────────

    /** Baseline that centres the fill paint's text vertically on the given y. */
    public final float baseline(float top) {
        // Ascent is negative and descent positive, so this moves down by half the glyph height:
        // ascent -28 and descent 8 give top + 10. It uses fillPaint's current text size, so set
        // that first.
        Paint.FontMetrics metrics = fillPaint.getFontMetrics();
        return top - (metrics.ascent + metrics.descent) / 2f;
    }

    /**
     * Reveal progress in 0..1 of the glyph at index `step`; a reveal position of
     * 1e9 or more counts as fully revealed.
     */
    public final float revealProgress(FrameState state, int step) {
        // Example with lineStep 55 and contentWidth 560: step 2 at position 390 gives (390 - 110)
        // / 560 = 0.5.
        if (state.revealPosition >= 1e9f) return 1f;
        return Math.max(0f, Math.min(1f, (state.revealPosition - step * lineStep) / contentWidth));
    }

    /** Rebuild glyph positions, bounds and timing for the current text and style; skipped when nothing changed. */
    public final void updateLayout(FrameState state) {
        // A null typeface becomes a bold default. Typefaces are compared by reference, so only the
        // same object counts as unchanged.
        Typeface effectTypeface = state.typeface != null ? state.typeface : Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        // state.style must be non-null, since equals is called on it; text, caption and effect may
        // be null. Floats are compared exactly.
        if (state.style.equals(lastStyle) && Objects.equals(state.text, lastText)
                && Objects.equals(state.caption, lastCaption) && state.width == lastWidth && state.height == lastHeight
                && state.left == lastX && state.top == lastY && state.fontSize == lastFontSize
                && state.alignment == lastAlign && state.effectStrength == lastScale && effectTypeface == lastTypeface
                && Objects.equals(state.effect, lastEffect) && state.animating == lastAnimating
                && state.captionSize == lastCaptionSize && state.outlineRatio == lastOutlineRatio
                && state.minOutlineWidth == lastMinOutlineWidth && state.density == lastDensity) return;
        // The snapshot is updated before laying out, so an identical state next time returns
        // early.
        lastTypeface = effectTypeface;
        lastAnimating = state.animating;
        lastCaptionSize = state.captionSize;
        lastOutlineRatio = state.outlineRatio;
        lastMinOutlineWidth = state.minOutlineWidth;
        lastDensity = state.density;
        lastEffect = state.effect;
        fillPaint.setTypeface(effectTypeface);
        lastStyle = state.style;
        lastText = state.text;
        lastCaption = state.caption;
        lastWidth = state.width;
        lastHeight = state.height;
        lastX = state.left;
        lastY = state.top;
        lastFontSize = state.fontSize;
        lastAlign = state.alignment;
        lastScale = state.effectStrength;

        text = state.text == null ? "" : state.text.trim();
        if (text.isEmpty()) text = "\u266A";
        codePointCount = text.codePointCount(0, text.length());
        glyphs.clear();
        caption = null;
        // Tilt layout sets a skew; reset it so the other styles measure upright text.
        fillPaint.setTextSkewX(0f);
        // Inset is the smaller of 6% of the width and 0.34 * fontSize plus the outline width;
        // width 300, fontSize 40, outlineRatio 0.05, minOutlineWidth 2 give min(18, 15.6) = 15.6
        // on each side.
        float inset = Math.min(state.width * 0.06f, state.fontSize * 0.34f
                + (state.outlineRatio > 0f ? Math.max(state.minOutlineWidth, state.fontSize * state.outlineRatio) : 0f));
        float frameLeft = state.left, frameWidth = state.width;
        state.left += inset;
        state.width -= inset * 2f;
        // The frame in state is narrowed in place, so finally restores left and width even when a
        // layout throws.
        try {
            if ("tilt".equals(state.style)) layoutTilt(state);
            else if ("flow".equals(state.style)) layoutFlow(state);
            else layoutWrapped(state);
        } finally {
            state.left = frameLeft; state.width = frameWidth;
        }
    }

    // ─── Flow mode (rows slanted alternately) ─────────────────────────────

    public final void layoutFlow(FrameState state) {
        // Shrinks textSize up to six times, by 0.86 each time with a floor of 0.55 * fontSize: 40
        // gives 42, 36.1, 31.1 and so on. Each attempt packs segments greedily into rows no wider
        // than 92% of the frame; a row's first segment is placed even if it alone is too wide.
        ArrayList parts = segmentText(text, false);
        textSize = state.fontSize * 1.05f;
        int count = parts.size();
        float gap = 0f, rowHeight = 0f;
        float[] widths = new float[count];
        ArrayList rows = new ArrayList<>();
        for (int attempt = 0; attempt < 6; attempt++) {
            fillPaint.setTextSize(textSize);
            gap = textSize * 0.5f;
            rowHeight = textSize * 1.55f;
            float maxWidth = state.width * 0.92f, longest = 0f;
            for (int i = 0; i < count; i++) longest = Math.max(longest, widths[i] = fillPaint.measureText(text, ((int[]) parts.get(i))[0], ((int[]) parts.get(i))[1]));
            rows.clear();
            float rowWidth = 0f; int start = 0;
            for (int i = 0; i < count; i++) {
                float next = rowWidth + ((i == start ? 0f : gap) + widths[i]);
                if (i > start && next > maxWidth) { rows.add(new int[]{start, i}); rowWidth = widths[i]; start = i; }
                else rowWidth = next;
            }
            rows.add(new int[]{start, count});
            // Stops once the rows fit 96% of the height and no segment is too wide, or once the
            // size is near the floor.
            if (rows.size() * rowHeight <= state.height * 0.96f && longest <= maxWidth || textSize <= state.fontSize * 0.56f) break;
            textSize = Math.max(state.fontSize * 0.55f, textSize * 0.86f);
        }
        // y is the vertical centre of the first row, with the whole row block centred in the
        // frame.
        float y = state.top + (state.height - rows.size() * rowHeight) / 2f + rowHeight / 2f;
        textBounds.setEmpty();
        bounds.setEmpty();
        float waveReserve = wavePadding(state);
        for (int index = 0; index < rows.size(); index++) {
            int[] row = (int[]) rows.get(index);
            float rowWidth = 0f;
            for (int i = row[0]; i < row[1]; i++) rowWidth += (i == row[0] ? 0f : gap) + widths[i];
            // Rows alternate a left or right offset of 0.7 * textSize * strength; a single row
            // gets none. The clamp keeps the row inside the inset frame, and a row wider than the
            // frame starts at its left edge.
            float slant = (index % 2 == 0 ? -1f : 1f) * (rows.size() > 1 ? 1f : 0f) * textSize * 0.7f * state.effectStrength;
            float cursor = Math.max(state.left, Math.min((state.left + state.width) - rowWidth, alignedX(state, rowWidth) + slant));
            float baseline = baseline(y);
            for (int i = row[0]; i < row[1]; i++) {
                int[] part = (int[]) parts.get(i);
                GlyphInfo glyph = new GlyphInfo();
                glyph.start = part[0];
                glyph.end = part[1];
                glyph.codePointStart = text.codePointCount(0, part[0]);
                glyph.codePointEnd = glyph.codePointStart + text.codePointCount(part[0], part[1]);
                glyph.x = cursor;
                glyph.width = widths[i];
                glyph.y = baseline;
                // Angle and offset derive from the segment index only, so they stay the same
                // between relayouts: (i * 7 + 3) % 5 - 2 ranges from -2 to 2, giving up to ±7
                // degrees at strength 1 (segment 0 gets 3.5, segment 1 gets -7).
                glyph.angle = ((i * 7 + 3) % 5 - 2) * 3.5f * state.effectStrength;
                glyph.offsetY = ((i * 5 + 1) % 3 - 1) * textSize * 0.12f * state.effectStrength;
                glyphs.add(glyph);
                textBounds.union(cursor - textSize * 0.15f, baseline + glyph.offsetY - textSize * 1.05f,
                        cursor + widths[i] + textSize * 0.15f, baseline + glyph.offsetY + textSize * 0.4f);
                // Half the segment width times sin(angle) is how far a rotated end rises; it goes
                // into bounds only, not textBounds.
                float tilt = widths[i] * (float) Math.sin(Math.toRadians(Math.abs(glyph.angle))) / 2f;
                float bleed = 0.06f * textSize * state.effectStrength + tilt + waveReserve;
                bounds.union(cursor - textSize * 0.15f, baseline + glyph.offsetY - textSize * 1.05f - bleed,
                        cursor + widths[i] + textSize * 0.15f, baseline + glyph.offsetY + textSize * 0.4f + bleed);
                cursor += widths[i] + gap;
            }
            y += rowHeight;
        }
        // Stagger shrinks with the glyph count: 20 glyphs give lineStep min(120, 55) = 55 and
        // contentHeight 560 + 55 * 19 = 1605.
        int steps = Math.max(1, glyphs.size());
        lineStep = Math.min(120f, 1100f / steps);
        contentWidth = 560f;
        contentHeight = 560f + lineStep * (steps - 1);
    }

    // ─── Stepped mode (one segment per line) ──────────────────────────────

    public final void layoutWrapped(FrameState state) {
        // Places each compact segment (at most five) on its own line, shifting line i right by i *
        // gap so the lines form a staircase. The gap spreads the unused width evenly, capped at
        // 1.8 * textSize.
        ArrayList parts = segmentText(text, true);
        int count = parts.size();
        textSize = state.fontSize * 0.95f;
        float[] widths = new float[count];
        float step = 0f, gap = 0f, widest = 0f;
        for (int attempt = 0; attempt < 6; attempt++) {
            fillPaint.setTextSize(textSize);
            widest = 0f;
            for (int i = 0; i < count; i++) widest = Math.max(widest, widths[i] = fillPaint.measureText(text, ((int[]) parts.get(i))[0], ((int[]) parts.get(i))[1]));
            step = textSize * 1.6f;
            float width = widest * 1.18f;
            gap = count > 1 ? Math.min(textSize * 1.8f, Math.max(0f, (state.width - width) / (count - 1))) : 0f;
            float height = 1.5f * textSize + step * (count - 1);
            // Example, fontSize 40, three segments, height 150: textSize 38, step 60.8, block 57 +
            // 121.6 = 178.6, so the next size is 38 * min(0.92, 0.84) ≈ 31.9. The floor is 0.5 *
            // fontSize.
            if ((height <= state.height && width <= state.width) || textSize <= state.fontSize * 0.5f) break;
            float scale = 1f;
            if (height > state.height) scale = state.height / height;
            if (width > state.width) scale = Math.min(scale, state.width / width);
            textSize = Math.max(state.fontSize * 0.5f, textSize * Math.min(0.92f, scale));
        }
        int last = count - 1;
        // Block width counts the widest line and the last line's offset; alignment uses it clamped
        // to the frame width.
        float blockWidth = Math.max(widest, count > 0 ? widths[last] : 0f) + gap * last;
        float left = alignedX(state, Math.min(state.width, blockWidth));
        // Centres the line centres, first to last, on the frame's middle.
        float centerY = state.top + (state.height - last * step) / 2f;
        textBounds.setEmpty();
        for (int i = 0; i < count; i++) {
            int[] part = (int[]) parts.get(i);
            GlyphInfo glyph = new GlyphInfo();
            glyph.start = part[0];
            glyph.end = part[1];
            glyph.codePointStart = text.codePointCount(0, part[0]);
            glyph.codePointEnd = glyph.codePointStart + text.codePointCount(part[0], part[1]);
            glyph.x = left + i * gap;
            glyph.width = widths[i];
            glyph.y = baseline(centerY + i * step);
            glyphs.add(glyph);
            // Pads by 8 and 12 density units and uses 1.18 times the line width, matching the fit
            // test above.
            textBounds.union(glyph.x - 8f * state.density, glyph.y - 1.1f * textSize,
                    glyph.x + widths[i] * 1.18f + 12f * state.density, glyph.y + 0.45f * textSize);
        }
        float bleed = wavePadding(state);
        // Only the wave effect needs room beyond the text, and only vertically.
        bounds.set(textBounds.left, textBounds.top - bleed, textBounds.right, textBounds.bottom + bleed);
        lineStep = 130f;
        contentWidth = 480f;
        contentHeight = 480f + lineStep * (Math.max(1, count) - 1);
    }

    // ─── Tilt mode ────────────────────────────────────────────────────────

    public final void layoutTilt(FrameState state) {
        // Draws skewed text: one proportional shrink (floor 0.75 * fontSize), and if it is still
        // too wide, a split into two lines.
        textSize = state.fontSize * 1.08f;
        fillPaint.setTextSize(textSize);
        fillPaint.setTextSkewX(-0.22f);
        float maxWidth = state.width * 0.94f;
        float width = fillPaint.measureText(text);
        if (width > maxWidth) {
            textSize = Math.max(state.fontSize * 0.75f, textSize * maxWidth / width);
            fillPaint.setTextSize(textSize);
            width = fillPaint.measureText(text);
        }

        // Split into two lines at the space nearest the middle, else where the text stops fitting
        int split = -1;
        if (width > maxWidth) {
            int length = text.length(), center = length / 2;
            // Searches outward from the middle for up to a quarter of the length, testing the left
            // side first. In "hello big world" (middle index 7) the space at 5 is found at offset
            // 2.
            for (int offset = 0; offset <= length / 4 && split < 0; offset++) {
                int before = center - offset;
                if (before > 0 && text.charAt(before) == ' ') split = before;
                else {
                    int after = center + offset;
                    if (after < length && text.charAt(after) == ' ') split = after;
                }
            }
            // Falls back to the count of chars that fit, at least 1, adjusted by
            // LyricsUtils.findWordStart.
            if (split <= 0 || fillPaint.measureText(text, 0, split) > maxWidth) {
                split = Math.max(1, fillPaint.breakText(text, true, maxWidth, null));
                split = LyricsUtils.findWordStart(text, split);
            }
            // Steps back off a low surrogate so a pair is not split. Only a split above 0 gives
            // two lines; one at or past the end gives a single line.
            if (split < length && Character.isLowSurrogate(text.charAt(split))) split--;
            if (split >= length) split = -1;
        }

        // A caption needs non-blank text and room: more than 4.2 text sizes of height for two
        // lines, or 2.8 for one.
        boolean hasCaption = state.caption != null && !state.caption.trim().isEmpty()
                && state.height > textSize * (split > 0 ? 4.2f : 2.8f);
        float lineHeight = textSize * 1.3f;
        float blockHeight = (split > 0 ? lineHeight * 2f : lineHeight) + (hasCaption ? state.captionSize * 1.8f : 0f);
        float baseline = state.top + (state.height - blockHeight) / 2f + lineHeight / 2f;
        textBounds.setEmpty();
        int glyphIndex = 0;
        for (int line = 0; line < (split > 0 ? 2 : 1); line++, baseline += lineHeight) {
            // The second line skips leading spaces so it does not start with the split space.
            int start = line == 0 ? 0 : split, end = line == 0 && split > 0 ? split : text.length();
            while (start < end && text.charAt(start) == ' ') start++;
            float lineWidth = fillPaint.measureText(text, start, end);
            float cursor = alignedX(state, lineWidth);
            float glyphBase = baseline(baseline);
            while (start < end) {
                int cp = text.codePointAt(start), next = start + Character.charCount(cp);
                float advance = fillPaint.measureText(text, start, next);
                if (!Character.isWhitespace(cp)) {
                    GlyphInfo glyph = new GlyphInfo();
                    glyph.codePointStart = text.codePointCount(0, start);
                    glyph.codePointEnd = glyph.codePointStart + 1;
                    glyph.start = start;
                    glyph.end = next;
                    glyph.x = cursor;
                    glyph.width = advance;
                    glyph.y = glyphBase;
                    // A sine of the glyph index continues across both lines, up to ±0.07 *
                    // textSize at strength 1.
                    glyph.offsetY = (float) Math.sin(glyphIndex * 1.7f) * textSize * 0.07f * state.effectStrength;
                    glyphs.add(glyph);
                    glyphIndex++;
                }
                cursor += advance;
                start = next;
            }
            float lineLeft = alignedX(state, lineWidth), hairline = glyphBase - 0.95f * textSize;
            float lineRight = alignedX(state, lineWidth) + lineWidth;
            // The right edge gets 0.2 * textSize extra for the skewed overhang.
            textBounds.union(lineLeft, hairline, lineRight + 0.2f * textSize, glyphBase + 0.3f * textSize);
        }

        centerX = textBounds.centerX();
        centerY = textBounds.centerY();
        // The width of the text lines is the span that rises when tilted, so it drives the tilt
        // fit below.
        float stackHeight = textBounds.width();
        if (hasCaption) {
            fillPaint.setTextSkewX(0f);
            fillPaint.setTextSize(state.captionSize);
            caption = state.caption.trim();
            // The caption is measured unskewed at captionSize; fillPaint keeps that size until
            // drawGlyph sets textSize again.
            float captionWidth = Math.min(state.width, fillPaint.measureText(caption));
            this.captionWidth = state.width;
            captionX = alignedX(state, captionWidth);
            captionY = textBounds.bottom + 1.35f * state.captionSize;
            textBounds.union(captionX, captionY - state.captionSize, captionX + captionWidth, captionY + 0.3f * state.captionSize);
        }

        // Largest tilt that still fits the free height, capped by the effect strength
        float vertical = 0.05f * textSize * state.effectStrength + wavePadding(state);
        float freeHeight = state.height - textBounds.height() - 2f * vertical;
        // Largest angle whose half-width rise fits the free height: width 200 and free height 20
        // give asin(0.1) ≈ 5.7 degrees, so strength 1 caps it at 4, and spin is about 7.
        float fit = stackHeight > 0f && freeHeight > 0f
                ? (float) Math.toDegrees(Math.asin(Math.min(1f, freeHeight / stackHeight))) : 0f;
        tiltAngle = Math.min(state.effectStrength * 4f, fit);
        float spin = stackHeight * (float) Math.sin(Math.toRadians(tiltAngle)) / 2f;
        bounds.set(textBounds.left, textBounds.top - vertical - spin, textBounds.right, textBounds.bottom + vertical + spin);
        int steps = Math.max(1, glyphs.size());
        // Per-glyph stagger shrinks as glyphs grow, at most 60; 30 glyphs give 30.
        lineStep = Math.min(60f, 900f / steps);
        contentWidth = 460f;
        contentHeight = 460f + lineStep * (steps - 1);
    }

    // ─── Shared glyph rendering ───────────────────────────────────────────

    public final void drawGlyph(Canvas canvas, FrameState state, GlyphInfo glyph, float baseline,
            float scale, float angle, int color, float alpha, boolean effectPass,
            boolean applyShader, float pivotX, float pivotY) {
        // Alpha is clamped to 0..1; nearly invisible glyphs are skipped before any canvas save, so
        // save and restore stay paired.
        alpha = Math.max(0f, Math.min(1f, alpha));
        if (alpha <= 0.01f) return;
        fillPaint.setTextSize(textSize);
        boolean transformed = scale != 1f || angle != 0f;
        if (transformed) {
            canvas.save();
            if (angle != 0f) canvas.rotate(angle, pivotX, pivotY);
            if (scale != 1f) canvas.scale(scale, scale, pivotX, pivotY);
        }
        // Neon draws one self-coloured glow pass instead of the preset auras
        if (effectPass && "neon".equals(state.effect)) {
            // Blur pulses between 0 and 1 of its range every 1800 time units while animating, else
            // stays at 0.6: (16 * strength * pulse + 3) * density, so strength 1 when static gives
            // 12.6 * density.
            float blur = (state.effectStrength * 16f * (state.animating
                    ? (float) Math.sin(state.time * 2f * Math.PI / 1800.0) * 0.5f + 0.5f : 0.6f) + 3f) * state.density;
            fillPaint.setColor(Math.round(200f * alpha) << 24 | state.fillColor & 0xFFFFFF);
            fillPaint.setShadowLayer(blur, 0, 0, Math.round(200f * alpha) << 24 | state.fillColor & 0xFFFFFF);
            canvas.drawText(text, glyph.start, glyph.end, glyph.x, baseline, fillPaint);
        } else if (effectPass) {
            float[][] presets = presetsFor(state.effectLevel, state.animating);
            if (presets != null) {
                // Each preset draws one glow pass; applyPreset leaves FILL_AND_STROKE, so fill
                // style and zero width are restored for the later passes.
                for (float[] preset : presets) {
                    applyPreset(fillPaint, preset, color, alpha, state.density, state.effectStrength);
                    canvas.drawText(text, glyph.start, glyph.end, glyph.x, baseline, fillPaint);
                }
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setStrokeWidth(0f);
            }
        }
        if (state.outlineRatio > 0f) {
            // Copies fillPaint for typeface, size and skew, then drops shadow and shader. The
            // stroke width uses the same formula as the inset in updateLayout, so the outline
            // stays inside the frame.
            outlinePaint.set(fillPaint);
            outlinePaint.clearShadowLayer();
            outlinePaint.setShader(null);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeJoin(Paint.Join.ROUND);
            outlinePaint.setStrokeWidth(Math.max(state.minOutlineWidth, textSize * state.outlineRatio));
            outlinePaint.setColor(Math.round(230f * alpha) << 24 | state.outlineColor & 0xFFFFFF);
            canvas.drawText(text, glyph.start, glyph.end, glyph.x, baseline, outlinePaint);
        }
        // The colour's own alpha is scaled by alpha. The shadow is always reset here, which also
        // clears what the glow or neon passes left behind.
        fillPaint.setColor(Math.round(alpha * Color.alpha(color)) << 24 | color & 0xFFFFFF);
        if (state.shadowColor == Color.TRANSPARENT) fillPaint.clearShadowLayer();
        else fillPaint.setShadowLayer(state.shadowRadius, state.shadowDx, state.shadowDy, state.shadowColor);
        if (applyShader && gradient != null) fillPaint.setShader(gradient);
        canvas.drawText(text, glyph.start, glyph.end, glyph.x, baseline, fillPaint);
        // The shader is removed after the draw so later passes and measurements are unaffected.
        fillPaint.setShader(null);
        if (transformed) canvas.restore();
    }

    /**
     * Vertical wave offset for a glyph: a sine with a period of 1400 time units, lagging 0.55
     * radians per glyph. Its amplitude, (0.1 * strength + 0.05) * textSize, is 6 for strength 1
     * and textSize 40.
     */
    public final float waveOffset(FrameState state, int glyphIndex) {
        if (!state.animating || !"wave".equals(state.effect)) return 0f;
        float wave = (float) Math.sin(state.time * 2f * Math.PI / 1400.0 - glyphIndex * 0.55f) * textSize;
        return (state.effectStrength * 0.1f + 0.05f) * wave;
    }

    /**
     * Matches the largest waveOffset, so the layouts add room for the full swing to bounds.
     */
    public final float wavePadding(FrameState state) {
        return state.animating && "wave".equals(state.effect) ? (state.effectStrength * 0.1f + 0.05f) * textSize : 0f;
    }
}
