/*
 * Draws a north-up dial that rotates by the displayed heading, with rings, 12 ticks, a north
 * marker and satellite dots placed by azimuth and elevation. A fixed heading arrow sits in the
 * centre. setHeading either snaps displayedHeading or starts a ValueAnimator whose HeadingAnimator
 * listener advances it and invalidates. setSats replaces the dot list. The night flag enlarges the
 * marks and adds an "N" label.
 */
package app.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Collections;
import java.util.List;

import app.action.Candidate;
import app.action.MapLaunchHelper;
import app.ui.ScaledContext;
import app.ui.UiStyle;

public final class CompassView extends View {
  private static final long HEADING_ANIM_MS = 300;

  public final boolean night;    // 为 true 时刻度、标记加大并画「N」

  public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint satPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Path markerPath = new Path();
  /**
   * Raw List holding Candidate items; onDraw casts it back to List<Candidate>.
   */
  public List sats = Collections.emptyList();

  public float displayedHeading;    // 补间后表盘真正转到的角
  public float targetHeading = -1f;        // 最新目标航向;< 0 时不画航向箭头
  public ValueAnimator headingAnimator;

  public CompassView(ScaledContext context, boolean night) {
    super(context); this.night = night;
    ringPaint.setStyle(Paint.Style.STROKE); ringPaint.setStrokeWidth(UiStyle.dpToPx(context, 1));
    tickPaint.setStyle(Paint.Style.STROKE); tickPaint.setStrokeWidth(UiStyle.dpToPx(context, 1));
    tickPaint.setStrokeCap(Paint.Cap.ROUND);
    labelPaint.setTextAlign(Paint.Align.CENTER); labelPaint.setFakeBoldText(true);
    labelPaint.setTextSize(UiStyle.dpToPx(context, UiStyle.getTextScale(context) * 9));
  }

  @Override public void onDetachedFromWindow() {
    // Stops a running tween so it no longer writes displayedHeading or invalidates a detached
    // view.
    if (headingAnimator != null) { headingAnimator.cancel(); }
    super.onDetachedFromWindow();
  }

  @Override public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Context ctx = getContext();
    float w = getWidth(), h = getHeight();
    float cx = w / 2f, cy = h / 2f;
    // The 2 dp inset keeps the 1 dp ring stroke inside the view bounds. Views too small for that
    // draw nothing.
    float radius = Math.min(w, h) / 2f - UiStyle.dpToPx(ctx, 2);
    if (radius <= 0) return;

    canvas.save();
    canvas.rotate(-displayedHeading, cx, cy);    // 表盘按航向反向旋转
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(UiStyle.panelColor);
    canvas.drawCircle(cx, cy, radius, fillPaint);
    ringPaint.setColor(UiStyle.borderColor);
    canvas.drawCircle(cx, cy, radius, ringPaint);
    canvas.drawCircle(cx, cy, radius * 2f / 3f, ringPaint);
    canvas.drawCircle(cx, cy, radius / 3f, ringPaint);
    canvas.drawLine(cx - radius, cy, cx + radius, cy, ringPaint);
    float top = cy - radius;
    canvas.drawLine(cx, top, cx, cy + radius, ringPaint);
    float majorLen = UiStyle.dpToPx(ctx, night ? 6 : 4);
    float minorLen = UiStyle.dpToPx(ctx, night ? 3 : 2);
    for (int i = 0; i < 12; i++) {
      boolean major = i % 3 == 0;
      float len = major ? majorLen : minorLen;
      // Subtracting 90° moves index 0 to the top of the dial. With i % 3 == 0 selecting the major
      // length, indices 0, 3, 6 and 9 are the four cardinal ticks.
      double a = Math.toRadians(i * 30 - 90);
      float ca = (float) Math.cos(a);
      float sa = (float) Math.sin(a);
      tickPaint.setColor(major ? UiStyle.disabledColor : UiStyle.hintColor);
      canvas.drawLine(ca * radius + cx, sa * radius + cy,
          ca * (radius - len) + cx, sa * (radius - len) + cy, tickPaint);
    }

    // 顶部朝北的三角标记
    float mh = UiStyle.dpToPx(ctx, night ? 7 : 5);
    float mw = UiStyle.dpToPx(ctx, night ? 7 : 5);
    float my = top + UiStyle.dpToPx(ctx, 1);
    markerPath.reset();
    float halfW = mw / 2f;
    markerPath.moveTo(cx - halfW, my);
    markerPath.lineTo(cx + halfW, my);
    float tipY = my + mh;
    markerPath.lineTo(cx, tipY);
    markerPath.close();
    fillPaint.setColor(UiStyle.emphasisColor);
    canvas.drawPath(markerPath, fillPaint);
    if (night) {
      labelPaint.setColor(UiStyle.emphasisColor);
      // The baseline is one text size below the triangle tip plus 1 dp, so the letter hangs just
      // under the marker.
      canvas.drawText("N", cx, labelPaint.getTextSize() + tipY + UiStyle.dpToPx(ctx, 1), labelPaint);
    }

