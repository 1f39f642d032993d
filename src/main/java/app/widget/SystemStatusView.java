/*
 * Shows CPU, temperature and memory readings as three StatCard tiles plus a clean button, and
 * arranges the visible ones in an equal-cell grid. updateReadings samples /proc/stat or core
 * frequencies, a cached set of thermal zones, and ActivityManager memory info, and hides any tile
 * whose reading stays -1. Readings are taken on construction, on attach and on becoming visible,
 * and a refreshTask is posted on the main-thread handler after 2 s; it is removed again on detach
 * or hide. onMeasure stores the column count and cell size and resizes the child text, and
 * onLayout places children using those stored values.
 */
package app.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.action.LauncherUtils;
import app.action.NameFilter;
import app.launcher.ClickDispatcher;
import app.launcher.ScheduledTask;
import app.ui.ScaledContext;
import app.ui.UiStyle;

/** 系统状态卡：CPU、温度、内存读数与清理按钮，按可用空间排成网格 */
public final class SystemStatusView extends ViewGroup implements Refreshable {

    public final TextView cleanButton;
    public final StatCard cpuTile;
    public final StatCard tempTile;
    public final StatCard memTile;
    public final boolean compact;
    public final boolean autoColumns;
    public final int gap;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final ScheduledTask refreshTask = new ScheduledTask(this, 16);
    /**
     * Grid geometry is written by onMeasure and read by onLayout. columnCount starts at 1 so a
     * layout before the first measure never takes a modulo by zero.
     */
    public int columnCount = 1;
    public int columnWidth;
    public int rowHeight;
    public boolean needsRedraw;

    public SystemStatusView(ScaledContext context, int dashboardVariant) {
        super(context);
        // compact covers every non-zero variant, while autoColumns is on only for variant 1.
        // Variant 2 is therefore compact but uses the fixed column rule.
        compact = dashboardVariant != 0;
        autoColumns = dashboardVariant == 1;
        int dashboardPadding = UiStyle.dpToPx(context, compact ? 8 : 16);
        setPadding(dashboardPadding, dashboardPadding, dashboardPadding, dashboardPadding);
        gap = UiStyle.dpToPx(context, compact ? 6 : 10);

        cpuTile = new StatCard(context, "CPU", compact);
        tempTile = new StatCard(context, "温度", compact);
        memTile = new StatCard(context, "内存", compact);
        cleanButton = UiStyle.createBoldTextView(context, "清理",
                compact ? 14 : 18, UiStyle.highlightColor);
        cleanButton.setMaxLines(1);
        cleanButton.setGravity(Gravity.CENTER);
        cleanButton.setBackground(UiStyle.createRipple(context,
                UiStyle.createRoundedDrawable(context, UiStyle.disabledTextColor, 10), 10));
        cleanButton.setOnClickListener(new ClickDispatcher(this, 14));

        // The order of addView calls is the grid's fill order: CPU, temperature, memory, then the
        // clean button, left to right and top to bottom.
        addView(cpuTile);
        addView(tempTile);
        addView(memTile);
        addView(cleanButton);
        // Taking readings here hides unavailable tiles before the first measure counts the visible
        // children.
        updateReadings();
    }

