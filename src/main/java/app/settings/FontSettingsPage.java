/*
 * Builds the font settings page and keeps its live preview in step with the sliders. onItemClick
 * first copies the four font percentages from the pending layout config into scales. It then adds
 * a preview card, one overall slider and three fine-tune sliders, pickers for the interface and
 * digit fonts, a grid of downloadable fonts, and a list of desktop slots that have their own font
 * sizes. updateScaleLabels reads scales to resize the preview texts and fill the hint lines, and
 * skips that work while those views are still null. Downloads in progress are tracked by font name
 * in FontDownloader and are rebound to the new buttons when the page is rebuilt.
 */
package app.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.FontEntry;
import app.desktop.DesktopLayouts;
import app.desktop.LayoutConfig;
import app.desktop.WidgetSpec;
import app.launcher.AppUtils;
import app.launcher.ActionRunnable3;
import app.launcher.ClickDispatcher2;
import app.launcher.MultiCallback;
import app.launcher.SwitchClickListener;
import app.launcher.TaskCallback;
import app.net.AppExecutors;
import app.ui.FlowLayout;
import app.ui.FontDownloader;
import app.ui.FontManager;
import app.ui.UiStyle;
import app.widget.WidgetUtils;

import cn.elrerex.launcher.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public final class FontSettingsPage extends SettingsRowBuilder {

    /**
     * Search index for this page: each row holds a heading that matches a row title added in
     * onItemClick, the category id "font" returned by getOptions, and space-separated search
     * terms.
     */
    public static final String[][] FONT_KEYWORDS = {
            {"字号", "font", "字体 大小 字体大小 文字大小 文字 字的大小 字太小 字太大 放大文字 放大 看不清 全局字号 总字号 界面字号 组件字号 歌词字号 字大 字小 时钟大小 组件文字 歌词大小 微调 百分比 小一点 大一点 再大一点"},
            {"三处微调", "font", "界面 组件 歌词 微调 百分比 小一点 标准 大一点 再大一点 设置页的字 菜单的字 歌词字号"},
            {"单独调过的组件", "font", "单独调 改回跟随 跟随 每个组件的字号"},
            {"字体", "font", "字体 换字体 界面字体 数字字体 圆体 系统字体 时钟字体 数字 下载字体 霞鹜文楷 得意黑 思源宋体 站酷快乐体 数码管 科技风 楷体 宋体"},
    };

    // Total, UI, widget and lyric percentages
    public final int[] scales = new int[4];

    /**
     * Preview texts stay null until onItemClick builds the card. Their base sizes in sp (15, 34,
     * 18, 14, 17, 13.5) are repeated as multipliers in updateScaleLabels, so a change to one must
     * be made in both places.
     */
    public TextView settingsSample;
    public TextView timeSample;
    public TextView songTitleView;
    public TextView artistView;
    public TextView lyricView;
    public TextView nextLyricView;

    /**
     * Hint lines under the interface, component and lyric sliders, in that order;
     * updateScaleLabels writes the combined percentage into each.
     */
    public TextView componentHint;
    public TextView digitHint;
    public TextView mediaHint;

    public FontSettingsPage(SettingsActivity activity) {
        super(activity);
    }

    /**
     * Single category id, the same "font" value used in every FONT_KEYWORDS row.
     */
    @Override
    public final String[] getOptions() {
        return new String[]{"font"};
    }

    @Override
    public final void onItemClick(String categoryId) {
        LayoutConfig config = pendingGroup.getRecipe();

        // scales is filled before any slider or hint is built, so the first updateScaleLabels call
        // below sees the config values rather than zeros.
        final int currentBase = config.fontBase;
        scales[0] = currentBase;
        scales[1] = config.fontUi;
        scales[2] = config.fontWidget;
        scales[3] = config.fontLyric;

        addSettingRow("字号",
                "野菜自己的字一起放大或缩小。看不清就把总字号往大调；只觉得某一处太大或太小，再用下面的微调。");

        LinearLayout preview = new LinearLayout(activity);
        preview.setOrientation(LinearLayout.VERTICAL);
        int pad = UiStyle.dpToPx(activity, 16);
        preview.setPadding(pad, pad, pad, pad);
        preview.setBackground(UiStyle.createStrokedDrawable(activity,
                UiStyle.strokeColor, 14,
                UiStyle.trackColor,
                UiStyle.themeConfig.dark
                        ? 0
                        : 1));
        preview.addView(UiStyle.createTextView(activity, "界面", 12,
                UiStyle.hintColor));
        settingsSample = UiStyle.createTextView(activity,
                "设置、菜单、Dock 上的字", 15, UiStyle.inactiveTextColor);
        preview.addView(settingsSample, matchWidthParams(4));

        preview.addView(UiStyle.createTextView(activity, "组件", 12,
                UiStyle.hintColor), matchWidthParams(14));
        LinearLayout clockRow = new LinearLayout(activity);
        clockRow.setOrientation(LinearLayout.HORIZONTAL);
        clockRow.setGravity(Gravity.CENTER_VERTICAL);
        timeSample = UiStyle.createBoldTextView(activity, "08:30", 34,
                UiStyle.inactiveTextColor);
        // The clock sample uses the digit typeface, so the preview shows the chosen digit font.
        timeSample.setTypeface(UiStyle.getDigitsTypeface(activity,
                Typeface.DEFAULT_BOLD, false));
        clockRow.addView(timeSample);
        LinearLayout sub = new LinearLayout(activity);
        sub.setOrientation(LinearLayout.VERTICAL);
        songTitleView = UiStyle.createBoldTextView(activity, "示例歌曲", 18,
                UiStyle.inactiveTextColor);
        songTitleView.setSingleLine(true);
        songTitleView.setEllipsize(TextUtils.TruncateAt.END);
        artistView = UiStyle.createTextView(activity, "野菜 · 音乐", 14,
                UiStyle.disabledColor);
        artistView.setSingleLine(true);
        artistView.setEllipsize(TextUtils.TruncateAt.END);
        sub.addView(songTitleView);
        sub.addView(artistView);
        // Zero width with weight 1 gives the title column the space left beside the clock, which
        // lets the single-line title and artist ellipsize instead of widening the row.
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        subParams.leftMargin = UiStyle.dpToPx(activity, 16);
        clockRow.addView(sub, subParams);
        preview.addView(clockRow, matchWidthParams(4));

        preview.addView(UiStyle.createTextView(activity, "歌词", 12,
                UiStyle.hintColor), matchWidthParams(14));
        lyricView = UiStyle.createBoldTextView(activity,
                "这是正在唱的这一句", 17, UiStyle.highlightColor);
        nextLyricView = UiStyle.createTextView(activity,
                "下一句淡一点", 13.5f, UiStyle.disabledColor);
        preview.addView(lyricView, matchWidthParams(4));
        preview.addView(nextLyricView, matchWidthParams(4));
        container.addView(preview, viewBuilder.topMarginParams(8));

        // Each slider spans 80 to 200 percent and gets two IntSettingConsumer2 callbacks on this
        // page with consecutive codes: 0/1 here, then 2/3, 4/5 and 6/7 for the fine-tunes.
        addPercentSlider("总字号", currentBase, 80, 200,
                new IntSettingConsumer2(this, 0), new IntSettingConsumer2(this, 1));

        addSettingRow("三处微调",
                "在总字号的基础上再乘，80% 到 200%。下面写的「实际」是两个乘起来。");

        final int currentUi = scales[1];
        addPercentSlider("界面", currentUi, 80, 200,
                new IntSettingConsumer2(this, 2), new IntSettingConsumer2(this, 3));
        componentHint = addHintText();

        final int currentComp = scales[2];
        addPercentSlider("组件", currentComp, 80, 200,
                new IntSettingConsumer2(this, 4), new IntSettingConsumer2(this, 5));
        digitHint = addHintText();

        final int currentLyric = scales[3];
        addPercentSlider("歌词", currentLyric, 80, 200,
                new IntSettingConsumer2(this, 6), new IntSettingConsumer2(this, 7));
        mediaHint = addHintText();

        // Runs once, after all three hint views exist, so the hints and preview sizes match the
        // starting values.
        updateScaleLabels();

        addSettingRow("字体",
                "界面上的字、时钟温度这些大数字、歌词都能换字体。下面几款免费字体点一下就下载，下好后在这里选，歌词的字体在「歌词样式」里选。");

        String currentUiFont = config.uiFace;
        // A null or empty uiFace is shown as the system-default label; any other value is named by
        // FontManager.
        String uiFontValue = currentUiFont == null || currentUiFont.isEmpty()
                ? "系统默认"
                : FontManager.getFontLabel(activity, config.uiFace);
        addLabeledButtonRow("界面字体", uiFontValue, "换一个",
                new FontPickerClickListener(this, 2));
        addNote("font.ui",
                "设置页、应用列表、菜单、Dock、野菜岛、菜园的字。楷体、手写这类字形宽的字体，有的按钮可能会挤得换行");

        String digitFontValue = config.digitFont;
        String digitLabel;
        // The digit font value is handled in three cases: the literal "system", a "file:" value
        // named by FontManager, or anything else, including null, which falls back to the
        // bundled-font label.
        if ("system".equals(digitFontValue)) {
            digitLabel = "系统";
        } else if (digitFontValue != null && digitFontValue.startsWith("file:")) {
            digitLabel = FontManager.getFontLabel(activity, digitFontValue);
        } else {
            digitLabel = "圆体（野菜自带）";
        }
        // FontPickerClickListener is created with code 0 here, with 2 for the interface font and
        // with 1 for the reset button.
        addLabeledButtonRow("数字字体", digitLabel, "换一个",
                new FontPickerClickListener(this, 0));
        addNote("font.digit",
                "时钟、温度、Dock 上的时间这些大数字。数码管、科技风只有数字和字母，只用在这里");

        ViewGroup downloadGrid = new FlowLayout(activity,
                UiStyle.dpToPx(activity, 10),
                UiStyle.dpToPx(activity, 10));

        FontEntry[] downloadable = FontDownloader.fonts;
        // Always builds exactly six cards, so FontDownloader.fonts must hold at least six entries
        // or this throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 6; i++) {
            FontEntry item = downloadable[i];
            LinearLayout itemLayout = AppUtils.createLayout(LinearLayout.VERTICAL, activity);
            int itemPad = UiStyle.dpToPx(activity, 12);
            itemLayout.setPadding(itemPad, itemPad, itemPad, itemPad);
            itemLayout.setBackground(UiStyle.createRoundedDrawable(activity,
                    UiStyle.surfaceColor, 14));

            ImageView preview1 = new ImageView(activity);
            preview1.setScaleType(ImageView.ScaleType.FIT_START);
            preview1.setColorFilter(UiStyle.inactiveTextColor);
            itemLayout.addView(preview1, new LinearLayout.LayoutParams(
                    UiStyle.dpToPx(activity, 200),
                    UiStyle.dpToPx(activity, 34)));
            int previewColor = UiStyle.inactiveTextColor;

            // The preview image is cached as <font name>.png in a font-previews folder under the
            // cache dir. The task is run through AppExecutors.runOnDownloadThread, with this
            // card's ImageView handed to the MultiCallback.
            File cacheDir = new File(activity.getCacheDir(),
                    "font-previews");
            String fileName = item.name.concat(".png");
            AppExecutors.runOnDownloadThread(
                    new TaskCallback(14,
                            new File(cacheDir, fileName),
                            item),
                    new MultiCallback(preview1, 6),
                    new LoadFailureCallback(0));

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = UiStyle.dpToPx(activity, 8);
            itemLayout.addView(UiStyle.createBoldTextView(activity,
                    item.name, 15, previewColor), titleParams);

            int labelColor = UiStyle.disabledColor;
            TextView desc = UiStyle.createTextView(activity,
                    item.description, 12, labelColor);
            desc.setMaxWidth(UiStyle.dpToPx(activity, 200));
            itemLayout.addView(desc);

            LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonRowParams.topMargin = UiStyle.dpToPx(activity, 8);

            View buttonRow;
            // If the font file is already on disk, the card gets a downloaded label and a delete
            // button; otherwise it gets a download button.
            if (FontDownloader.getFontFile(activity, item).isFile()) {
                LinearLayout row = viewBuilder.newRow();
                buttonRow = row;
                row.addView(UiStyle.createTextView(activity, "已下载", 13,
                        UiStyle.highlightColor));
                row.addView(viewBuilder.addButton("删除",
                                new ClickDispatcher2(8, this, item)),
                        viewBuilder.leftMarginParams(10));
            } else {
                String buttonText;
                if (FontDownloader.progress.containsKey(item.name)) {
                    // Progress is stored as a fraction, and a null value counts as 0; for example,
                    // 0.437 becomes round(43.7) = 44 and is shown as 44%.
                    Float fraction = (Float) FontDownloader.progress.get(item.name);
                    buttonText = "正在下载 "
                            + Math.round(
                            (fraction == null ? 0.0f : fraction.floatValue())
                                    * 100)
                            + "%";
                } else {
                    buttonText = "下载 "
                            + formatSize(item.size);
                }

                // The click listener is attached after creation because SwitchClickListener needs
                // the button itself, which it receives together with code 4.
                TextView downloadButton = viewBuilder.addButton(buttonText, null);
                downloadButton.setOnClickListener(
                        new SwitchClickListener(this, item,
                                downloadButton, 4));

                // A download that is already running, for example one started before the page was
                // rebuilt, is rebound to this new button. bindPreviewDownload does not start it
                // again because its name is already in progress.
                if (FontDownloader.progress.containsKey(item.name)) {
                    bindPreviewDownload(item, downloadButton);
                }

                buttonRow = downloadButton;
            }
            itemLayout.addView(buttonRow, buttonRowParams);

            downloadGrid.addView(itemLayout);
        }

        container.addView(downloadGrid, viewBuilder.topMarginParams(12));

        addSettingRow("单独调过的组件", null);
        ArrayList<String> customList = new ArrayList<>();

        for (WidgetSpec spec : config.slots) {
            if (spec == null) continue;

            // A widget slot counts as customised when its fontSize is above 0, and a bar slot when
            // its fonts map has entries; null slots and other kinds are skipped.
            boolean has = spec.isWidget()
                    ? spec.fontSize > 0
                    : spec.isBar() && !spec.fonts.isEmpty();
            if (!has) continue;

            if (spec.isWidget()) {
                customList.add(WidgetUtils.titleFor(spec.widget)
                        + "："
                        + DesktopLayouts.percentLabel(spec.fontSize));
            } else {
                // A bar slot becomes one line that lists each entry as its title, or the
                // quick-toggle label when WidgetUtils.isQuick, followed by its percent, with a
                // separator between entries.
                StringBuilder sb = new StringBuilder("组件条：");
                boolean first = true;
                for (Map.Entry<String, Integer> entry
                        : spec.fonts.entrySet()) {
                    if (!first) sb.append("、");
                    sb.append(WidgetUtils.isQuick(entry.getKey())
                            ? "快捷开关"
                            : WidgetUtils.titleFor(entry.getKey()));
                    sb.append(" ");
                    sb.append(DesktopLayouts
                            .percentLabel(entry.getValue()));
                    first = false;
                }
                customList.add(sb.toString());
            }
        }

        // With nothing customised, only a how-to hint is shown; otherwise there is one hint per
        // slot plus a reset-all button.
        if (customList.isEmpty()) {
            showHint("没有。要单独调某个组件：长按桌面上的它 → 字号，在上面的基础上再乘 80% 到 200%。");
        } else {
            for (String text : customList) {
                showHint(text);
            }
            LinearLayout resetRow = viewBuilder.newRow();
            resetRow.addView(viewBuilder.addButton("全部改回跟随",
                    new FontPickerClickListener(this, 1)));
            container.addView(resetRow, viewBuilder.topMarginParams(10));
        }

        showHint("菜园每一行的大小在菜园里调：长按空白处，点一下那一行，用「− +」调。");
        showHint("画中画里的应用是它自己的界面，字号管不到；嫌大嫌小调它的显示大小（DPI）："
                + "点窗口顶部的三个点 →「⋯」→「显示大小（DPI）」。野菜自己的界面整体大小在「系统与工具 → 系统 → 桌面显示大小（DPI）」。");
    }

    /**
     * Starts with empty text, which updateScaleLabels fills in later.
     */
    public final TextView addHintText() {
        TextView text = UiStyle.createTextView(activity, "", 13,
                UiStyle.hintColor);
        text.setLineSpacing(0, 1.35f);
        container.addView(text, viewBuilder.topMarginParams(6));
        return text;
    }

    /**
     * Each preview scale is base times one fine-tune, divided by 10000. For example, base 120 and
     * ui 110 give 1.32, and the interface's extra factor of 1.1 makes 1.452, so the settings
     * sample is 15 × 1.452 = 21.78 sp before textScale. The hints show the product without the 1.1
     * and without clamping: round(120 × 110 / 100) = 132%. The int products are at most 200 × 200
     * = 40000.
     */
    public final void updateScaleLabels() {
        final int base = scales[0];
        final int ui = scales[1];
        final int comp = scales[2];
        final int lyric = scales[3];

        if (settingsSample != null) {
            // The clamp ranges are 0.85–2.2 for the interface, 0.65–2.6 for components and 0.8–3.0
            // for lyrics. At the slider limits, 200 × 200 gives 4.0 (4.4 for the interface), which
            // is cut to the upper bound.
            float uiScale = Math.max(0.85f, Math.min(2.2f, ui * base / 10000f * 1.1f));
            float compScale = Math.max(0.65f, Math.min(2.6f, comp * base / 10000f));
            float lyricScale = Math.max(0.8f, Math.min(3.0f, base * lyric / 10000f));
            setScaledTextSize(settingsSample, 15 * uiScale);
            setScaledTextSize(timeSample, 34 * compScale);
            setScaledTextSize(songTitleView, 18 * compScale);
            setScaledTextSize(artistView, 14 * compScale);
            setScaledTextSize(lyricView, 17 * lyricScale);
            setScaledTextSize(nextLyricView, 13.5f * lyricScale);
        }

        // The three hints are created together, so checking one of them stands for all.
        if (componentHint == null) return;
        componentHint.setText("设置页、应用列表、菜单、Dock 和野菜岛的字。"
                + "实际 " + Math.round(base * ui / 100f) + "%");
        digitHint.setText("桌面上组件的字，含时钟、温度这些大数字。"
                + "实际 " + Math.round(base * comp / 100f) + "%");
        mediaHint.setText("媒体组件、歌词组件、菜园里的歌词。组件条里媒体组件那一句也跟这里。"
                + "实际 " + Math.round(base * lyric / 100f) + "%");
    }

    /**
     * Multiplies the given size by UiStyle.textScale and sets it in sp, so the system font scale
     * applies on top.
     */
    public static void setScaledTextSize(TextView view, float sp) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * UiStyle.textScale);
    }

    // Registers the progress listener and starts the download if it is not already running
    public final void bindPreviewDownload(FontEntry item, TextView button) {
        // The listener is registered under the font name, the same key that the progress map uses.
        DownloadProgressListener listener = new DownloadProgressListener(this, button, item);
        Context appContext = activity.getApplicationContext();
        String name = item.name;
        FontDownloader.listeners.put(name, listener);
        // Setting progress to 0 before starting marks the download as running, so a second call
        // for the same font only rebinds its listener. The background task receives the
        // application context rather than the activity.
        if (!FontDownloader.progress.containsKey(name)) {
            FontDownloader.progress.put(name, 0.0f);
            FontDownloader.executor.execute(new ActionRunnable3(24, appContext, item));
        }
    }

    /**
     * Full-width, wrap-content params with a top margin given in dp.
     */
    public final LinearLayout.LayoutParams matchWidthParams(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiStyle.dpToPx(activity, topDp);
        return params;
    }

    /**
     * Sizes of 1 MB and up print one decimal with the CHINA locale, e.g. 3670016 bytes → 3.5 MB.
     * Smaller sizes are whole KB rounded down, with a floor of 1, so 500 bytes → 1 KB and 1048575
     * → 1023 KB.
     */
    public static String formatSize(long bytes) {
        if (bytes >= 1024 * 1024) {
            return String.format(Locale.CHINA, "%.1f MB", bytes / (1024f * 1024f));
        }
        return Math.max(1, bytes / 1024) + " KB";
    }
}
