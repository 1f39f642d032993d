/*
 * Weather card that renders the WeatherRepo's cached WeatherResponse in one of three layouts
 * picked by style: 0 gives a tall vertical card, 1 a wide row, and any other value a compact row.
 * The constructor builds the fixed views once, and updateViews refills their text and rebuilds the
 * forecast cells from a response, or shows a placeholder and hint when it is null. While attached
 * the card is a repo listener and asks the repo to refresh; finish and attach render model.cached,
 * and refresh renders it or a built-in sample. For the wide and compact layouts, onMeasure decides
 * whether the two-day forecast row sits at the right or collapses.
 */
package app.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.DailyForecast;
import app.action.Finishable;
import app.action.WeatherRepo;
import app.action.WeatherResponse;
import app.dalrovo.StringConcatUtil;
import app.launcher.AppUtils;
import app.ui.ScaledContext;
import app.ui.UiStyle;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;
import launcher.ui.SettingsClickListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** 天气卡片，有普通、紧凑、宽三种排布。 */
public final class WeatherWidget extends LinearLayout implements Finishable, Refreshable {
    /**
     * Indexed by day offset from today; every loop that reads it stops before index 3.
     */
    public static final String[] DAY_LABELS = { "今天", "明天", "后天" };
    public final WeatherRepo model;
    /**
     * True for every style except 0, so the wide style is compact too. Checks of compact && !wide
     * single out the compact style alone.
     */
    public final boolean compact;
    public final boolean wide;
    public final ImageView iconView;
    public final TextView tempView;
    public final TextView summaryView;
    public final TextView detailView;
    /**
     * Built only in the wide and compact layouts and null in the normal one, which switches off
     * onMeasure's side logic there.
     */
    public LinearLayout forecastContainer;
    /**
     * Holds the tomorrow line in the wide layout and the three-day columns in the normal layout;
     * it is null in the compact one.
     */
    public LinearLayout extraRow;
    /**
     * Layout params of forecastContainer, resized in place by setSide.
     */
    public LayoutParams sideParams;
    /**
     * Set only in the wide layout, so setSide skips it elsewhere.
     */
    public LayoutParams extraParams;