    // 卫星:仰角越高越靠近圆心,信号越强点越大
    float dotR = UiStyle.dpToPx(ctx, 2.2f);
    for (Candidate sat : (List<Candidate>) sats) {
      // Elevation is clamped to 0–90. Example: elevation 45 gives (1 - 0.5) × radius, half way to
      // the edge; 90 puts the dot at the centre, and 0 or less puts it on the rim.
      float dist = (1f - Math.max(0f, Math.min(90f, sat.elevation)) / 90f) * radius;
      double ang = Math.toRadians(sat.azimuth - 90f);
      double d = dist;
      float sx = (float) (Math.cos(ang) * d + cx);
      float sy = (float) (Math.sin(ang) * d + cy);
      float extra = UiStyle.dpToPx(ctx, 2);
      // Signal strength cn0 maps linearly from 15 to 45 onto 0–1. Example: cn0 30 gives 0.5 × 2 dp
      // + 2.2 dp = 3.2 dp; at or below 15 the dot stays 2.2 dp.
      float r = Math.max(0f, Math.min(1f, (sat.cn0 - 15f) / 30f)) * extra + dotR;
      if (sat.usedInFix) {
        satPaint.setStyle(Paint.Style.FILL);
        satPaint.setColor(UiStyle.emphasisColor);
      } else {
        satPaint.setStyle(Paint.Style.STROKE);
        satPaint.setStrokeWidth(UiStyle.dpToPx(ctx, 1));
        satPaint.setColor(UiStyle.hintColor);
      }
      canvas.drawCircle(sx, sy, r, satPaint);
    }
    // Restoring before the arrow keeps the arrow upright while the dial beneath it rotates.
    canvas.restore();

    // 中心航向箭头,不随表盘旋转
    if (targetHeading >= 0) {
      float al = UiStyle.dpToPx(ctx, night ? 12 : 8);
      float aw = UiStyle.dpToPx(ctx, night ? 9 : 6);
      markerPath.reset();
      float halfL = al / 2f;
      markerPath.moveTo(cx, cy - halfL);
      float halfAw = aw / 2f;
      float bottom = cy + halfL;
      markerPath.lineTo(cx + halfAw, bottom);
      // The rear point sits 1.5 or 2.5 dp above the base corners, notching the arrow's tail.
      markerPath.lineTo(cx, bottom - UiStyle.dpToPx(ctx, night ? 2.5f : 1.5f));
      markerPath.lineTo(cx - halfAw, bottom);
      markerPath.close();
      fillPaint.setColor(UiStyle.accentColor);
      canvas.drawPath(markerPath, fillPaint);
    }
  }

  // 新航向:差值小于 0.5° 直接到位,否则从当前角补间过去
  public void setHeading(float degrees) {
    // A negative input hides the arrow through targetHeading = -1 but still sends the dial toward
    // 0.
    float target = degrees < 0 ? 0f : MapLaunchHelper.normalizeAngle(degrees);
    boolean wasInvalid = targetHeading < 0;
    targetHeading = degrees < 0 ? -1f : target;
    // The first valid heading after an invalid one snaps instead of spinning up from 0, but only
    // while displayedHeading is still exactly 0.
    if (wasInvalid && degrees >= 0 && displayedHeading == 0f) { displayedHeading = target; invalidate(); return; }
    float cur = displayedHeading;
    float delta = MapLaunchHelper.angleDiff(cur, target);
    if (Math.abs(delta) < 0.5f) { displayedHeading = target; invalidate(); return; }
    // Cancelling first avoids two listeners writing displayedHeading at once. The new tween starts
    // from the angle currently shown, even mid-animation.
    if (headingAnimator != null) { headingAnimator.cancel(); }
    headingAnimator = ValueAnimator.ofFloat(0f, 1f);
    headingAnimator.setDuration(HEADING_ANIM_MS);
    headingAnimator.setInterpolator(new DecelerateInterpolator());
    headingAnimator.addUpdateListener(new HeadingAnimator(this, cur, delta));
    headingAnimator.start();    // HeadingAnimator#onAnimationUpdate 内自 invalidate
  }

  // 卫星列表,null 视为空
  public void setSats(List<Candidate> list) {
    sats = list == null ? Collections.emptyList() : list; invalidate();
  }
}
