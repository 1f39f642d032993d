/*
 * Draws an optional vertical gradient background covered with a cached field of jittered, rounded
 * four-sided shapes that grow more opaque toward the bottom. It then optionally draws a clock
 * inside clockArea: sixty ticks laid on a rectangle, large digital hours and minutes, analog hands
 * and a Chinese date line. onDraw lazily builds a PetStyle from the registry entry for themeKey
 * and the current dark mode. It reuses that style's paints, shape lists and cached size across
 * frames. Every onDraw ends with scheduleTick, which posts ticker just after the next minute
 * boundary while the view is attached and shown and has a clock area; detaching or hiding the view
 * cancels it.
 */
package app.pet;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;
import java.util.Random;

import app.launcher.AppUtils;
import app.launcher.TaskRunner;
import app.ui.ScaledContext;
import app.ui.UiStyle;

/** 钟表视图：可选的渐变菱形背景，以及刻度、数字时间、指针和日期 */
public final class ClockView extends View {
    /**
     * Posted only by scheduleTick, which first removes it, and also removed on detach and when
     * hidden, so at most one post of it is pending.
     */
    public final TaskRunner ticker = new TaskRunner(this, 6);
    public final String themeKey;
    /**
     * Region for the clock face in view coordinates; while it is null, neither the face is drawn
     * nor the ticker scheduled.
     */
    public RectF clockArea;
    /**
     * Cached style, rebuilt in onDraw when null or when the dark-mode flag differs from
     * lastDarkMode; its lists and pulseFrame/blinkFrame also cache the background shapes.
     */
    public PetStyle theme;
    public boolean lastDarkMode;
    public boolean showBackground = true;
    public boolean showClockFace = true;
    public ClockView(ScaledContext context, String themeKey) {
        super(context);
        this.themeKey = themeKey;
    }
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean darkMode = UiStyle.themeConfig.isDark;
        if (theme == null || darkMode != lastDarkMode) {
            theme = new PetStyle(PetRegistry.findPet(themeKey).faceImage, darkMode);
            lastDarkMode = darkMode;
        }
        PetStyle petStyle = theme;
        if (showBackground) {
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            Paint fillPaint = petStyle.fillPaint;
            // The gradient runs from baseColor at the top to borderColor at the bottom. The shader
            // is cleared right after, so later fills with this paint, such as the hand hub, use a
            // plain color.
            fillPaint.setShader(new LinearGradient(0f, 0f, 0f, viewHeight, petStyle.baseColor, petStyle.borderColor, Shader.TileMode.CLAMP));
            canvas.drawRect(0f, 0f, viewWidth, viewHeight, fillPaint);
            fillPaint.setShader(null);
            // pulseFrame and blinkFrame hold the width and height the shapes were built for, so
            // the grid is rebuilt only when the size differs from the cached one.
            if (viewWidth != petStyle.pulseFrame || viewHeight != petStyle.blinkFrame) {
                petStyle.pulseFrame = viewWidth;
                petStyle.blinkFrame = viewHeight;
                petStyle.effects.clear();
                petStyle.sparks.clear();
                // Cells scale with the larger side. For a 420 by 840 view the cell is 200 px, rows
                // step 164 px, and each corner is pulled 25.6 px (1.6 times the 16 px spark
                // radius) toward the cell center.
                float gridCellSize = Math.max(viewWidth, viewHeight) / 4.2f;
                float sparkRadius = gridCellSize * 0.08f;
                Paint outlinePaint = petStyle.bodyPaint;
                // The corner rounding is set on the shared body paint only here, so it persists
                // through the following frames that keep the same size.
                outlinePaint.setPathEffect(new CornerPathEffect(gridCellSize * 0.3f));
                // A fixed seed makes the jitter identical each time the grid is rebuilt, so
                // returning to an earlier size yields the same pattern.
                Random random = new Random(20261028L);
                int row = 0;
                // Rows start at 28% of the height and run one cell past the bottom. Odd rows shift
                // half a cell right, and columns start one cell left of zero so the staggered
                // pattern reaches both edges.
                for (float y = viewHeight * 0.28f; y < viewHeight + gridCellSize; y += gridCellSize * 0.82f) {
                    for (float x = -gridCellSize + row % 2 * gridCellSize * 0.5f; x < viewWidth + gridCellSize; x += gridCellSize) {
                        float[] cornerPoints = {
                                x, y,
                                x + gridCellSize, y,
                                x + gridCellSize, y + gridCellSize * 0.82f,
                                x, y + gridCellSize * 0.82f
                        };
                        float cellCenterX = x + gridCellSize / 2f;
                        // 0.41 is half of the 0.82 row height, giving the vertical middle of the
                        // cell.
                        float cellCenterY = y + gridCellSize * 0.41f;
                        // 每个角随机抖动后再向格子中心收缩一点，形成菱形块
                        float[] diamondPoints = new float[8];
                        for (int point = 0; point < 8; point += 2) {
                            float cornerX = cornerPoints[point] + (random.nextFloat() - 0.5f) * gridCellSize * 0.3f;
                            float cornerY = cornerPoints[point + 1] + (random.nextFloat() - 0.5f) * gridCellSize * 0.24f;
                            float deltaX = cellCenterX - cornerX;
                            float deltaY = cellCenterY - cornerY;
                            // Dividing by the distance gives a unit vector, so every corner moves
                            // the same 1.6 times sparkRadius inward whatever its jitter;
                            // horizontal jitter spans ±15% of a cell and vertical jitter ±12%.
                            float distance = (float) Math.hypot(deltaX, deltaY);
                            diamondPoints[point] = cornerX + deltaX / distance * sparkRadius * 1.6f;
                            diamondPoints[point + 1] = cornerY + deltaY / distance * sparkRadius * 1.6f;
                        }
                        Path diamond = new Path();
                        diamond.moveTo(diamondPoints[0], diamondPoints[1]);
                        diamond.lineTo(diamondPoints[2], diamondPoints[3]);
                        diamond.lineTo(diamondPoints[4], diamondPoints[5]);
                        diamond.lineTo(diamondPoints[6], diamondPoints[7]);
                        diamond.close();
                        petStyle.effects.add(diamond);
                        // The cell center's y is stored at the same index as its path and later
                        // sets that shape's opacity.
                        petStyle.sparks.add(Float.valueOf(cellCenterY));
                    }
                    row++;
                }
            }
            Paint outlinePaint = petStyle.bodyPaint;
            outlinePaint.setStyle(Paint.Style.FILL);
            // Opacity rises linearly from 0 at 30% of the height to full at the bottom. In a 1000
            // px view, a shape centered at y 650 gets (650-300)/700 = 0.5, so half of glowColor's
            // alpha; intensities of 0.02 or less are skipped.
            float visibleStart = viewHeight * 0.3f;
            float visibleRange = viewHeight - visibleStart;
            int stableColor = petStyle.glowColor;
            // The alpha is shifted out unsigned so it stays in 0 to 255 and can be rescaled, then
            // recombined with the untouched RGB bits.
            int baseAlpha = stableColor >>> 24;
            int rgb = stableColor & 0x00FFFFFF;
            // 越靠下的菱形越不透明
            for (int i = 0; i < petStyle.effects.size(); i++) {
                float intensity = Math.max(0f, Math.min(1f, (((Float) petStyle.sparks.get(i)).floatValue() - visibleStart) / visibleRange));
                if (intensity <= 0.02f) {
                    continue;
                }
                outlinePaint.setColor(Math.round(baseAlpha * intensity) << 24 | rgb);
                canvas.drawPath((Path) petStyle.effects.get(i), outlinePaint);
            }
        }
        if (showClockFace && clockArea != null) {
            Calendar calendar = Calendar.getInstance();
            float scale = getResources().getDisplayMetrics().density;
            boolean brightBackground = showBackground;
            int inactiveTextColor = UiStyle.inactiveTextColor;
            int disabledColor = UiStyle.disabledColor;
            // The margin is 7% of the shorter side. The date font is 7% of the height, capped at
            // 18 dp but at least 11 dp, and two font heights are reserved below the face for the
            // date.
            float margin = Math.min(clockArea.width(), clockArea.height()) * 0.07f;
            float dynamicSize = Math.min(18f * scale, clockArea.height() * 0.07f);
            float maxFontSize = Math.max(11f * scale, dynamicSize);
            float innerWidth = clockArea.width() - margin * 2f;
            float innerHeight = clockArea.height() - margin * 2f;
            // radius is the face height: the smaller of 60% of the inner width and the height left
            // after the date band. Faces under 40 dp are not drawn at all.
            float radius = Math.min(0.6f * innerWidth, innerHeight - maxFontSize * 2f);

            if (!(radius < scale * 40f)) {
                float left = clockArea.left + margin;
                // Centers the face plus the two-font-high date band vertically in clockArea.
                float top = clockArea.top + (clockArea.height() - (maxFontSize * 2f + radius)) / 2f;
                float halfWidth = innerWidth / 2f;
                float centerX = left + halfWidth;
                // Ticks lie on a rectangle as wide as the inner area and radius tall, so its
                // half-height is radius / 2.
                float halfHeight = radius / 2f;
                float centerY = top + halfHeight;
                // === 取色 ===
                int faceColor = !brightBackground ? (disabledColor & 0x00FFFFFF) | 0x88000000 : petStyle.faceColor;
                int ca = !brightBackground ? (inactiveTextColor & 0x00FFFFFF) | 0x55000000 : petStyle.shineColor;
                int caOriginal = brightBackground ? petStyle.accentColor : inactiveTextColor;
                int cbOriginal = brightBackground ? petStyle.textColor : disabledColor;
                Paint strokePaint = petStyle.strokePaint;
                strokePaint.setColor(faceColor);
                Paint textPaint = petStyle.textPaint;
                textPaint.setTypeface(UiStyle.getTypeface(false));
                textPaint.setColor(faceColor);
                textPaint.setTextSize(radius * 0.085f);
                // 刻度沿矩形边缘分布
                for (int tick = 0; tick < 60; tick++) {
                    double angle = Math.toRadians(tick * 6);
                    float sinA = (float) Math.sin(angle);
                    // Cosine is negated so that tick 0 points up, because y grows downward on
                    // screen.
                    float cosA = (float) (-Math.cos(angle));
                    // The ray from the center is cut at whichever rectangle side it reaches first,
                    // and near-zero components use Float.MAX_VALUE instead of dividing by zero. At
                    // tick 15 (90°), sinA is 1 and cosA about 0, so the point is centerX +
                    // halfWidth, centerY. At tick 0 the point is centerX, centerY - halfHeight.
                    float tX = Math.abs(sinA) < 0.0001d ? Float.MAX_VALUE : halfWidth / Math.abs(sinA);
                    float absCos = Math.abs(cosA);
                    float diff = absCos < 0.0001d ? Float.MAX_VALUE : halfHeight / absCos;
                    float absDist = Math.min(tX, diff);
                    float x = (sinA * absDist) + centerX;
                    float y2 = (absDist * cosA) + centerY;
                    boolean majorTick = tick % 5 == 0;
                    float tickLength = (majorTick ? 0.08f : 0.04f) * radius;
                    strokePaint.setStrokeWidth(Math.max(1f, (majorTick ? 0.014f : 0.009f) * radius));
                    // Ticks are drawn inward from the edge point; every fifth is longer and
                    // thicker, and the stroke is never under 1 px.
                    canvas.drawLine(x, y2, x - (sinA * tickLength), y2 - (tickLength * cosA), strokePaint);
                    if (tick % 15 == 0) {
                        String text = tick == 0 ? "12" : tick == 15 ? "3" : tick == 30 ? "6" : "9";
                        // Labels at the four quarter ticks sit 0.17 radius further inward. Adding
                        // 0.36 of the text size to the baseline roughly centers the digits
                        // vertically.
                        float labelY = y2 - (cosA * radius * 0.17f);
                        canvas.drawText(text, (x - (sinA * radius * 0.17f)), (textPaint.getTextSize() * 0.36f) + labelY, textPaint);
                    }
                }
                int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                int minuteOfHour = calendar.get(Calendar.MINUTE);
                Typeface customTypeface = UiStyle.customTypeface;
                // A custom typeface from UiStyle, when set, replaces the PetStyle default for the
                // digital time.
                textPaint.setTypeface(customTypeface == null ? PetStyle.typeface : customTypeface);
                textPaint.setColor(ca);
                textPaint.setTextSize(radius * 0.72f);
                textPaint.setTextScaleX(0.82f);
                float timeWidth = radius * 0.1f;
                String hourText = hourOfDay < 10 ? AppUtils.concatInt("0", hourOfDay) : String.valueOf(hourOfDay);
                String minuteText = minuteOfHour < 10 ? AppUtils.concatInt("0", minuteOfHour) : String.valueOf(minuteOfHour);
                float timeWidthTotal = textPaint.measureText(hourText) + textPaint.measureText(minuteText) + timeWidth;
                // Shrinks the digits proportionally so the hours, the gap and the minutes fit in
                // 78% of the inner width. For example, a 300 px total with a 300 px inner width
                // scales the size by 234/300 = 0.78.
                if (timeWidthTotal > innerWidth * 0.78f) {
                    textPaint.setTextSize((textPaint.getTextSize() * innerWidth * 0.78f) / timeWidthTotal);
                }
                float timeTextY = (textPaint.getTextSize() * 0.36f) + centerY;
                textPaint.setTextAlign(Paint.Align.RIGHT);
                // Hours are right-aligned and minutes left-aligned on either side of a gap of 0.1
                // radius centered on centerX.
                canvas.drawText(hourText, centerX - (timeWidth / 2f), timeTextY, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(minuteText, (timeWidth / 2f) + centerX, timeTextY, textPaint);
                // Alignment and scale are reset because the same paint draws the centered date
                // next and is reused on later frames.
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextScaleX(1f);
                strokePaint.setColor(caOriginal);
                int minute = minuteOfHour;
                // The hour hand moves continuously, at 30° per hour plus the minute fraction. At
                // 3:30 it points at (3 + 0.5) × 30 = 105°, and hour 15 becomes 3 through the
                // modulo.
                double hourAngle = Math.toRadians(((minute / 60d) + (hourOfDay % 12)) * 30d);
                double minuteAngle = Math.toRadians(minute * 6);
                strokePaint.setStrokeWidth(Math.max(2f, radius * 0.05f));
                canvas.drawLine(centerX, centerY, ((float) Math.sin(hourAngle) * radius * 0.3f) + centerX, centerY - ((float) Math.cos(hourAngle) * radius * 0.3f), strokePaint);
                float hubRadius = radius * 0.035f;
                strokePaint.setStrokeWidth(Math.max(2f, hubRadius));
                // The minute hand runs from a short tail 0.06 radius behind the center to 0.47
                // radius ahead, longer than the 0.3 radius hour hand. The hub circle drawn next
                // covers where the hands meet.
                canvas.drawLine(centerX - ((float) Math.sin(minuteAngle) * radius * 0.06f), ((float) Math.cos(minuteAngle) * radius * 0.06f) + centerY, ((float) Math.sin(minuteAngle) * radius * 0.47f) + centerX, centerY - ((float) Math.cos(minuteAngle) * radius * 0.47f), strokePaint);
                Paint fillPaint = petStyle.fillPaint;
                fillPaint.setColor(caOriginal);
                canvas.drawCircle(centerX, centerY, Math.max(2f, hubRadius), fillPaint);
                textPaint.setTypeface(UiStyle.getTypeface(false));
                textPaint.setColor(cbOriginal);
                textPaint.setTextSize(maxFontSize);
                String[] weekdays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
                // Calendar months start at 0, hence the +1, and DAY_OF_WEEK runs from 1 for Sunday
                // to 7, hence the -1 index. The date line sits 1.45 font heights below the bottom
                // of the face.
                canvas.drawText((calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日  " + weekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1], centerX, (maxFontSize * 1.45f) + (top + radius), textPaint);
            }
        }
        // Rescheduling on every draw keeps a single pending tick aligned to the next minute, even
        // after redraws that happen earlier.
        scheduleTick();
    }
    public void setClockArea(RectF rect) {
        // An equal rectangle returns early, skipping a redundant invalidate and reschedule.
        if (Objects.equals(rect, clockArea)) {
            return;
        }
        clockArea = rect;
        invalidate();
        scheduleTick();
    }
//    ===== 下面是刷新相关方法 =====
    public final void scheduleTick() {
        // Removing first means repeated calls never stack several pending ticks.
        removeCallbacks(ticker);
        
        // 只有当存在时钟区域且时钟面板可见时，启动刷新计时器
        if (clockArea != null && showClockFace && isAttachedToWindow()) {
            if (isShown()) {
                // 当前时间距离下一分钟的时间差（毫秒）
                long millisecondsUntilNextMinute = 60000L - (System.currentTimeMillis() % 60000L);
                // 在下一分钟开始后 50ms 刷新
                postDelayed(ticker, millisecondsUntilNextMinute + 50L);
            }
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancels the pending tick so nothing stays posted for a detached view.
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
    @Override
    public final void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // 当视图可见性发生变化时，处理刷新逻辑
        if (isVisible) {
            // Becoming visible only invalidates; the onDraw that follows calls scheduleTick, which
            // restarts the timer.
            invalidate();
        } else {
            // A hidden view drops its pending tick, and scheduleTick also declines to post while
            // isShown is false.
            removeCallbacks(ticker);
        }
    }
}