    public WeatherWidget(ScaledContext c, WeatherRepo m, int style) {
        super(c);
        model = m;
        compact = style != 0;
        wide = style == 1;
        setBackground(UiStyle.createRippleBackground(c, Color.TRANSPARENT, 14));
        setOnClickListener(new SettingsClickListener(m, 1));
        iconView = UiStyle.createTintedImage(c, R.drawable.ic_wx_cloud, UiStyle.highlightColor);
        // Wide is tested before compact because a wide card is also compact.
        float tempSize = wide ? 36.0f : compact ? 28.0f : 56.0f;
        WidgetUtils.refreshColors();
        tempView = UiStyle.createBoldTextView(c, "--°", tempSize, WidgetUtils.colorPrimary);
        tempView.setTypeface(UiStyle.getDigitsTypeface(c, tempView.getTypeface(), false));
        tempView.setMaxLines(1);
        float summarySize = compact ? 13.0f : 16.0f;
        WidgetUtils.refreshColors();
        summaryView = UiStyle.createBoldTextView(c, "", summarySize, WidgetUtils.colorPrimary);
        summaryView.setSingleLine(true);
        summaryView.setEllipsize(TextUtils.TruncateAt.END);
        float detailSize = compact ? 12.0f : 14.0f;
        WidgetUtils.refreshColors();
        detailView = UiStyle.createTextView(c, "", detailSize, WidgetUtils.colorSecondary);
        detailView.setSingleLine(true);
        detailView.setEllipsize(TextUtils.TruncateAt.END);
        // The wide layout has a weighted left column that stacks icon with temperature, then
        // summary, detail and the tomorrow line. createForecastRow appends the forecast row to its
        // right.
        if (wide) {
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            int pad = UiStyle.dpToPx(c, 14);
            setPadding(pad, UiStyle.dpToPx(c, 10), pad, UiStyle.dpToPx(c, 10));
            LinearLayout lo = new LinearLayout(c);
            lo.setOrientation(VERTICAL);
            lo.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout lo2 = new LinearLayout(c);
            lo2.setOrientation(HORIZONTAL);
            lo2.setGravity(Gravity.CENTER_VERTICAL);
            lo2.addView(iconView, new LayoutParams(UiStyle.dpToPx(c, 34), UiStyle.dpToPx(c, 34)));
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = UiStyle.dpToPx(c, 10);
            lo2.addView(tempView, lp);
            lo.addView(lo2, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.topMargin = UiStyle.dpToPx(c, 4);
            lo.addView(summaryView, lp2);
            LayoutParams lp3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp3.topMargin = UiStyle.dpToPx(c, 2);
            lo.addView(detailView, lp3);
            LinearLayout lo3 = new LinearLayout(c);
            extraRow = lo3;
            extraRow.setOrientation(HORIZONTAL);
            // Kept so that setSide can collapse the tomorrow line when the forecast row moves
            // beside the column.
            extraParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            extraParams.topMargin = UiStyle.dpToPx(c, 8);
            lo.addView(lo3, extraParams);
            addView(lo, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
            createForecastRow(c);
        } else if (compact) {
            // The compact layout places icon, temperature and a text column weighted to take the
            // remaining width, then the forecast row. It has no extra row.
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            int pad = UiStyle.dpToPx(c, 12);
            setPadding(pad, pad, pad, pad);
            addView(iconView, new LayoutParams(UiStyle.dpToPx(c, 30), UiStyle.dpToPx(c, 30)));
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = UiStyle.dpToPx(c, 10);
            addView(tempView, lp);
            LinearLayout lo = new LinearLayout(c);
            lo.setOrientation(VERTICAL);
            lo.addView(summaryView);
            LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.topMargin = UiStyle.dpToPx(c, 4);
            lo.addView(detailView, lp2);
            LayoutParams lp3 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            lp3.leftMargin = UiStyle.dpToPx(c, 10);
            addView(lo, lp3);
            createForecastRow(c);
        } else {
            // In the normal layout the icon and temperature row gets height 0 with weight 1. It
            // therefore absorbs whatever height the summary, detail and day columns leave, and the
            // auto-sized temperature (28 to 72) grows to fit it.
            setOrientation(VERTICAL);
            int pad = UiStyle.dpToPx(c, 20);
            setPadding(pad, pad, pad, UiStyle.dpToPx(c, 16));
            addView(summaryView);
            LinearLayout lo = new LinearLayout(c);
            lo.setOrientation(HORIZONTAL);
            lo.setGravity(Gravity.CENTER_VERTICAL);
            lo.addView(iconView, new LayoutParams(UiStyle.dpToPx(c, 52), UiStyle.dpToPx(c, 52)));
            WidgetUtils.applyAutoSize(tempView, 28, 72);
            tempView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
            lp.leftMargin = UiStyle.dpToPx(c, 14);
            lo.addView(tempView, lp);
            addView(lo, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
            addView(detailView);
            LinearLayout lo2 = new LinearLayout(c);
            extraRow = lo2;
            extraRow.setOrientation(HORIZONTAL);
            LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp2.topMargin = UiStyle.dpToPx(c, 14);
            addView(lo2, lp2);
        }
        // First render from whatever the repo has cached; null gives the placeholder.
        updateViews(m.cached);
    }

    // true：预报行排到右侧；false：预报行收起，下方的额外行展开
    private void setSide(boolean side) {
        // On the side, the row gets wrap-content size and a 12dp left gap. Otherwise its width,
        // height and margin are all 0, so it stays a child but occupies no space. extraParams move
        // the opposite way and get an 8dp top gap when shown.
        sideParams.width = side ? LayoutParams.WRAP_CONTENT : 0;
        sideParams.height = side ? LayoutParams.WRAP_CONTENT : 0;
        sideParams.leftMargin = side ? UiStyle.dpToPx(getContext(), 12) : 0;
        if (extraParams != null) {
            extraParams.height = side ? 0 : LayoutParams.WRAP_CONTENT;
            extraParams.topMargin = side ? 0 : UiStyle.dpToPx(getContext(), 8);
        }
    }

    public final void createForecastRow(ScaledContext c) {
        forecastContainer = new LinearLayout(c);
        forecastContainer.setOrientation(HORIZONTAL);
        forecastContainer.setGravity(Gravity.CENTER_VERTICAL);
        // Starts at 0 by 0, so the row takes no space until onMeasure calls setSide(true).
        sideParams = new LayoutParams(0, 0);
        addView(forecastContainer, sideParams);
    }

    public final void updateViews(WeatherResponse d) {
        // In the placeholder the summary shows whether a fetch is running, and the hint takes the
        // first match. The exact login tip gets a tap-to-log-in suffix, any other tip gets a
        // tap-to-retry suffix, and with no tip and no fetch there is a tap-to-fetch prompt. While
        // fetching with no tip the hint stays empty. Both forecast areas are cleared so stale days
        // are removed.
        if (d == null) {
            iconView.setImageResource(R.drawable.ic_wx_cloud);
            tempView.setText("--°");
            WeatherRepo repo = model;
            summaryView.setText(repo.fetching ? "正在获取天气…" : "天气");
            String hint = "";
            if ("登录后显示天气".equals(repo.tipText)) {
                hint = "登录后显示天气 · 点按登录";
            } else if (repo.tipText != null) {
                hint = AppUtils.concat(new StringBuilder(), repo.tipText, " · 点按重试");
            } else if (!repo.fetching) {
                hint = "点按获取天气";
            }
            detailView.setText(hint);
            if (extraRow != null) {
                extraRow.removeAllViews();
            }
            if (forecastContainer != null) {
                forecastContainer.removeAllViews();
            }
            return;
        }
        ArrayList days = d.dailyForecasts;
        if (forecastContainer != null) {
            forecastContainer.removeAllViews();
            Context context = getContext();
            // Starts at 1 to skip today and stops before 3, so at most two cells appear. Three
            // days give tomorrow and the day after, two days give only tomorrow, and zero or one
            // give none.
            for (int i = 1; i < days.size() && i < 3; i++) {
                LayoutParams cellParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                if (i > 1) {
                    // Only the second cell gets a left gap: 12dp in the compact style and 16dp in
                    // the wide one.
                    cellParams.leftMargin = UiStyle.dpToPx(context, compact && !wide ? 12.0f : 16.0f);
                }
                DailyForecast day = (DailyForecast) days.get(i);
                // The compact style puts the icon left of a stack with the label over the range.
                // The wide style stacks label, icon and range vertically.
                boolean inline = compact && !wide;
                LinearLayout cell = new LinearLayout(context);
                cell.setOrientation(inline ? HORIZONTAL : VERTICAL);
                cell.setGravity(inline ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
                float labelSize = inline ? 11.0f : 12.0f;
                WidgetUtils.refreshColors();
                TextView label = UiStyle.createTextView(context, DAY_LABELS[i], labelSize, WidgetUtils.colorSecondary);
                ImageView icon = UiStyle.createTintedImage(context, WeatherRepo.iconForCode(day.icon), UiStyle.disabledColor);
                String range = day.minTemp + "° / " + day.maxTemp + "°";
                WidgetUtils.refreshColors();
                TextView rangeView = UiStyle.createTextView(context, range, 12.0f, WidgetUtils.colorPrimary);
                if (inline) {
                    cell.addView(icon, new LayoutParams(UiStyle.dpToPx(context, 20), UiStyle.dpToPx(context, 20)));
                    LinearLayout texts = new LinearLayout(context);
                    texts.setOrientation(VERTICAL);
                    texts.addView(label);
                    texts.addView(rangeView);
                    LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    textParams.leftMargin = UiStyle.dpToPx(context, 6);
                    cell.addView(texts, textParams);
                } else {
                    cell.addView(label);
                    LayoutParams iconParams = new LayoutParams(UiStyle.dpToPx(context, 24), UiStyle.dpToPx(context, 24));
                    iconParams.topMargin = UiStyle.dpToPx(context, 4);
                    cell.addView(icon, iconParams);
                    LayoutParams rangeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    rangeParams.topMargin = UiStyle.dpToPx(context, 4);
                    cell.addView(rangeView, rangeParams);
                }
                forecastContainer.addView(cell, cellParams);
            }
        }
        iconView.setImageResource(WeatherRepo.iconForCode(d.weatherIcon));
        tempView.setText(d.temperature + "°");
        String parent = d.parentCity;
        // parentCity, like windText below, must be non-null because isEmpty is called on it
        // directly.
        boolean empty = parent.isEmpty();
        String city = d.cityName;
        // The parent city is added only in the normal style and only when it is non-empty; compact
        // and wide show the city alone.
        summaryView.setText(!empty && !compact ? city + " · " + parent : city);
        String todayRange;
        // Today's range comes from days[0] and its builder starts with two spaces, which set it
        // apart from the weather text. With no days the range is empty.
        if (days.isEmpty()) {
            todayRange = "";
        } else {
            StringBuilder builder = new StringBuilder("  ").append(((DailyForecast) days.get(0)).minTemp).append("° / ");
            todayRange = AppUtils.appendIntAndText(((DailyForecast) days.get(0)).maxTemp, "°", builder);
        }
        String weather = d.weatherText;
        String detail;
        // Compact and wide show the weather plus today's range. The normal style also appends the
        // wind text after two spaces when the wind text is non-empty.
        if (compact) {
            detail = StringConcatUtil.concat(weather, todayRange);
        } else {
            StringBuilder builder = AppUtils.newBuilderWith(weather, todayRange);
            String wind = d.windText;
            detail = builder.append(wind.isEmpty() ? "" : AppUtils.concat("  ", wind)).toString();
        }
        detailView.setText(detail);
        LinearLayout row = extraRow;
        // Only the compact style has no extra row, so it stops here.
        if (row == null) {
            return;
        }
        row.removeAllViews();
        Context context = getContext();
        if (wide) {
            // The tomorrow line needs days[1]; with fewer than two days the row stays empty.
            if (days.size() < 2) {
                return;
            }
            DailyForecast tomorrow = (DailyForecast) days.get(1);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(UiStyle.createTintedImage(context, WeatherRepo.iconForCode(tomorrow.icon), UiStyle.disabledColor),
                    new LayoutParams(UiStyle.dpToPx(context, 16), UiStyle.dpToPx(context, 16)));
            String text = "明天 " + tomorrow.text + " " + tomorrow.minTemp + "° / " + tomorrow.maxTemp + "°";
            WidgetUtils.refreshColors();
            TextView textView = UiStyle.createTextView(context, text, 12.0f, WidgetUtils.colorSecondary);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            textParams.leftMargin = UiStyle.dpToPx(context, 6);
            row.addView(textView, textParams);
            return;
        }
        // The normal style shows up to three equal-width columns for today, tomorrow and the day
        // after. Each column has a label, an icon and a range.
        for (int i = 0; i < days.size() && i < 3; i++) {
            DailyForecast day = (DailyForecast) days.get(i);
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            WidgetUtils.refreshColors();
            column.addView(UiStyle.createTextView(context, DAY_LABELS[i], 12.0f, WidgetUtils.colorSecondary));
            ImageView icon = UiStyle.createTintedImage(context, WeatherRepo.iconForCode(day.icon), UiStyle.disabledColor);
            LayoutParams iconParams = new LayoutParams(UiStyle.dpToPx(context, 22), UiStyle.dpToPx(context, 22));
            iconParams.topMargin = UiStyle.dpToPx(context, 6);
            column.addView(icon, iconParams);
            String range = day.minTemp + "° / " + day.maxTemp + "°";
            WidgetUtils.refreshColors();
            TextView rangeView = UiStyle.createTextView(context, range, 12.0f, WidgetUtils.colorPrimary);
            LayoutParams rangeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rangeParams.topMargin = UiStyle.dpToPx(context, 6);
            column.addView(rangeView, rangeParams);
            row.addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        }
    }

    /**
     * With nothing cached this renders a fixed sample response so the card shows content. The
     * sample is never stored in model.cached, so a later finish or attach shows the placeholder
     * again. A JSONException could only come from the literal itself and is rethrown unchecked.
     */
    @Override
    public final void refresh() {
        WeatherResponse response = model.cached;
        if (response == null) {
            try {
                JSONObject forecastCell = new JSONObject("{\"city\":{\"name\":\"当前城市\"},\"now\":{\"temp\":22,\"text\":\"多云\",\"icon\":\"101\",\"wind_dir\":\"东南风\",\"wind_scale\":\"2\"},\"daily\":[{\"text\":\"多云\",\"icon\":\"101\",\"max\":25,\"min\":16},{\"text\":\"晴\",\"icon\":\"100\",\"max\":26,\"min\":15},{\"text\":\"小雨\",\"icon\":\"305\",\"max\":21,\"min\":14}]}");
                response = new WeatherResponse(forecastCell);
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        }
        updateViews(response);
    }

    @Override
    public final void finish() {
        updateViews(model.cached);
    }

    /**
     * Registers as a listener before asking the repo to refresh with the rule engine's current
     * recipe, then renders the cache as it stands at once.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        WeatherRepo repo = model;
        repo.addListener(this);
        repo.refresh(YecaiApp.instance.ruleEngine.getRecipe(), false, false);
        updateViews(repo.cached);
    }

    /**
     * Undoes the registration made in onAttachedToWindow.
     */
    @Override
    public final void onDetachedFromWindow() {
        model.removeListener(this);
        super.onDetachedFromWindow();
    }

    // 宽度足够且卡片够扁时，把预报行排到右侧
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Side placement needs both measure modes specified (mode 0 is UNSPECIFIED), a positive
        // height and at least one forecast cell. It then needs a width in scaled dp of at least
        // 300 (wide) or 330 (compact), and a width at least 1.8 or 2.8 times the height. Example:
        // compact, density 2, uiScale 1, 700 by 200px gives 350dp, and 700 >= 560, so both tests
        // pass.
        if (forecastContainer != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            float density = getResources().getDisplayMetrics().density * UiStyle.uiScale;
            boolean side;
            if (MeasureSpec.getMode(widthMeasureSpec) != 0 && height > 0
                    && MeasureSpec.getMode(heightMeasureSpec) != 0 && forecastContainer.getChildCount() > 0) {
                float w = width;
                side = w / density >= (wide ? 300 : 330) && w >= height * (wide ? 1.8f : 2.8f);
            } else {
                side = false;
            }
            if (side) {
                setSide(true);
                // A trial measure with an unspecified width gives the card's natural width with
                // the row beside it, and side is kept only if that width fits. For example, a
                // natural 720px in a 700px width collapses the row. setSide then fixes the final
                // params before the real measure.
                super.onMeasure(MeasureSpec.makeMeasureSpec(0, 0), heightMeasureSpec);
                side = getMeasuredWidth() <= width;
            }
            setSide(side);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
