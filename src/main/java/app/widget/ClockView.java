/*
 * Shows the current time, the Gregorian date and, optionally, a lunar date line, stacked
 * vertically with sizes chosen by the half flag. updateTexts fills all three rows. The constructor
 * and onAttachedToWindow call it, and the time broadcasts registered on attach drive later
 * refreshes. The lunar line is computed at most once per calendar day, keyed by lunarDate.
 * onMeasure hides that row when its text is empty or the height is too small. onLayout shifts all
 * rows up to centre the visible time digits.
 */
package app.widget;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrerex.launcher.YecaiApp;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;

import app.action.EventForwarder;
import app.action.MapLaunchHelper;
import app.launcher.EventReceiver;
import app.ui.ScaledContext;
import app.ui.UiStyle;

/** 模块「时钟」:时间与阳历日期;开启农历且高度够时再显示农历行。 */
public final class ClockView extends LinearLayout {
  public final TextView timeText, dateText, lunarText;
  /**
   * Selects the compact variant: smaller padding, fonts, margins and height reserve, and it is
   * passed on to formatLunar.
   */
  public final boolean half;

  public final EventReceiver timeReceiver = new EventReceiver(this, 6);  // 时间 tick / 时间设置 / 时区变化广播
  public final EventForwarder settingsListener = new EventForwarder(this, 2);  // 注册到 ruleEngine 的监听
  public boolean lunarEnabled;    // 取自 recipe.lunarEnabled
  public String lunarDate;    // lunarText 对应哪天;同一天不重算农历

  public ClockView(ScaledContext context, boolean half) {
    super(context);
    this.half = half;
    setOrientation(LinearLayout.VERTICAL); setGravity(Gravity.CENTER_VERTICAL);
    int px = UiStyle.dpToPx(context, half ? 14 : 24);
    setPadding(px, UiStyle.dpToPx(context, half ? 8 : 24), px, UiStyle.dpToPx(context, half ? 10 : 24));
    WidgetUtils.refreshColors();
    timeText = UiStyle.createBoldTextView(context, "", 64, WidgetUtils.colorPrimary);
    timeText.setTypeface(UiStyle.getDigitsTypeface(context, timeText.getTypeface(), false));
    timeText.setMaxLines(1); timeText.setGravity(Gravity.BOTTOM | Gravity.START);
    WidgetUtils.applyAutoSize(timeText, half ? 18 : 28, 180);
    // Width -1 and height 0 with weight 1 make the time row take whatever height the date and
    // lunar rows leave, and autosize then fits the digits into it.
    var lp = new LinearLayout.LayoutParams(-1, 0, 1f);
    addView(timeText, lp);
    WidgetUtils.refreshColors();
    dateText = UiStyle.createTextView(context, "", half ? 13 : 18, WidgetUtils.colorSecondary);
    dateText.setSingleLine(true); dateText.setEllipsize(TextUtils.TruncateAt.END);
    var lp2 = new LinearLayout.LayoutParams(-2, -2);
    lp2.topMargin = UiStyle.dpToPx(context, half ? 4 : 10);
    addView(dateText, lp2);
    float maxSp = half ? 12 : 16;
    WidgetUtils.refreshColors();
    lunarText = UiStyle.createTextView(context, "", maxSp, WidgetUtils.colorSecondary);
    lunarText.setMaxLines(1); lunarText.setEllipsize(TextUtils.TruncateAt.END);
    WidgetUtils.applyAutoSize(lunarText, 9, maxSp);
    var lp3 = new LinearLayout.LayoutParams(-1, -2);
    lp3.topMargin = UiStyle.dpToPx(context, half ? 2 : 6);
    addView(lunarText, lp3);
    // 构造时先读一次真值,首帧即按设置决定农历行
    lunarEnabled = YecaiApp.instance.ruleEngine.getRecipe().clockLunar;
    updateTexts();
  }