    /**
     * UiStyle adjusts the size first, then the SP conversion applies the display's scaled density,
     * so the result follows both the app's scaling and the system font scale.
     */
    public static float spToPx(Context context, float sp) {
        float textScaleFactor = UiStyle.getScaledTextSize(context, sp);
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textScaleFactor,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Each reading falls back to -1 when it cannot be taken, and a -1 reading hides its tile.
     * The CPU tile is shown again once a later reading succeeds. Hidden temperature and memory
     * tiles are never shown again here, even if later readings succeed.
     */
    public final void updateReadings() {
        Context context = getContext();
        int cpuPercent = -1;
        // Once this static flag is set, by an unexpected first line or a failed parse, /proc/stat
        // is not read again here and CPU always comes from core frequencies.
        if (!LauncherUtils.cpuStatUnavailable) {
            String statLine = LauncherUtils.readFirstLine(new File("/proc/stat"));
            if (statLine != null && statLine.startsWith("cpu ")) {
                String[] fields = statLine.trim().split("\\s+");
                long total = 0L;
                long idle = 0L;
                boolean parsed = true;
                try {
                    // Every column after the label is summed as total time, and the values at
                    // indices 4 and 5 are also summed as idle.
                    for (int fieldIndex = 1; fieldIndex < fields.length; fieldIndex++) {
                        long value = Long.parseLong(fields[fieldIndex]);
                        total += value;
                        // idle and iowait columns
                        if (fieldIndex == 4 || fieldIndex == 5) idle += value;
                    }
                } catch (NumberFormatException e) {
                    LauncherUtils.cpuStatUnavailable = true;
                    parsed = false;
                }
                if (parsed) {
                    long busy = total - idle;
                    long previousTotal = LauncherUtils.lastCpuTotal;
                    // Load comes from the change since the previous call. If total grows from 1000
                    // to 1200 while busy grows from 600 to 750, the tile shows 150*100/200 = 75%.
                    long totalDelta = total - previousTotal;
                    long busyDelta = busy - LauncherUtils.lastCpuBusy;
                    LauncherUtils.lastCpuTotal = total;
                    LauncherUtils.lastCpuBusy = busy;
                    // the first sample only sets the baseline
                    if (previousTotal >= 0L && totalDelta > 0L) {
                        cpuPercent = Math.min(100, Math.max(0,
                                (int) Math.round(busyDelta * 100.0 / totalDelta)));
                    }
                }
            } else {
                LauncherUtils.cpuStatUnavailable = true;
            }
        }
        // cpuIsLoad records whether the percentage came from /proc/stat, and it selects the tile's
        // subtitle below.
        boolean cpuIsLoad = cpuPercent != -1;
        if (cpuPercent == -1) {
            // fall back to the average of current/max core frequencies
            File[] cpuDirs = new File("/sys/devices/system/cpu").listFiles(new NameFilter(3));
            if (cpuDirs != null && cpuDirs.length != 0) {
                double ratioSum = 0.0;
                int counted = 0;
                for (File cpuDir : cpuDirs) {
                    Long currentFreq = LauncherUtils.readLongFile(new File(cpuDir, "cpufreq/scaling_cur_freq"));
                    Long maxFreq = LauncherUtils.readLongFile(new File(cpuDir, "cpufreq/cpuinfo_max_freq"));
                    if (currentFreq != null && maxFreq != null && maxFreq > 0L) {
                        // Each core contributes its current/max ratio capped at 1. Cores with
                        // unreadable files or a zero max are skipped. The mean becomes a
                        // percentage: cores at 1.2/2.4 GHz and 2.4/2.4 GHz give 75%.
                        ratioSum += Math.min(1.0, (double) currentFreq.longValue() / maxFreq.longValue());
                        counted++;
                    }
                }
                if (counted != 0) {
                    cpuPercent = Math.min(100, Math.max(0, (int) Math.round(ratioSum * 100.0 / counted)));
                }
            }
        }

        ArrayList<File> temperatureFiles = LauncherUtils.temperatureFiles;
        // Zone discovery runs only while the static cache is null. An empty result is cached too,
        // so a device with no usable zone is never rescanned here.
        if (temperatureFiles == null) {
            temperatureFiles = new ArrayList<>();
            ArrayList<Integer> scales = new ArrayList<>();
            File[] zones = new File("/sys/class/thermal").listFiles(new NameFilter(2));
            if (zones != null) {
                int zoneCount = zones.length;
                String[] types = new String[zoneCount];
                int[] readings = new int[zones.length];
                int[] zoneScales = new int[zones.length];
                for (int zone = 0; zone < zones.length; zone++) {
                    types[zone] = LauncherUtils.readFirstLine(new File(zones[zone], "type"));
                    Long raw = LauncherUtils.readLongFile(new File(zones[zone], "temp"));
                    int scale;
                    if (raw != null) {
                        String type = types[zone];
                        long value = raw;
                        // guess the unit the zone reports in
                        if (Math.abs(value) > 1500L) {
                            scale = 1000;
                        } else if (type != null && type.trim().toLowerCase(Locale.ROOT).startsWith("tsens")
                                || value > 150L) {
                            scale = 10;
                        } else {
                            scale = 1;
                        }
                    } else {
                        scale = 1;
                    }
                    zoneScales[zone] = scale;
                    // A missing or zero raw value marks the zone -1, which excludes it from
                    // selection below.
                    readings[zone] = raw != null && raw != 0L
                            ? LauncherUtils.toCelsius(raw, zoneScales[zone]) : -1;
                }
                List<List<Integer>> buckets = new ArrayList<>();
                // There is one bucket per thermalTypeKeywords entry, in rank order. A zone joins
                // only the first keyword its type contains, and each bucket keeps at most 24
                // zones.
                for (int rank = 0; rank < 7; rank++) {
                    buckets.add(new ArrayList<>());
                }
                int firstValid = -1;
                for (int zone = 0; zone < zoneCount; zone++) {
                    if (readings[zone] == -1) continue;
                    String type = types[zone] == null ? null : types[zone].trim().toLowerCase(Locale.ROOT);
                    // skip battery, charger and power-rail sensors
                    if (type != null && (type.equals("soc") || type.equals("socd") || type.contains("bcl")
                            || type.contains("vbat") || type.contains("ibat") || type.contains("vph")
                            || type.contains("lvl") || type.contains("isense") || type.equals("mx-pe"))) {
                        continue;
                    }
                    // firstValid is the first zone that has a reading and passes the type filter,
                    // even when its type is null or matches no keyword.
                    if (firstValid < 0) firstValid = zone;
                    if (type != null) {
                        for (int rank = 0; rank < 7; rank++) {
                            if (type.contains(LauncherUtils.thermalTypeKeywords[rank])) {
                                if (buckets.get(rank).size() < 24) buckets.get(rank).add(zone);
                                break;
                            }
                        }
                    }
                }
                // use the best-ranked keyword group, else the first plausible zone
                List<Integer> chosen = null;
                for (List<Integer> bucket : buckets) {
                    if (!bucket.isEmpty()) {
                        chosen = bucket;
                        break;
                    }
                }
                if (chosen == null) {
                    chosen = new ArrayList<>();
                    if (firstValid >= 0) chosen.add(firstValid);
                }
                for (int zone : chosen) {
                    temperatureFiles.add(new File(zones[zone], "temp"));
                    scales.add(zoneScales[zone]);
                }
            }
            // Both lists share indices, so temperatureScales.get(i) is the scale for
            // temperatureFiles.get(i).
            LauncherUtils.temperatureScales = scales;
            LauncherUtils.temperatureFiles = temperatureFiles;
        }

        // hottest of the cached thermal zones
        int temperatureCelsius = -1;
        // The chosen zones are reread on every call. Zero, unreadable and -1 conversions are
        // skipped, so the tile hides only when none of them yields a reading.
        for (int fileIndex = 0; fileIndex < temperatureFiles.size(); fileIndex++) {
            Long millidegrees = LauncherUtils.readLongFile(temperatureFiles.get(fileIndex));
            if (millidegrees == null || millidegrees == 0) continue;
            int current = LauncherUtils.toCelsius(millidegrees,
                    LauncherUtils.temperatureScales.get(fileIndex));
            if (current == -1) continue;
            if (temperatureCelsius == -1 || current > temperatureCelsius) temperatureCelsius = current;
        }

        ActivityManager am = context.getSystemService(ActivityManager.class);
        int memUse = -1;
        long freeMemoryMb = 0;
        // With no ActivityManager or a zero total, memUse stays -1 and the memory tile is hidden.
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            if (mi.totalMem > 0) {
                freeMemoryMb = mi.availMem / 1024 / 1024;
                // Used share is (total - available)/total, rounded. For example, 8 GB total with 2
                // GB available gives 75%, and the full label shows 2048 MB / 1024 = 2.0 G free.
                memUse = Math.min(100, Math.max(0, (int) Math.round(
                        (mi.totalMem - mi.availMem) * 100.0 / mi.totalMem)));
            }
        }

        if (cpuPercent == -1) cpuTile.setVisibility(GONE);
        else {
            WidgetUtils.refreshColors();
            cpuTile.setVisibility(VISIBLE);
            // The subtitle follows cpuIsLoad, so a frequency-derived value is labelled differently
            // from a /proc/stat load.
            cpuTile.setValue(WidgetUtils.colorPrimary, cpuPercent + "%", cpuIsLoad ? "CPU" : "负载");
        }
        if (temperatureCelsius == -1) tempTile.setVisibility(GONE);
        else {
            int color;
            // At 60° and above the danger colour is used, from 45 to 59 the icon tint, and for
            // cooler readings the primary colour.
            if (temperatureCelsius >= 60) {
                color = UiStyle.dangerColor;
            } else if (temperatureCelsius >= 45) {
                color = UiStyle.iconTint;
            } else {
                WidgetUtils.refreshColors();
                color = WidgetUtils.colorPrimary;
            }
            tempTile.setValue(color, temperatureCelsius + "°", "温度");
            WidgetUtils.refreshColors();
            // refreshColors runs again so the comparison uses the current primary colour. A
            // primary-coloured value draws its bar in the highlight colour, and the bar fills
            // temperature/90, so 45° gives 0.5.
            tempTile.setProgress(color == WidgetUtils.colorPrimary
                    ? UiStyle.highlightColor : color, temperatureCelsius / 90f);
        }
        if (memUse == -1) memTile.setVisibility(GONE);
        else {
            String memLabel = compact ? "内存" : String.format(Locale.CHINA, "内存 · 剩 %.1f G", freeMemoryMb / 1024f);
            WidgetUtils.refreshColors();
            memTile.setValue(WidgetUtils.colorPrimary, memUse + "%", memLabel);
        }
    }

