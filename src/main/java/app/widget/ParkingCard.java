/*
 * Remembers when, and when possible where, the car was parked, and shows how long ago that was.
 * saveParkingSpot writes a timestamp and the last known coordinates into the "parking" preferences
 * file. refreshButtons reads them back to fill the elapsed-time and detail texts, and rebuilds the
 * button row with ParkingClickListener kinds 0 to 3. While the card is attached, clockReceiver is
 * registered for minute ticks and clock changes. onMeasure fits button widths, detail line count
 * and title visibility to the space given; compact mode lays the same views out as one row instead
 * of a column.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.action.MapLaunchHelper;
import app.action.RateLimitedLog;
import app.launcher.EventReceiver;
import app.settings.SettingsLongClickListener;
import app.ui.ScaledContext;
import app.ui.UiStyle;

public final class ParkingCard extends LinearLayout implements Refreshable {

  private static final String P_FILE = "parking";
  private static final String P_AT = "at";
  private static final String P_LAT = "lat";
  private static final String P_LON = "lon";

  /**
   * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow.
   */
  public final EventReceiver clockReceiver = new EventReceiver(this, 7);

  public final boolean compact;

  /**
   * Created only in the full layout; it stays null when compact, which onMeasure checks.
   */
  public TextView titleView;

  public final TextView elapsedView;

  public final TextView detailView;

  public final LinearLayout buttonRow;

  public ParkingCard(ScaledContext ctx, boolean compact) {
    super(ctx);
    this.compact = compact;
    // 0 is horizontal and 1 vertical: compact puts a text column and the buttons side by side,
    // while the full card stacks title, time, detail and buttons.
    setOrientation(compact ? 0 : 1);
    setGravity(Gravity.CENTER_VERTICAL);
    final int hPad = UiStyle.dpToPx(ctx, compact ? 12 : 22);
    final int vPad = UiStyle.dpToPx(ctx, compact ? 6 : 18);
    setPadding(hPad, vPad, hPad, vPad);
    LinearLayout textCol;
    if (compact) {
      LinearLayout col = new LinearLayout(ctx);
      col.setOrientation(1);
      col.setGravity(Gravity.CENTER_VERTICAL);
      textCol = col;
    } else {
      WidgetUtils.refreshColors();
      titleView = UiStyle.createTextView(ctx, "停车计时", 14, WidgetUtils.colorSecondary);
      addView(titleView);
      // In the full layout the card itself is the text column, so its children are added straight
      // to it.
      textCol = this;
    }
    WidgetUtils.refreshColors();
    elapsedView =
        UiStyle.createBoldTextView(
            ctx, "", compact ? 22 : 40, WidgetUtils.colorPrimary);
    elapsedView.setMaxLines(1);
    elapsedView.setEllipsize(TextUtils.TruncateAt.END);
    WidgetUtils.applyAutoSize(elapsedView, compact ? 14 : 20, compact ? 26 : 56);
    // In the full layout the elapsed text has height 0 and weight 1, so it takes whatever vertical
    // space the other rows leave.
    LayoutParams elapsedLp = new LayoutParams(-1, compact ? -2 : 0, compact ? 0f : 1f);
    if (!compact) {
      elapsedLp.topMargin = UiStyle.dpToPx(ctx, 6);
    }
    if (!compact) {
      elapsedView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }
    textCol.addView(elapsedView, elapsedLp);
    WidgetUtils.refreshColors();
    detailView = UiStyle.createTextView(ctx, "", compact ? 11 : 13, WidgetUtils.colorSecondary);
    detailView.setMaxLines(compact ? 1 : 2);
    detailView.setEllipsize(TextUtils.TruncateAt.END);
    textCol.addView(detailView);
    buttonRow = new LinearLayout(ctx);
    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
    LayoutParams btnLp = new LayoutParams(-2, -2);
    if (compact) {
      // Only the compact row adds a nested column, with weight 1 so it shrinks before the buttons
      // do.
      addView(textCol, new LayoutParams(0, -2, 1f));
      btnLp.leftMargin = UiStyle.dpToPx(ctx, 8);
    } else {
      btnLp.topMargin = UiStyle.dpToPx(ctx, 10);
    }
    addView(buttonRow, btnLp);
    refreshButtons();
  }

  public void saveParkingSpot() {
    Context ctx = getContext();
    // clear() drops the previous coordinates too, so a save without a location fix can't leave an
    // old position paired with the new time.
    android.content.SharedPreferences.Editor ed =
        getContext().getSharedPreferences(P_FILE, 0).edit().clear().putLong(P_AT, System.currentTimeMillis());
    Location loc = null;
    try {
      loc = MapLaunchHelper.lastKnownLocation(ctx);
    } catch (Throwable t) {
      RateLimitedLog.logError("ParkingCard.lastKnown", t);
    }
    if (loc != null) {
      // Coordinates are stored as floats, so they keep fewer digits than the doubles Location
      // returns.
      ed.putFloat(P_LAT, (float) loc.getLatitude()).putFloat(P_LON, (float) loc.getLongitude());
    }
    ed.apply();
    // Duration 0 is Toast.LENGTH_SHORT; the message says whether the position was saved as well.
    Toast.makeText(
            ctx,
            loc != null ? "记下了：时间和位置" : "记下了时间；现在没有定位，位置没记",
            0)
        .show();
    refreshButtons();
  }

  /**
   * refreshButtons uses this to decide whether to mention location and whether to offer the
   * find-car button. Returns false for the system UID, and true if the query throws.
   */
  public static boolean hasBattery(Context ctx) {
    if (MapLaunchHelper.isSystemUid()) {
      return false;
    }
    try {
      // Registering a null receiver just returns the last sticky battery broadcast without
      // subscribing; a missing intent or an absent EXTRA_PRESENT counts as no battery.
      Intent sticky = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      return sticky != null && sticky.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
    } catch (Throwable ignored) {
      return true;
    }
  }

  @Override
  public void refresh() {
    refreshButtons();
  }

  public void refreshButtons() {
    final Context ctx = getContext();
    SharedPreferences prefs = getContext().getSharedPreferences(P_FILE, 0);
    final long at = prefs.getLong(P_AT, 0L);
    final boolean hasLoc = prefs.contains(P_LAT);
    // The row is emptied first, so each call rebuilds it from scratch instead of appending
    // duplicate buttons.
    buttonRow.removeAllViews();
    // A timestamp of 0, or a missing key, means nothing is saved, so only the save button (kind 0)
    // is shown.
    if (at <= 0L) {
      elapsedView.setText("还没记");
      detailView.setText(
          compact ? "停车计时 · 停好车点一下"
              : (hasBattery(ctx) ? "停好车点「记一下」，记下时间和位置" : "停好车点「记一下」，回来看停了多久"));
      buttonRow.addView(
          UiStyle.createPrimaryButton(
              ctx,
              "记一下",
              new ParkingClickListener(this, 0)));
      return;
    }
    // Whole minutes since the save, clamped at 0 in case the clock was set back before the save
    // time.
    long minutes = Math.max(0L, (System.currentTimeMillis() - at) / 60000L);
    String elapsed;
    long days = minutes / 1440L;
    long hours = (minutes / 60L) % 24L;
    long mins = minutes % 60L;
    // Example: 1625 minutes gives days 1, hours 27 % 24 = 3 and mins 5, shown as days and hours
    // with the minutes dropped. 125 minutes shows 2 hours 5 minutes, and 45 shows 45 minutes.
    if (days > 0L) {
      elapsed = hours > 0L ? days + " 天 " + hours + " 小时" : days + " 天";
    } else if (minutes >= 60L) {
      elapsed = (minutes / 60L) + " 小时 " + mins + " 分";
    } else {
      elapsed = mins + " 分钟";
    }
    elapsedView.setText(elapsed);
    // Saves less than a day old show only the time of day; older ones show the date, and the full
    // layout adds the time.
    String when =
        new SimpleDateFormat(
                minutes < 1440L ? "HH:mm" : (compact ? "M月d日" : "M月d日 HH:mm"), Locale.CHINA)
            .format(new Date(at));
    // The find button needs saved coordinates and a device for which hasBattery is true.
    final boolean canFind = hasLoc && hasBattery(ctx);
    // Three days is 4320 minutes; from then on the detail asks whether the car is still there, and
    // the full layout drops its location note.
    final boolean forgot = minutes >= 3 * 24L * 60L;
    if (compact) {
      detailView.setText(
          forgot
              ? when + "停的 · 还在吗？"
              : "停车计时 · " + when + (minutes < 1440L ? " " : "") + "停的");
    } else {
      detailView.setText(
          when
              + " 停的"
              + (forgot ? " · 还在这儿吗？点重记" : "")
              + (hasBattery(ctx) && !forgot
                  ? (hasLoc ? " · 位置已记" : " · 当时没定位，只记了时间")
                  : ""));
    }
    if (canFind) {
      buttonRow.addView(
          UiStyle.createPrimaryButton(
              ctx,
              "去找车",
              new ParkingClickListener(this, 1)));
    }
    TextView re = UiStyle.createButton(ctx, "重记", false, new ParkingClickListener(this, 2));
    LayoutParams lp = new LayoutParams(-2, -2);
    // The 8 dp gap applies only when the find button comes before this one.
    lp.leftMargin = UiStyle.dpToPx(ctx, canFind ? 8 : 0);
    buttonRow.addView(re, lp);
    re.setOnLongClickListener(
        new SettingsLongClickListener(4, this, ctx));
    // The clear button (kind 3) exists only in the full layout.
    if (!compact) {
      TextView clear = UiStyle.createButton(ctx, "清除", false, new ParkingClickListener(this, 3));
      LayoutParams lc = new LayoutParams(-2, -2);
      lc.leftMargin = UiStyle.dpToPx(ctx, 8);
      buttonRow.addView(clear, lc);
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final Context ctx = getContext();

    int w = MeasureSpec.getSize(widthMeasureSpec);
    // Button sizing needs a real width, so it is skipped when the width is UNSPECIFIED or zero.
    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && w > 0) {
      final int inner = w - getPaddingLeft() - getPaddingRight();

      // Narrow the buttons when they don't fit next to (or under) the text.
      int need = 0;
      // Each button needs the larger of 96 dp and its text width plus 36 dp, plus its left margin.
      for (int i = 0, n = buttonRow.getChildCount(); i < n; i++) {
        TextView b = (TextView) buttonRow.getChildAt(i);
        int ideal = UiStyle.dpToPx(ctx, 96);
        int natural =
            Math.round(b.getPaint().measureText(b.getText().toString()))
                + UiStyle.dpToPx(ctx, 36);
        need += Math.max(ideal, natural);

        need += ((LayoutParams) b.getLayoutParams()).leftMargin;
      }
      // A compact row compresses when fewer than 80 dp remain for the text after an 8 dp gap.
      // Example: a 300 dp inner width with two 96 dp buttons and an 8 dp margin leaves 300 - 8 -
      // 200 = 92 dp, so nothing is compressed. The full layout compresses only when the buttons
      // exceed the inner width.
      boolean compress = compact
          ? (inner - UiStyle.dpToPx(ctx, 8) - need) < UiStyle.dpToPx(ctx, 80)
          : need > inner;
      for (int i = 0, n = buttonRow.getChildCount(); i < n; i++) {
        TextView b = (TextView) buttonRow.getChildAt(i);
        Context bctx = getContext();
        int minW = compress ? 0 : UiStyle.dpToPx(bctx, 96);
        int hp = UiStyle.dpToPx(bctx, compress ? 10 : 18);
        // Each setter runs only when its value differs, since changing a child can request another
        // layout from inside this measure pass.
        if (b.getMinWidth() != minW) {
          b.setMinWidth(minW);
        }
        if (b.getMinimumWidth() != minW) {
          b.setMinimumWidth(minW);
        }
        if (b.getPaddingLeft() != hp) {
          b.setPadding(hp, 0, hp, 0);
        }
        if (b.getMaxLines() != 1) {
          b.setMaxLines(1);
        }
      }
    }

    // On short cards, limit the detail to one line and hide the title.
    if (!compact && titleView != null && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
      final int contentH =
          MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

      // Estimates the elapsed line at 20 sp, with the text scale capped at 1, plus its 6 dp top
      // margin.
      TextPaint elapsedPaint = new TextPaint(elapsedView.getPaint());
      elapsedPaint.setTextSize(
          TypedValue.applyDimension(
              TypedValue.COMPLEX_UNIT_SP,
              20f * Math.min(1f, UiStyle.getTextScale(ctx)),
              getResources().getDisplayMetrics()));
      int elapsedFullH =
          elapsedPaint.getFontMetricsInt(null)
              + UiStyle.dpToPx(ctx, 6);

      int detailLineH = detailView.getPaint().getFontMetricsInt(null);
      // One detail line, plus a button row of touch-target height and its 10 dp top margin.
      int detailTwoH =
          detailLineH
              + UiStyle.getTouchTargetHeight(ctx)
              + UiStyle.dpToPx(ctx, 10);
      int titleH = titleView.getPaint().getFontMetricsInt(null);
      int cardH = titleH + elapsedFullH + detailTwoH;
      // A second detail line is allowed only if it still fits after the title, the elapsed line,
      // one detail line and the buttons.
      int detailLines = cardH + detailLineH <= contentH ? 2 : 1;
      if (detailView.getMaxLines() != detailLines) {
        detailView.setMaxLines(detailLines);
      }

      // 8 is GONE and 0 is VISIBLE: the title is dropped when even the one-line layout is taller
      // than the content area.
      int titleVis = cardH > contentH ? 8 : 0;
      if (titleView.getVisibility() != titleVis) {
        titleView.setVisibility(titleVis);
      }
    }
    // The adjustments come first, so the children are measured with them in this same pass.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    IntentFilter mMin = new IntentFilter(Intent.ACTION_TIME_TICK);
    mMin.addAction(Intent.ACTION_TIME_CHANGED);
    // TIME_TICK arrives each minute and TIME_CHANGED when the clock is set; refreshButtons then
    // updates the shown time right after attaching.
    MapLaunchHelper.registerReceiverCompat(getContext(), clockReceiver, mMin, false);
    refreshButtons();
  }

  @Override
  public void onDetachedFromWindow() {
    try {
      // Unregistering a receiver that isn't registered throws IllegalArgumentException, which is
      // ignored here.
      getContext().unregisterReceiver(clockReceiver);
    } catch (IllegalArgumentException ignored) {
    }
    super.onDetachedFromWindow();
  }
}