  public void updateTexts() {
    // One Date instance feeds both rows, so time and date cannot straddle midnight.
    var now = new Date();
    timeText.setText(new SimpleDateFormat("HH:mm", Locale.CHINA).format(now));
    dateText.setText(new SimpleDateFormat("M月d日  EEEE", Locale.CHINA).format(now));
    // Clearing lunarDate as well as the text means re-enabling always recomputes instead of
    // matching a stale day key.
    if (!lunarEnabled) {
      lunarText.setText("");
      lunarDate = null;
      return;
    }
    LocalDate today = LocalDate.now();
    String dk = today.toString();
    // The ISO yyyy-MM-dd string from LocalDate is the day key; the once-a-minute ticks on the same
    // day stop here.
    if (dk.equals(lunarDate)) return;
    lunarDate = dk;
    String lunar;
    // On failure the row goes blank but lunarDate stays set, so the calculation is not retried
    // until the date changes.
    try { lunar = LunarCalendar.formatLunar(today, half); } catch (Throwable e) { Log.w("YecaiClock", "农历算不出来", e); lunar = null; }
    lunarText.setText(lunar == null ? "" : lunar);
    // Needed because onMeasure shows the lunar row only when its text is non-empty; new text can
    // change that decision.
    requestLayout();
  }

  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow();
    var filter = new IntentFilter(Intent.ACTION_TIME_TICK);
    filter.addAction(Intent.ACTION_TIME_CHANGED);
    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    // Paired with unregisterReceiver in onDetachedFromWindow, so the receiver and the rule-engine
    // listener live only while attached.
    MapLaunchHelper.registerReceiverCompat(getContext(), timeReceiver, filter, false);
    YecaiApp.instance.ruleEngine.addListener(settingsListener);
    lunarEnabled = YecaiApp.instance.ruleEngine.getRecipe().clockLunar;    // 重新附着时补读设置
    // Clearing the key forces the lunar text to be recomputed even on the same day, since the
    // setting may have changed while detached.
    lunarDate = null;
    updateTexts();
  }

  @Override public void onDetachedFromWindow() {
    getContext().unregisterReceiver(timeReceiver);
    YecaiApp.instance.ruleEngine.removeListener(settingsListener);
    super.onDetachedFromWindow();
  }

  /** 时间行文字下方的留白一半,三行一起上移,使文字整体居中。 */
  @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    float ty = 0f;
    Layout layout = timeText.getLayout();
    // Example: height 200 px, compound paddings 0 and a text layout 120 px tall give 80 px of
    // blank space, so ty = -40 and every row moves up 40 px. Before the first layout, getLayout()
    // is null and ty stays 0.
    if (layout != null) { ty = -Math.max(0, timeText.getHeight() - (timeText.getCompoundPaddingTop() + layout.getHeight() + timeText.getCompoundPaddingBottom())) / 2f; }
    timeText.setTranslationY(ty);
    dateText.setTranslationY(ty);
    lunarText.setTranslationY(ty);
  }

  @Override public void onMeasure(int wSpec, int hSpec) {
    // 高度放得下日期行、农历行及预留量(或高度不受限)时才显示农历行
    boolean show;
    if (!lunarEnabled || lunarText.getText().length() == 0) { show = false; }
    else {
      int hMode = MeasureSpec.getMode(hSpec); int hAvail = MeasureSpec.getSize(hSpec);
      int heights = getPaddingTop() + getPaddingBottom() + dateText.getLineHeight()
          + lunarText.getLineHeight()
          + ((LayoutParams) dateText.getLayoutParams()).topMargin
          + ((LayoutParams) lunarText.getLayoutParams()).topMargin;
      int reserve = UiStyle.dpToPx(getContext(), half ? 24 : 40);
      // Example: in full size the reserve is 40 dp, so with paddings 48 dp, margins 16 dp and line
      // heights summing to 40 dp, the row shows only if hAvail is at least 144 dp converted to px.
      show = hMode == MeasureSpec.UNSPECIFIED || hAvail >= heights + reserve;
    }
    if (lunarText.getVisibility() != (show ? VISIBLE : GONE)) { lunarText.setVisibility(show ? VISIBLE : GONE); }
    // Without a height limit, weight 1 would leave the time row no height to fit into, so an exact
    // height is built here instead.
    if (MeasureSpec.getMode(hSpec) == MeasureSpec.UNSPECIFIED) {
      // 高度不受限时按最小字号的时间行 + 日期行(+ 农历行)定高
      var sizedPaint = new Paint(timeText.getPaint());
      float minSp = timeText.getAutoSizeMinTextSize();
      // getAutoSizeMinTextSize returns pixels, matching Paint.setTextSize. A value of 0 or less
      // (autosize off) keeps the paint's current size.
      if (minSp > 0f) { sizedPaint.setTextSize(minSp); }
      var clockMetrics = sizedPaint.getFontMetricsInt();
      int heights = getPaddingTop() + getPaddingBottom()
          + clockMetrics.descent - clockMetrics.ascent
          + ((LayoutParams) dateText.getLayoutParams()).topMargin + dateText.getLineHeight();
      if (show) { heights += lunarText.getLineHeight() + ((LayoutParams) lunarText.getLayoutParams()).topMargin; }
      super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(heights, MeasureSpec.EXACTLY));
    } else {
      super.onMeasure(wSpec, hSpec);
    }
  }
}