    @Override
    public final void refresh() {
        updateReadings();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Any pending refresh is removed before posting, so repeated attach or visibility events
        // leave only one delayed refresh queued.
        uiHandler.removeCallbacks(refreshTask);
        updateReadings();
        uiHandler.postDelayed(refreshTask, 2000);
    }

    @Override
    public final void onDetachedFromWindow() {
        uiHandler.removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // GONE children take no cell and the rest fill cells in row-major order. With 2 columns,
        // the third visible child lands at column 0, row 1.
        int visibleIndex = 0;
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            View child = getChildAt(childIndex);
            if (child.getVisibility() == GONE) continue;
            int column = visibleIndex % columnCount;
            int row = visibleIndex / columnCount;
            int childLeft = getPaddingLeft() + column * (columnWidth + gap);
            int childTop = getPaddingTop() + row * (rowHeight + gap);
            child.layout(childLeft, childTop, childLeft + columnWidth, childTop + rowHeight);
            visibleIndex++;
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified height has no size to read, so the height defaults to 72 or 120 dp plus
        // vertical padding.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            availableHeight = getPaddingTop() + getPaddingBottom()
                    + UiStyle.dpToPx(getContext(), compact ? 72 : 120);
        int contentWidth = Math.max(0, availableWidth - getPaddingLeft() - getPaddingRight());
        int contentHeight = Math.max(0, availableHeight - getPaddingTop() - getPaddingBottom());
        int childCount = getChildCount();
        int visibleCount = 0;
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            if (getChildAt(childIndex).getVisibility() != GONE) visibleCount++;
        }
        boolean twoColumns;
        // Only non-compact views with three or more visible children consider two columns. unit is
        // one dp scaled by the text scale and uiScale.
        if (!compact && visibleCount >= 3) {
            float unit = UiStyle.getTextScale(getContext())
                    * (getResources().getDisplayMetrics().density * UiStyle.uiScale);
            // If there is not enough height for two rows of tiles, one row is kept. If there is
            // not enough width for 100 units per tile, two columns are forced.
            if (contentHeight < 152f * unit + gap) {
                twoColumns = false;
            } else {
                int rowGaps = (visibleCount - 1) * gap;
                if (contentWidth < visibleCount * 100 * unit + rowGaps) {
                    twoColumns = true;
                } else {
                    // two columns only when they give larger cells than a single row
                    int twoColumnRows = (visibleCount + 1) / 2;
                    // Cell size is limited by width/1.2 and by height. With 4 tiles, width 1000,
                    // height 400 and gap 20, one row gives min(940/4/1.2, 400) ≈ 195.8 and two
                    // columns give min(980/2/1.2, 380/2) = 190, so one row stays.
                    float singleRowCell = Math.min((float) (contentWidth - rowGaps) / visibleCount / 1.2f,
                            (float) contentHeight);
                    twoColumns = Math.min((contentWidth - gap) / 2f / 1.2f,
                            (float) (contentHeight - (twoColumnRows - 1) * gap) / twoColumnRows) > singleRowCell;
                }
            }
        } else {
            twoColumns = false;
        }
        // Auto mode compares one and two columns by the same cell-size measure and keeps the
        // larger. On a tie, the strict comparison keeps one column.
        if (autoColumns) {
            columnCount = 1;
            float bestSpan = -1f;
            for (int columns = 1; columns <= Math.min(2, Math.max(1, visibleCount)); columns++) {
                int columnRows = (visibleCount + columns - 1) / columns;
                float cellSize = Math.min((contentWidth - (columns - 1) * gap) / (float) columns / 1.2f,
                        (contentHeight - (columnRows - 1) * gap) / (float) columnRows);
                if (cellSize > bestSpan) {
                    bestSpan = cellSize;
                    columnCount = columns;
                }
            }
        } else columnCount = twoColumns ? 2 : Math.max(1, visibleCount);
        // Outside auto mode, a single row holds every visible child unless twoColumns was chosen.
        // rowCount is the ceiling of visible children divided by columns.
        int rowCount = (visibleCount + columnCount - 1) / Math.max(1, columnCount);
        columnWidth = Math.max(0, (contentWidth - (columnCount - 1) * gap) / columnCount);
        rowHeight = Math.max(0, (contentHeight - (rowCount - 1) * gap) / rowCount);
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            View child = getChildAt(childIndex);
            if (child.getVisibility() == GONE) continue;
            if (child instanceof StatCard) {
                StatCard card = (StatCard) child;
                Context context = card.getContext();
                boolean cardCompact = card.compact;
                // Compact tiles use 24, 20 or 17 sp, switching at 100 and 76 dp row heights. Other
                // tiles scale 26 sp by the smaller of width/120 dp and height/110 dp, clamped to
                // 1–1.6, so a 180×110 dp cell stays at 26 sp.
                float valueSp = cardCompact
                        ? rowHeight >= UiStyle.dpToPx(context, 100) ? 24
                        : rowHeight >= UiStyle.dpToPx(context, 76) ? 20 : 17
                        : Math.max(1f, Math.min(1.6f,
                        Math.min((float) columnWidth / UiStyle.dpToPx(context, 120),
                                (float) rowHeight / UiStyle.dpToPx(context, 110)))) * 26f;
                int textWidth = columnWidth - UiStyle.dpToPx(context, 6);
                TextView valueView = card.titleView;
                // titleView is fitted against the sample "100%" within a width 6 dp narrower than
                // the column, with a 10 sp floor.
                float valueSize = StatCard.fitTextSize(valueView, "100%", spToPx(context, valueSp),
                        textWidth, spToPx(context, 10));
                // Sizes within half a pixel are left alone, so repeated measures do not keep
                // calling setTextSize, which requests a new layout.
                if (Math.abs(valueView.getTextSize() - valueSize) > .5f) valueView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, valueSize);
                TextView labelView = card.valueView;
                CharSequence label = labelView.getText();
                float labelSize = StatCard.fitTextSize(labelView, label == null ? "" : label.toString(),
                        spToPx(context, cardCompact ? 11 : 13), textWidth, spToPx(context, 8));
                if (Math.abs(labelView.getTextSize() - labelSize) > .5f) labelView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, labelSize);
                int valueHeight = valueView.getPaint().getFontMetricsInt(null);
                int textHeight = labelView.getPaint().getFontMetricsInt(null) + valueHeight;
                // The label shows only if both text lines fit in the row. The progress bar
                // additionally needs 12 dp of spare height in compact tiles, whose rows must also
                // be at least 76 dp, or 20 dp in other tiles.
                labelView.setVisibility(textHeight <= rowHeight ? VISIBLE : GONE);
                if (cardCompact) {
                    card.progressBar.setVisibility(rowHeight >= UiStyle.dpToPx(context, 76)
                            && UiStyle.dpToPx(context, 12) + textHeight <= rowHeight ? VISIBLE : GONE);
                } else {
                    card.progressBar.setVisibility(
                            UiStyle.dpToPx(context, 20) + textHeight <= rowHeight ? VISIBLE : GONE);
                }
            } else if (child == cleanButton) {
                // The button text is sized against the sample "清理中" rather than its current text,
                // with a 9 sp floor.
                float size = StatCard.fitTextSize(cleanButton, "清理中",
                        spToPx(getContext(), compact ? 14 : 18),
                        columnWidth - UiStyle.dpToPx(getContext(), 6), spToPx(getContext(), 9));
                if (Math.abs(cleanButton.getTextSize() - size) > .5f) cleanButton.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, size);
            }
            // Every visible child is measured to exactly one cell, which matches the rectangles
            // onLayout later assigns.
            child.measure(
                    MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(availableWidth, availableHeight);
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Becoming visible refreshes at once and reschedules, as on attach; any other visibility
        // cancels the pending refresh.
        if (visibility == VISIBLE) {
            uiHandler.removeCallbacks(refreshTask);
            updateReadings();
            uiHandler.postDelayed(refreshTask, 2000);
        } else uiHandler.removeCallbacks(refreshTask);
    }
}
