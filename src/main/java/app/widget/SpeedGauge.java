/*
 * Draws a speed reading in one of five looks: a needle dial, a large number with a badge and
 * progress bar, a half-circle band, a 270-degree ring, or a row of 20 segments. The look is picked
 * on each draw from the style string, and any other string gets the segmented bar. Callers pass
 * the reading, its text, the limit and offline flags, the target mark, the badge count and the
 * subtitle through setData, which stores them in public fields and asks for one redraw. onDraw
 * sizes the shared subtitle and unit paints, then drawSpeed lays out the chosen look in the padded
 * box and returns, or breaks out when the box is too small, leaving a plain centered reading.
 * Speeds map onto a fixed 0 to 160 scale, and values above 160 are clamped.
 */
package app.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import app.ui.ScaledContext;
import app.ui.UiStyle;
import app.util.MathUtils;

/**
 * Speed gauge drawn in one of several styles selected by {@link #style}:
 * "needle", "big", "ring", "semi", or a segmented bar by default. The caller
 * pushes the data in through {@link #setData}; this view purely draws.
 */
public final class SpeedGauge extends View {
    /**
     * Label values used only by the semi style; the needle style computes its own ticks every 20,
     * and the other styles draw no scale labels.
     */
    public static final int[] tickValues = {0, 40, 80, 120, 160};

    /**
     * Paints are created once and shared by every style, so each branch sets the size, color,
     * stroke width and alignment it needs before drawing.
     */
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tickTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bounds of the arc circle, set again by each arc style before it calls drawArc.
     */
    public final RectF arcBounds = new RectF();

    /**
     * Any value other than "needle", "big", "ring" or "semi" draws the segmented bar.
     */
    public String style = "bar";
    /**
     * A negative value means no reading: no needle and no filled progress. A value of 0 draws the
     * needle at the start of the scale but no fill.
     */
    public float speed = -1f;
    /**
     * Text shown until the first setData call.
     */
    public String valueText = "—";
    public boolean showUnit;
    public boolean overLimit;
    public boolean offline;
    /**
     * A mark is drawn only for targets from 1 to 160, so 0 or an out-of-range value shows none.
     */
    public int target;
    /**
     * Never negative once set through setData, which clamps it; 0 hides the badge.
     */
    public int badge;
    /**
     * Never null after setData, because draw code only tests isEmpty to decide whether to reserve
     * subtitle room.
     */
    public String subtitle = "";
    /** Opacity of the speed digits, from 0 to 1. */
    public float alpha = 1f;

    public SpeedGauge(ScaledContext context) {
        super(context);
        // Arcs, ticks and needles are round-capped strokes. Centered text is the resting alignment
        // that draw code restores after any left- or right-aligned drawing. The digit face set
        // below is replaced in drawValueText, so every path that shows the unit sets the face
        // again.
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        tickTextPaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTypeface(UiStyle.getDigitsTypeface(context, Typeface.DEFAULT_BOLD, false));
        unitPaint.setTextAlign(Paint.Align.CENTER);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Fill color of the speed arc, needle and bar: one color over the limit,
     * one while offline, one otherwise.
     */
    public final int arcColor() {
        // Over-limit wins when both flags are set; valueTextColor uses the same order with
        // different colors.
        return overLimit ? UiStyle.hintColor : offline ? UiStyle.iconTint : UiStyle.highlightColor;
    }

    /**
     * Sets all runtime data at once so only a single redraw is requested.
     *
     * @param speed      current speed in km/h, or negative when there is no reading
     * @param valueText  formatted speed text to draw
     * @param showUnit   true to draw the text in the digit face with a "km/h" unit,
     *                   false for the plain bold text
     * @param overLimit  true when over the limit
     * @param offline    true in the offline state
     * @param target     speed to mark on the scale, or 0 for none
     * @param badge      count shown in the badge of the "big" style, or 0 to hide it
     * @param subtitle   secondary status line, or null or empty to hide it
     */
    public final void setData(float speed, String valueText, boolean showUnit, boolean overLimit,
            boolean offline, int target, int badge, String subtitle) {
        this.speed = speed;
        this.valueText = valueText;
        this.showUnit = showUnit;
        this.overLimit = overLimit;
        this.offline = offline;
        this.target = target;
        // Negative counts become 0, so the badge > 0 test hides them.
        this.badge = Math.max(0, badge);
        // Null becomes empty so the draw code can call isEmpty without a null check.
        this.subtitle = subtitle == null ? "" : subtitle;
        // One invalidate after all fields change, so the next frame sees the whole new state.
        invalidate();
    }

    public final float toDp(float dp) {
        // Converts density-independent pixels to pixels through UiStyle.
        return UiStyle.dpToPx(getContext(), dp);
    }

    public final float toSp(float sp) {
        // Takes the sp size UiStyle returns and multiplies it by scaledDensity to get pixels for
        // Paint.setTextSize.
        return UiStyle.getScaledTextSize(getContext(), sp) * getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Plain bold speed text, shrunk to fit {@code maxWidth} and drawn centered
     * on {@code centerX} around {@code baseline}.
     */
    public final void drawValueText(Canvas canvas, float centerX, float baseline, float maxWidth) {
        // Switches to the plain bold face and replaces the digit face; paths that draw digits set
        // it back before drawing.
        valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Starts at 18sp and shrinks only when the text is wider than maxWidth.
        valuePaint.setTextSize(fitTextSize(valuePaint, valueText, toSp(18f), maxWidth));
        // WidgetUtils colors are refreshed before each read of them in this class.
        WidgetUtils.refreshColors();
        valuePaint.setColor(WidgetUtils.colorSecondary);
        // Adding 0.35 of the text size to the given y roughly centers the glyphs on it instead of
        // sitting them on it; at 40px the baseline lands 14px lower.
        canvas.drawText(valueText, centerX, baseline + valuePaint.getTextSize() * 0.35f, valuePaint);
    }

    /**
     * Returns the text unchanged when it fits; otherwise tries shorter and shorter prefixes with
     * an ellipsis, longest first, and returns the first that fits. For "Searching" that tries
     * "Searchin…" down to "S…". If even one character plus the ellipsis is too wide, the full text
     * comes back and is drawn as is.
     */
    public static String fitText(Paint paint, String text, float maxWidth) {
        if (paint.measureText(text) <= maxWidth) {
            return text;
        }
        for (int i = text.length() - 1; i > 0; i--) {
            String candidate = text.substring(0, i) + "\u2026";
            if (paint.measureText(candidate) <= maxWidth) {
                return candidate;
            }
        }
        return text;
    }

    /**
     * Sets the paint to maxSize as a side effect, then measures. Wider text is scaled down in
     * proportion, with an 8px floor: maxSize 60, measured 300 and maxWidth 200 give 60 * 200 / 300
     * = 40. At the floor the text can still overflow. Callers must apply the returned size, since
     * the paint is left at maxSize.
     */
    public static float fitTextSize(Paint paint, String text, float maxSize, float maxWidth) {
        paint.setTextSize(maxSize);
        float width = paint.measureText(text);
        // Text that measures 0 wide keeps maxSize, so the division never uses a zero width.
        if (width > maxWidth && width > 0f) {
            return Math.max(8f, maxSize * maxWidth / width);
        }
        return maxSize;
    }

    /**
     * Same priority as arcColor: over limit first, then offline, then the normal primary color.
     */
    public final int valueTextColor() {
        int color;
        if (overLimit) {
            WidgetUtils.refreshColors();
            color = WidgetUtils.colorTertiary;
        } else if (offline) {
            color = UiStyle.iconTint;
        } else {
            WidgetUtils.refreshColors();
            color = WidgetUtils.colorPrimary;
        }
        return color;
    }

    /**
     * Linear interpolation between two colors; {@code t} of 0 gives {@code from},
     * 1 gives {@code to}. Used by the bar style to shade the upper lit segments.
     */
    private static int mixColor(int from, int to, float t) {
        // t is clamped to 0..1, so 1.4 acts as 1 and -0.2 acts as 0.
        t = Math.max(0f, Math.min(1f, t));
        // Each channel is taken out with a shift and a mask. Alpha uses the unsigned shift so an
        // alpha of 0xFF gives 255 rather than a negative value.
        int fromRed = from >> 16 & 0xff;
        int fromGreen = from >> 8 & 0xff;
        int fromBlue = from & 0xff;
        int fromAlpha = from >>> 24;
        // Each channel goes to MathUtils.lerp with its difference to the target channel, t and its
        // start value, and the four results are packed back in ARGB order.
        return MathUtils.lerp((to >>> 24) - fromAlpha, t, fromAlpha) << 24
                | MathUtils.lerp((to >> 16 & 0xff) - fromRed, t, fromRed) << 16
                | MathUtils.lerp((to >> 8 & 0xff) - fromGreen, t, fromGreen) << 8
                | MathUtils.lerp((to & 0xff) - fromBlue, t, fromBlue);
    }

    /**
     * Lays out inside the padding and draws nothing when the padding leaves no width or height.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();

        // Subtitle room is 1.6 times the 13sp text size when there is a subtitle and 0 otherwise;
        // every style subtracts it from the height it lays out in.
        float subtitleHeight;
        subtitlePaint.setTextSize(toSp(13f));
        WidgetUtils.refreshColors();
        subtitlePaint.setColor(WidgetUtils.colorSecondary);
        if (subtitle.isEmpty()) {
            subtitleHeight = 0f;
        } else {
            subtitleHeight = subtitlePaint.getTextSize() * 1.6f;
        }

        // The unit paint is prepared before any branch runs, because semi and the stacked bar use
        // its text size for layout and several branches measure "km/h" before drawing it.
        unitPaint.setTextSize(toSp(13f));
        WidgetUtils.refreshColors();
        unitPaint.setColor(WidgetUtils.colorSecondary);
        unitPaint.setTextAlign(Paint.Align.CENTER);

        drawSpeed(canvas, left, top, availableWidth, availableHeight, subtitleHeight);
    }

    /**
     * Draws the gauge in the current style. When the style doesn't fit the
     * available space, a plain centered reading is drawn instead.
     */
    private void drawSpeed(Canvas canvas, float left, float top, int availableWidth, int availableHeight,
            float subtitleHeight) {
        // Each case returns after drawing. A break means the style did not fit, and control falls
        // to the plain reading after the switch.
        switch (style) {
            case "needle": {
                // Radius fits both the width and the height left above the subtitle.
                float arcRadius = Math.min(availableWidth / 2f * 0.9f, (availableHeight - subtitleHeight) / 1.62f);
                // Cleared below when the dial has no room for the subtitle.
                boolean subtitleScheduled = !subtitle.isEmpty();
                float drawableHeight = availableHeight - subtitleHeight;
                // Under the 56dp minimum radius the subtitle is dropped first; if the dial is
                // still too small without it, the fallback draws.
                if (arcRadius < toDp(56f) && !subtitle.isEmpty()) {
                    // Too small with the subtitle: drop it and use the full height.
                    subtitleScheduled = false;
                    drawableHeight = availableHeight;
                    arcRadius = Math.min(availableWidth / 2f * 0.9f, drawableHeight / 1.62f);
                }
                if (arcRadius < toDp(56f)) {
                    break;
                }
                // The dial block is 1.5 radii tall, from the arc top to below the hub, and is
                // centered in the drawable height; dividing by 1.62 keeps it within that height.
                // Example: 400 by 300 px with no subtitle gives radius min(180, 185.2) = 180,
                // contentTop = top + 15, cy = top + 195.
                float cx = left + availableWidth / 2f;
                float contentTop = top + (drawableHeight - arcRadius * 1.5f) / 2f;
                float cy = contentTop + arcRadius;

                arcBounds.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
                // The stroke is 3.5 percent of the radius, but not below 2dp.
                float arcWidth = Math.max(toDp(2f), 0.035f * arcRadius);

                trackPaint.setStrokeWidth(arcWidth);
                trackPaint.setColor(UiStyle.trackColor);
                // Canvas angles run clockwise from 3 o'clock, so the 240-degree track starts at
                // 150 (lower left), passes the top and ends at 30 (lower right).
                canvas.drawArc(arcBounds, 150f, 240f, false, trackPaint);
                if (speed > 0f) {
                    progressPaint.setStrokeWidth(arcWidth);
                    progressPaint.setColor(arcColor());
                    // 0 to 160 maps onto 0 to 240 degrees: 80 sweeps 120 degrees, up to straight
                    // up, and anything above 160 fills the whole track.
                    canvas.drawArc(arcBounds, 150f, Math.min(speed, 160f) * 240f / 160f, false, progressPaint);
                }

                // Scale: a tick every 20, longer labeled ticks every 40.
                tickPaint.setColor(UiStyle.inactiveTextColor);
                float majorTickLength = arcRadius * 0.13f;
                tickTextPaint.setTextSize(Math.max(toSp(10f), majorTickLength));
                WidgetUtils.refreshColors();
                tickTextPaint.setColor(WidgetUtils.colorTertiary);
                // Nine ticks at 0, 20, up to 160 on the same angle mapping as the arc; the five
                // multiples of 40 are longer, thicker and labeled.
                for (int tick = 0; tick <= 160; tick += 20) {
                    double radians = Math.toRadians(tick * 240.0 / 160.0 + 150.0);
                    float cosAngle = (float) Math.cos(radians);
                    float sinAngle = (float) Math.sin(radians);
                    boolean isMajor = tick % 40 == 0;
                    // Ticks start 1.5 stroke widths inside the arc's center line and run inward.
                    float tickOuter = arcRadius - arcWidth * 1.5f;
                    float tickInner = tickOuter - (isMajor ? majorTickLength : 0.07f * arcRadius);
                    tickPaint.setStrokeWidth(Math.max(isMajor ? toDp(2f) : toDp(1.2f),
                            isMajor ? 0.03f * arcRadius : 0.018f * arcRadius));
                    canvas.drawLine(cx + cosAngle * tickInner, cy + sinAngle * tickInner,
                            cx + cosAngle * tickOuter, cy + sinAngle * tickOuter, tickPaint);
                    if (isMajor) {
                        // Labels sit inside the major ticks, almost one text height further in;
                        // the 0.35 offset centers each number vertically on its point.
                        float labelRadius = tickInner - tickTextPaint.getTextSize() * 0.95f;
                        canvas.drawText(String.valueOf(tick),
                                cx + cosAngle * labelRadius, cy + sinAngle * labelRadius + tickTextPaint.getTextSize() * 0.35f,
                                tickTextPaint);
                    }
                }

                // Short radial mark at the target speed.
                if (target > 0 && target <= 160) {
                    // The mark straddles the arc line by 4dp each way on the 240-degree mapping; a
                    // target of 120 lands at 330 degrees, upper right.
                    double radians = Math.toRadians(target * 240.0 / 160.0 + 150.0);
                    float cosAngle = (float) Math.cos(radians);
                    float sinAngle = (float) Math.sin(radians);
                    needlePaint.setStrokeWidth(toDp(3f));
                    needlePaint.setColor(UiStyle.iconTint);
                    canvas.drawLine(cx + cosAngle * (arcRadius - toDp(4f)), cy + sinAngle * (arcRadius - toDp(4f)),
                            cx + cosAngle * (arcRadius + toDp(4f)), cy + sinAngle * (arcRadius + toDp(4f)), needlePaint);
                }

                // The needle is drawn for any reading including 0, but not for a negative one; its
                // angle is clamped like the arc.
                if (speed >= 0f) {
                    // Needle from the hub to the current speed along the arc.
                    double needleRadians = Math.toRadians(Math.min(speed, 160f) * 240.0 / 160.0 + 150.0);
                    // The needle reaches 80 percent of the radius, short of the tick ring.
                    float needleLength = arcRadius * 0.8f;
                    progressPaint.setStrokeWidth(Math.max(toDp(3f), 0.045f * arcRadius));
                    progressPaint.setColor(arcColor());
                    canvas.drawLine(cx, cy,
                            cx + (float) Math.cos(needleRadians) * needleLength,
                            cy + (float) Math.sin(needleRadians) * needleLength,
                            progressPaint);
                }
                // The hub dot is drawn even without a reading and covers the needle's base.
                dotPaint.setStyle(Paint.Style.FILL);
                dotPaint.setColor(UiStyle.textColor);
                canvas.drawCircle(cx, cy, Math.max(toDp(4f), 0.07f * arcRadius), dotPaint);

                // Both text modes sit in the open lower part of the dial, below the hub.
                float textY = cy + arcRadius * 0.47f;
                if (showUnit) {
                    // The number and its unit are centered together as one row.
                    valuePaint.setTypeface(UiStyle.getDigitsTypeface(getContext(), Typeface.DEFAULT_BOLD, false));
                    // The 4dp gap between the number and the unit counts as part of the unit's
                    // share.
                    float unitWidth = unitPaint.measureText("km/h");
                    float totalWidth = unitWidth + toDp(4f);
                    // The number gets the width left over once the unit takes its share.
                    float fitSize = fitTextSize(valuePaint, valueText, arcRadius * 0.3f, Math.max(toDp(20f), arcRadius * 1.05f - totalWidth));
                    valuePaint.setTextSize(fitSize);
                    valuePaint.setColor(valueTextColor());
                    // setColor also sets the alpha channel, so the digit opacity must be applied
                    // after it; alpha 0.5 gives 128. It is reset to 255 after drawing because the
                    // paint is shared.
                    valuePaint.setAlpha(Math.round(alpha * 255f));
                    float valueWidth = valuePaint.measureText(valueText);
                    // Left edge of the number such that the number, gap and unit together are
                    // centered on cx.
                    float startX = cx - (totalWidth + valueWidth) / 2f;
                    valuePaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(valueText, startX, textY, valuePaint);
                    valuePaint.setTextAlign(Paint.Align.CENTER);
                    valuePaint.setAlpha(255);
                    unitPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText("km/h", startX + valueWidth + toDp(4f), textY, unitPaint);
                    unitPaint.setTextAlign(Paint.Align.CENTER);
                } else {
                    drawValueText(canvas, cx, cy + arcRadius * 0.34f, arcRadius * 1.2f);
                }
                if (subtitleScheduled) {
                    // The baseline sits 0.3 of the reserved room above the bottom, and the
                    // subtitle is drawn only when the dial was big enough to keep it.
                    canvas.drawText(fitText(subtitlePaint, subtitle, availableWidth), cx, top + availableHeight - subtitleHeight * 0.3f, subtitlePaint);
                }
                return;
            }
            case "big": {
                // Needs at least 140 by 70 dp, or the fallback draws.
                if (availableWidth < toDp(140f) || availableHeight < toDp(70f)) {
                    break;
                }
                float barThickness = toDp(4f);
                float subtitleGap = toDp(10f);
                // Height left for the number after the subtitle room, the 4dp bar, and one 10dp
                // gap, or two gaps when a subtitle sits below the bar.
                float effectiveHeight = availableHeight - subtitleHeight - barThickness
                        - (subtitleHeight > 0f ? 2 : 1) * subtitleGap;
                // A badge is sized only for counts above 0: at most 26dp and 24 percent of the
                // height. Its diameter plus 12dp is kept clear on the right.
                float badgeRadius = badge > 0 ? Math.min(toDp(26f), effectiveHeight * 0.24f) : 0f;
                float reservedRight = badgeRadius > 0f ? badgeRadius * 2f + toDp(12f) : 0f;
                float innerWidth = availableWidth - reservedRight;
                float rowRight = left + availableWidth;

                // The number is centered vertically in the effective height and left-aligned at
                // the content edge.
                float speedCenterY = top + effectiveHeight / 2f;
                if (showUnit) {
                    valuePaint.setTypeface(UiStyle.getDigitsTypeface(getContext(), Typeface.create(Typeface.DEFAULT, Typeface.NORMAL), false));
                    // Size is capped at 92 percent of the height and at 140sp, and shrunk so the
                    // number takes at most 72 percent of the width left of the badge.
                    valuePaint.setTextSize(fitTextSize(valuePaint, valueText, Math.min(effectiveHeight * 0.92f, toSp(140f)), innerWidth * 0.72f));
                    valuePaint.setColor(valueTextColor());
                    valuePaint.setAlpha(Math.round(alpha * 255f));
                    valuePaint.setTextAlign(Paint.Align.LEFT);
                    float baseline = speedCenterY + valuePaint.getTextSize() * 0.36f;
                    canvas.drawText(valueText, left, baseline, valuePaint);
                    float valueWidth = valuePaint.measureText(valueText);
                    valuePaint.setTextAlign(Paint.Align.CENTER);
                    valuePaint.setAlpha(255);
                    unitPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText("km/h", left + valueWidth + toDp(6f), baseline, unitPaint);
                    unitPaint.setTextAlign(Paint.Align.CENTER);
                } else {
                    // Without the unit, the plain text is centered over the full width and ignores
                    // the badge space.
                    drawValueText(canvas, left + availableWidth / 2f, top + effectiveHeight / 2f, availableWidth);
                }
                if (badgeRadius > 0f) {
                    // The badge sits in the top right corner, 2dp below the top.
                    float badgeCx = rowRight - badgeRadius;
                    float badgeCy = top + badgeRadius + toDp(2f);
                    dotPaint.setStyle(Paint.Style.FILL);
                    dotPaint.setColor(0xFFFFFFFF);
                    canvas.drawCircle(badgeCx, badgeCy, badgeRadius, dotPaint);
                    dotPaint.setStyle(Paint.Style.STROKE);
                    // The ring stroke is 22 percent of the radius, on a circle 11 percent smaller,
                    // so the stroke spans from 0.78 to 1.0 of the radius and its outer edge meets
                    // the white disc's edge.
                    dotPaint.setStrokeWidth(badgeRadius * 0.22f);
                    dotPaint.setColor(0xFFD2553F);
                    canvas.drawCircle(badgeCx, badgeCy, badgeRadius - badgeRadius * 0.11f, dotPaint);
                    dotPaint.setStyle(Paint.Style.FILL);
                    tickTextPaint.setTextSize(badgeRadius * 0.8f);
                    tickTextPaint.setColor(0xFF1A2118);
                    tickTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
                    canvas.drawText(String.valueOf(badge), badgeCx, badgeCy + tickTextPaint.getTextSize() * 0.36f, tickTextPaint);
                    // Back to the regular face so tick labels drawn by other styles are not bold.
                    tickTextPaint.setTypeface(Typeface.DEFAULT);
                }
                // The progress bar sits one gap below the number area.
                float barTop = top + effectiveHeight + subtitleGap;
                dotPaint.setStyle(Paint.Style.FILL);
                dotPaint.setColor(UiStyle.trackColor);
                canvas.drawRoundRect(left, barTop, left + availableWidth, barTop + barThickness, barThickness / 2f, barThickness / 2f, dotPaint);
                if (speed > 0f) {
                    dotPaint.setColor(arcColor());
                    // The fill is speed/160 of the track; speed 40 on a 320px track fills 80px.
                    canvas.drawRoundRect(left, barTop, left + Math.min(speed, 160f) * availableWidth / 160f, barTop + barThickness, barThickness / 2f, barThickness / 2f, dotPaint);
                }
                if (!subtitle.isEmpty()) {
                    // Left-aligned here to match the number, then back to centered.
                    subtitlePaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(fitText(subtitlePaint, subtitle, availableWidth), left, top + availableHeight - subtitleHeight * 0.3f, subtitlePaint);
                    subtitlePaint.setTextAlign(Paint.Align.CENTER);
                }
                return;
            }
            case "semi": {
                // Reserve room above the band for the tick labels and below it for the unit.
                tickTextPaint.setTextSize(toSp(11f));
                WidgetUtils.refreshColors();
                tickTextPaint.setColor(WidgetUtils.colorTertiary);
                // 1.8 text heights above the band are kept for labels, and 1.7 unit heights below
                // the center for the unit.
                float tickReserve = tickTextPaint.getTextSize() * 1.8f;
                float unitReserve = unitPaint.getTextSize() * 1.7f;
                // Side room so the outermost tick labels stay inside the view.
                float horizontalNeed = tickTextPaint.measureText("160") / 2f + tickTextPaint.getTextSize() * 0.9f + toDp(4f);
                float effectiveHeight = availableHeight - tickReserve - unitReserve - subtitleHeight;
                // The radius is limited by both the side room and the vertical room; below 64dp
                // the fallback draws.
                float bandRadius = Math.min((availableWidth / 2f - horizontalNeed) / 1.055f, effectiveHeight);
                if (bandRadius < toDp(64f)) {
                    break;
                }
                // The band stroke is 11 percent of the radius, at least 8dp.
                float strokeWidth = Math.max(toDp(8f), bandRadius * 0.11f);
                float cx = left + availableWidth / 2f;
                // Vertical space left after the labels, band, unit and subtitle; half of it goes
                // above the block to center it. Example: height 400, reserves 20 and 22, no
                // subtitle and radius 150 leave 208, so cy = top + 104 + 20 + 150 = top + 274.
                float contentBottom = availableHeight - (tickReserve + bandRadius + unitReserve + subtitleHeight);
                float cy = top + contentBottom / 2f + tickReserve + bandRadius;

                arcBounds.set(cx - bandRadius, cy - bandRadius, cx + bandRadius, cy + bandRadius);
                trackPaint.setStrokeWidth(strokeWidth);
                trackPaint.setColor(UiStyle.trackColor);
                // Half circle from 180 degrees (left) clockwise over the top to 360 (right).
                canvas.drawArc(arcBounds, 180f, 180f, false, trackPaint);
                if (speed > 0f) {
                    progressPaint.setStrokeWidth(strokeWidth);
                    progressPaint.setColor(arcColor());
                    // 0 to 160 maps onto 0 to 180 degrees; 80 fills to straight up.
                    canvas.drawArc(arcBounds, 180f, Math.min(speed, 160f) * 180f / 160f, false, progressPaint);
                }

                // Tick marks just inside the band, labels just outside it.
                tickPaint.setStrokeWidth(Math.max(1f, toDp(1.5f)));
                tickPaint.setColor(UiStyle.hintColor);
                float halfStroke = strokeWidth / 2f;
                float bandInner = bandRadius - halfStroke;
                // Ticks are 6dp long and end 4dp inside the band's inner edge.
                float tickOuter = bandInner - toDp(4f);
                float tickInner = tickOuter - toDp(6f);
                float bandOuter = halfStroke + bandRadius;
                // Labels sit 0.9 text heights outside the band's outer edge.
                float labelRadius = tickTextPaint.getTextSize() * 0.9f + bandOuter;
                for (int tick : tickValues) {
                    double radians = Math.toRadians(tick * 180.0 / 160.0 + 180.0);
                    float cosAngle = (float) Math.cos(radians);
                    float sinAngle = (float) Math.sin(radians);
                    canvas.drawLine(cx + cosAngle * tickOuter, cy + sinAngle * tickOuter,
                            cx + cosAngle * tickInner, cy + sinAngle * tickInner, tickPaint);
                    canvas.drawText(String.valueOf(tick),
                            cx + cosAngle * labelRadius, cy + sinAngle * labelRadius + tickTextPaint.getTextSize() * 0.35f, tickTextPaint);
                }

                // Short radial mark at the target speed.
                if (target > 0 && target <= 160) {
                    double radians = Math.toRadians(target * 180.0 / 160.0 + 180.0);
                    float cosAngle = (float) Math.cos(radians);
                    float sinAngle = (float) Math.sin(radians);
                    // The mark runs from 3dp inside the band to 3dp outside it.
                    float markInner = bandInner - toDp(3f);
                    float markOuter = toDp(3f) + bandOuter;
                    needlePaint.setStrokeWidth(toDp(3f));
                    needlePaint.setColor(UiStyle.iconTint);
                    canvas.drawLine(cx + cosAngle * markInner, cy + sinAngle * markInner,
                            cx + cosAngle * markOuter, cy + sinAngle * markOuter, needlePaint);
                }

                if (showUnit) {
                    valuePaint.setTypeface(UiStyle.getDigitsTypeface(getContext(), Typeface.DEFAULT_BOLD, false));
                    // The number is up to 62 percent of the radius tall and 1.5 tick radii wide
                    // and sits just above the center; the unit goes just below it.
                    valuePaint.setTextSize(fitTextSize(valuePaint, valueText, bandRadius * 0.62f, tickOuter * 1.5f));
                    valuePaint.setColor(valueTextColor());
                    valuePaint.setAlpha(Math.round(alpha * 255f));
                    canvas.drawText(valueText, cx, cy - bandRadius * 0.08f, valuePaint);
                    valuePaint.setAlpha(255);
                    canvas.drawText("km/h", cx, cy + unitPaint.getTextSize() * 1.2f, unitPaint);
                } else {
                    valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
                    // Plain text is drawn here directly rather than through drawValueText, with
                    // its own width limit and a position above the center.
                    valuePaint.setTextSize(fitTextSize(valuePaint, valueText, toSp(18f), tickOuter * 1.6f));
                    WidgetUtils.refreshColors();
                    valuePaint.setColor(WidgetUtils.colorSecondary);
                    canvas.drawText(valueText, cx, cy - bandRadius * 0.15f, valuePaint);
                }
                if (!subtitle.isEmpty()) {
                    // The subtitle goes below the unit reserve.
                    canvas.drawText(fitText(subtitlePaint, subtitle, availableWidth), cx, cy + unitReserve + subtitleHeight * 0.72f, subtitlePaint);
                }
                return;
            }
            case "ring": {
                // The radius is reduced by half the stroke so the track stays inside the view.
                float outerRadius = Math.min(availableWidth / 2f, (availableHeight - subtitleHeight) / 2f) * 0.94f;
                float arcWidth = Math.max(toDp(8f), outerRadius * 0.15f);
                float radius = outerRadius - arcWidth / 2f;
                // Below a 46dp radius the fallback draws.
                if (radius < toDp(46f)) {
                    break;
                }
                float cx = left + availableWidth / 2f;
                float contentHeight = (availableHeight - subtitleHeight) / 2f;
                // Centered in the height above the subtitle, then moved down by 6 percent of the
                // radius.
                float cy = top + contentHeight + radius * 0.06f;

                arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
                trackPaint.setStrokeWidth(arcWidth);
                trackPaint.setColor(UiStyle.trackColor);
                // A 270-degree track from 135 (lower left) clockwise over the top to 45 (lower
                // right); this style draws no ticks.
                canvas.drawArc(arcBounds, 135f, 270f, false, trackPaint);
                if (speed > 0f) {
                    progressPaint.setStrokeWidth(arcWidth);
                    progressPaint.setColor(arcColor());
                    // Speed 80 sweeps 135 degrees, up to straight up at 270.
                    canvas.drawArc(arcBounds, 135f, Math.min(speed, 160f) * 270f / 160f, false, progressPaint);
                }
                if (target > 0 && target <= 160) {
                    double radians = Math.toRadians(target * 270.0 / 160.0 + 135.0);
                    float cosAngle = (float) Math.cos(radians);
                    float sinAngle = (float) Math.sin(radians);
                    // Radial distances of the target mark's ends, 3dp beyond each edge of the
                    // stroke.
                    float innerX = radius - arcWidth / 2f - toDp(3f);
                    float outerX = radius + arcWidth / 2f + toDp(3f);
                    needlePaint.setStrokeWidth(toDp(3f));
                    needlePaint.setColor(UiStyle.iconTint);
                    canvas.drawLine(cx + cosAngle * innerX, cy + sinAngle * innerX, cx + cosAngle * outerX, cy + sinAngle * outerX, needlePaint);
                }

                // Number centered in the ring, with the unit stacked under it.
                float innerRadius = radius - arcWidth / 2f;
                if (showUnit) {
                    valuePaint.setTypeface(UiStyle.getDigitsTypeface(getContext(), Typeface.DEFAULT_BOLD, false));
                    // The number fits inside the ring's inner edge: up to 78 percent of the inner
                    // radius tall and 1.4 times it wide.
                    valuePaint.setTextSize(fitTextSize(valuePaint, valueText, innerRadius * 0.78f, innerRadius * 1.4f));
                    valuePaint.setColor(valueTextColor());
                    valuePaint.setAlpha(Math.round(alpha * 255f));
                    canvas.drawText(valueText, cx, cy + valuePaint.getTextSize() * 0.28f, valuePaint);
                    valuePaint.setAlpha(255);
                    // The unit sits 1.5 unit heights below the number's baseline.
                    canvas.drawText("km/h", cx, cy + valuePaint.getTextSize() * 0.28f + unitPaint.getTextSize() * 1.5f, unitPaint);
                } else {
                    drawValueText(canvas, cx, cy, innerRadius * 1.6f);
                }
                if (!subtitle.isEmpty()) {
                    canvas.drawText(fitText(subtitlePaint, subtitle, availableWidth), cx, top + availableHeight - subtitleHeight * 0.3f, subtitlePaint);
                }
                return;
            }
            default: {
                // Needs 120 by 44 dp, or the fallback draws.
                if (availableWidth < toDp(120f) || availableHeight < toDp(44f)) {
                    break;
                }
                // The bar is 13 percent of the height, kept between 6 and 16 dp.
                float barHeight = Math.max(toDp(6f), Math.min(toDp(16f), availableHeight * 0.13f));
                float segmentGap = Math.max(toDp(2f), 0.008f * availableWidth);
                // 20 segments share the width with 19 gaps; 400px with a 4px gap gives (400 - 76)
                // / 20 = 16.2px segments.
                float segmentWidth = (availableWidth - segmentGap * 19f) / 20f;
                // A speed of 0 or below lights no segments.
                int activeSegments = speed <= 0f ? 0 : (int) Math.ceil(Math.min(speed, 160f) * 20f / 160f);
                float radius = Math.min(barHeight / 3f, toDp(3f));
                dotPaint.setStyle(Paint.Style.FILL);
                for (int index = 0; index < 20; index++) {
                    // pos runs from 0 to 1 across the segments.
                    float pos = index / 19f;
                    float segLeft = left + index * (segmentWidth + segmentGap);
                    if (index < activeSegments) {
                        // Shading starts past 55 percent: segments 0 to 10 keep the highlight
                        // color, segment 11 mixes about 6 percent toward iconTint, and segment 19
                        // is fully iconTint. Over limit or offline uses one flat color instead.
                        float ramp = Math.max(0f, (pos - 0.55f) / 0.45f);
                        int fill = overLimit ? UiStyle.hintColor : offline ? UiStyle.iconTint : mixColor(UiStyle.highlightColor, UiStyle.iconTint, ramp);
                        dotPaint.setColor(fill);
                    } else {
                        dotPaint.setColor(UiStyle.trackColor);
                    }
                    canvas.drawRoundRect(segLeft, top, segLeft + segmentWidth, top + barHeight, radius, radius, dotPaint);
                }
                if (target > 0 && target <= 160) {
                    // The target mark is at target/160 of the width and is a short tick from 3 to
                    // 7dp below the bar.
                    float x = target * availableWidth / 160f + left;
                    needlePaint.setStrokeWidth(toDp(3f));
                    needlePaint.setColor(UiStyle.iconTint);
                    canvas.drawLine(x, top + barHeight + toDp(3f), x, top + barHeight + toDp(7f), needlePaint);
                }
                // The text area starts 8dp below the bar and runs to the bottom.
                float textTop = top + barHeight + toDp(8f);
                float bottom = top + availableHeight;
                float contentHeight = bottom - textTop;
                // When the box is wider than 2.6 times its text height, the reading and subtitle
                // go side by side; otherwise they are stacked.
                if (availableWidth > contentHeight * 2.6f) {
                    // Wide layout: reading on the left, subtitle right-aligned beside it.
                    float targetTextSize = Math.min(contentHeight * 0.9f, toSp(72f));
                    float textY = textTop + contentHeight / 2f;
                    float valueRowWidth;
                    if (showUnit) {
                        valuePaint.setTypeface(UiStyle.getDigitsTypeface(getContext(), Typeface.DEFAULT_BOLD, false));
                        valuePaint.setTextSize(fitTextSize(valuePaint, valueText, targetTextSize, availableWidth * 0.45f));
                        valuePaint.setColor(valueTextColor());
                        valuePaint.setAlpha(Math.round(alpha * 255f));
                        valuePaint.setTextAlign(Paint.Align.LEFT);
                        float baseline = textY + valuePaint.getTextSize() * 0.36f;
                        canvas.drawText(valueText, left, baseline, valuePaint);
                        float valueWidth = valuePaint.measureText(valueText);
                        valuePaint.setTextAlign(Paint.Align.CENTER);
                        valuePaint.setAlpha(255);
                        unitPaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText("km/h", left + valueWidth + toDp(6f), baseline, unitPaint);
                        unitPaint.setTextAlign(Paint.Align.CENTER);
                        // Width of the number, gap and unit, used to find the room left for the
                        // subtitle.
                        valueRowWidth = toDp(6f) + valueWidth + unitPaint.measureText("km/h");
                    } else {
                        valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
                        valuePaint.setTextSize(fitTextSize(valuePaint, valueText, toSp(18f), availableWidth * 0.45f));
                        WidgetUtils.refreshColors();
                        valuePaint.setColor(WidgetUtils.colorSecondary);
                        valuePaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(valueText, left, textY + valuePaint.getTextSize() * 0.35f, valuePaint);
                        valueRowWidth = valuePaint.measureText(valueText);
                        valuePaint.setTextAlign(Paint.Align.CENTER);
                    }
                    if (!subtitle.isEmpty()) {
                        float remainingWidth = availableWidth - valueRowWidth;
                        // The subtitle is shown only if at least 64dp remain after a 16dp margin;
                        // otherwise this layout leaves it out.
                        if (remainingWidth - toDp(16f) >= toDp(64f)) {
                            subtitlePaint.setTextAlign(Paint.Align.RIGHT);
                            // Split at the first " · " into at most two lines, and each line is
                            // shortened to fit on its own.
                            String[] lines = subtitle.split(" \u00b7 ", 2);
                            float subtitleRight = left + availableWidth;
                            float subtitleMaxWidth = remainingWidth - toDp(16f);
                            float lineHeight = subtitlePaint.getTextSize() * 1.35f;
                            // Lines are stacked around textY: with two lines the first baseline
                            // starts half a line height above it, and with one line it sits on it,
                            // each plus the 0.35 centering offset.
                            float firstBaseline = textY - (lines.length - 1) * lineHeight / 2f + subtitlePaint.getTextSize() * 0.35f;
                            for (int index = 0; index < lines.length; index++) {
                                canvas.drawText(fitText(subtitlePaint, lines[index], subtitleMaxWidth), subtitleRight, firstBaseline + index * lineHeight, subtitlePaint);
                            }
                            subtitlePaint.setTextAlign(Paint.Align.CENTER);
                        }
                    }
                    return;
                }
                // Stacked layout: the text block sits above the subtitle room, and below 36dp it
                // falls to the fallback.
                float bodyHeight = contentHeight - subtitleHeight;
                if (bodyHeight >= toDp(36f)) {
                    float cx = left + availableWidth / 2f;
                    float unitLineHeight = unitPaint.getTextSize() * 1.4f;
                    if (showUnit) {
                        valuePaint.setTypeface(UiStyle.getDigitsTypeface(getContext(), Typeface.DEFAULT_BOLD, false));
                        // The number gets the height left after one unit line.
                        float valueHeight = bodyHeight - unitLineHeight;
                        valuePaint.setTextSize(fitTextSize(valuePaint, valueText, Math.min(valueHeight * 0.95f, toSp(110f)), availableWidth * 0.70f));
                        valuePaint.setColor(valueTextColor());
                        valuePaint.setAlpha(Math.round(alpha * 255f));
                        // The number is centered in its share, with the unit one unit line below
                        // its baseline.
                        float baseline = textTop + valueHeight / 2f + valuePaint.getTextSize() * 0.36f;
                        canvas.drawText(valueText, cx, baseline, valuePaint);
                        valuePaint.setAlpha(255);
                        canvas.drawText("km/h", cx, baseline + unitLineHeight, unitPaint);
                    } else {
                        drawValueText(canvas, cx, textTop + bodyHeight / 2f, availableWidth);
                    }
                    if (!subtitle.isEmpty()) {
                        // The subtitle baseline sits 0.3 of its room above the bottom.
                        canvas.drawText(fitText(subtitlePaint, subtitle, availableWidth), cx, bottom - subtitleHeight * 0.30f, subtitlePaint);
                    }
                    return;
                }
                break;
            }
        }

        // The style didn't fit: plain centered reading.
        int color = valueTextColor();
        float cx = left + availableWidth / 2f;
        float bodyHeight = availableHeight - subtitleHeight;
        if (showUnit) {
            valuePaint.setTypeface(UiStyle.getDigitsTypeface(getContext(), Typeface.DEFAULT_BOLD, false));
            // Up to 70 percent of the height above the subtitle room and 96sp, and at most 60
            // percent of the width.
            float fitSize = fitTextSize(valuePaint, valueText, Math.min(0.7f * bodyHeight, toSp(96f)), 0.6f * availableWidth);
            valuePaint.setTextSize(fitSize);
            valuePaint.setColor(color);
            valuePaint.setAlpha(Math.round(alpha * 255f));
            float baseline = top + bodyHeight / 2f + fitSize * 0.36f;
            float valueWidth = valuePaint.measureText(valueText);
            float rowWidth = unitPaint.measureText("km/h") + valueWidth;
            // The row width counts the number, a 6dp gap and the unit, so the pair is centered on
            // cx.
            float startX = cx - (toDp(6f) + rowWidth) / 2f;
            valuePaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(valueText, startX, baseline, valuePaint);
            valuePaint.setTextAlign(Paint.Align.CENTER);
            valuePaint.setAlpha(255);
            unitPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("km/h", startX + valueWidth + toDp(6f), baseline, unitPaint);
            unitPaint.setTextAlign(Paint.Align.CENTER);
        } else {
            // Plain text gets 90 percent of the width.
            drawValueText(canvas, cx, top + bodyHeight / 2f, availableWidth * 0.9f);
        }
        if (!subtitle.isEmpty()) {
            // The subtitle baseline sits 0.35 of its room above the bottom.
            canvas.drawText(fitText(subtitlePaint, subtitle, availableWidth), cx, top + availableHeight - subtitleHeight * 0.35f, subtitlePaint);
        }
    }

}
