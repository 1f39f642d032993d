/*
 * Builds the lyric-style settings page and keeps a separate lyric look for each of the garden, the
 * immerse page and the lyric widget, chosen by the static theme field. onItemClick rebuilds the
 * whole page for the current theme. It reads the LyricStyle that styleFor picks from the pending
 * recipe and gives each row a handler object built with this section and a number. modStyle is the
 * shared write path: it edits the current theme's style and then hands the group and recipe to
 * AppUtils.applyState. refreshPreview redraws a live preview, driven by refreshTask on uiHandler;
 * the task is removed on show, hide and each rebuild and reposted on refresh.
 */
package app.settings;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.LauncherUtils;
import app.action.TimedProgress;
import app.desktop.LayoutConfig;
import app.desktop.LyricStyle;
import app.desktop.RecipeStore;
import app.launcher.ActionRunnable3;
import app.launcher.AppUtils;
import app.launcher.ClickAction;
import app.launcher.ClickDispatcher2;
import app.launcher.MultiCallback;
import app.launcher.MultiTask;
import app.launcher.ScheduledTask;
import app.launcher.ValueDispatcher;
import app.net.AppExecutors;
import app.ui.FontManager;
import app.ui.FontOption;
import app.ui.UiStyle;
import app.widget.LyricView;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * 「歌词样式」设置页：菜园 / 沉浸页 / 歌词组件各存一份歌词外观（排版、特效、颜色、字体……），
 * 顶部一块实时预览。
 */
public final class LyricStyleSection extends SettingsRowBuilder {

    /** 搜索词典：{标题, 分类, 关键词}。 */
    public static final String[][] searchTerms = {
        {"歌词样式", "lyricstyle",
            "歌词样式 歌词特效 歌词效果 歌词动画 菜园歌词样式 沉浸页歌词样式"
                    + " 歌词组件样式 调哪一处 排版 经典 苹果音乐风 苹果音乐"
                    + " 单行大字 倾诉 流光 云阶 特效 卡拉OK 卡拉 OK 霓虹 霓虹呼吸"
                    + " 流光扫线 扫光 律动波纹 波浪 渐变流光 渐变 柔滚上移 上移"},
        {"排版与特效", "lyricstyle",
            "排版 特效 沉浸页歌词字号 沉浸页歌词对齐 沉浸页 媒体沉浸页 对齐 字号"},
        {"颜色与字体", "lyricstyle",
            "颜色 自定义颜色 封面取色 暖橙 白色 歌词字体 字体 宋体 黑体 圆体"
                    + " 导入字体 自己的字体 ttf otf 粗细 加粗 细体 特粗"},
        {"描边、阴影、字底", "lyricstyle",
            "描边 描边颜色 阴影 投影 字的阴影 字底 磨砂 磨砂底 看不清"},
        {"动效", "lyricstyle",
            "光 发光 柔光 辉光 光晕 动效强度 强度 速度 性能档位 恢复默认"}};

    /**
     * Kept in step with themeLabels: one toggle index selects from both arrays, so reordering one
     * without the other would point a label at the wrong place.
     */
    public static final String[] themeKeys = {"garden", "immerse", "card"};
    public static final String[] themeLabels = {"菜园", "沉浸页", "歌词组件"};

    /** 没歌在放时预览用的演示歌词。 */
    public static final String[] sampleLines = {
        "♪", "风从车窗外吹过来", "路灯一盏一盏往后退", "副歌这一句唱得最响",
        "跟着节奏轻轻点头", "前面路口就快到了", "下一首也想听你选"};

    /** 正在调的是哪一处（garden / immerse / card），默认菜园。 */
    public static String theme = "garden";
    /** 菜园预览底色档：0 壁纸 / 1 浅 / 2 深。 */
    public static int shadeIndex = 0;

    /** 预览用的歌词视图、底部说明和封面底图。 */
    public LyricView lyricView;
    public TextView previewLabel;
    /**
     * Uptime in ms when the current sample line began; 0 means the sample cycle has not started,
     * so the first sample refresh only stamps the time.
     */
    public long sampleStartTime;
    public ImageView preview;
    public int renderSeq;
    /**
     * Index into sampleLines that starts at 1 and wraps back to 1, so the note symbol at index 0
     * is never shown as a sample line.
     */
    public int sampleLine = 1;
    /**
     * Posted on uiHandler at the end of onItemClick; every path that posts it removes it first, so
     * these calls don't pile up queued copies.
     */
    public final ScheduledTask refreshTask = new ScheduledTask(this, 5);

    public LyricStyleSection(SettingsActivity activity) {
        super(activity);
    }

    /** 歌词样式跟着「调的是哪个组件」走——菜园 / 沉浸页 / 歌词组件各存各的一份。 */
    public static LyricStyle styleFor(LayoutConfig c, String theme) {
        // Any value other than immerse or card, including an unknown one, falls back to the garden
        // look; the returned object is the config's own field, so edits to it land in the config.
        return "immerse".equals(theme) ? c.immerseLook
                : "card".equals(theme) ? c.widgetLyricLook : c.lyricLook;
    }

    /** 跳进样式页，直接落在指定主题。 */
    public static void openWithTheme(Context ctx, String theme) {
        // Set before starting the activity because onItemClick reads this static field when it
        // builds the page; the intent carries only the category.
        LyricStyleSection.theme = theme;
        Intent i = new Intent(ctx, SettingsActivity.class)
                .putExtra("category", "lyricstyle");
        // Starts with the fade-in animation first. On a RuntimeException, such as the one Android
        // throws when a non-Activity context starts an activity without FLAG_ACTIVITY_NEW_TASK, it
        // retries as a plain start with that flag.
        try {
            ctx.startActivity(i, ActivityOptions
                    .makeCustomAnimation(ctx, R.anim.yecai_fade_in, R.anim.yecai_hold)
                    .toBundle());
        } catch (RuntimeException e) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
    }

    @Override
    public final String[] getOptions() {
        // This section answers only to the lyricstyle category, the same key that openWithTheme
        // puts in the intent and that searchTerms use.
        return new String[]{"lyricstyle"};
    }

    /** 改本主题的歌词外观，存盘 + 应用。 */
    public final void modStyle(Consumer<LyricStyle> m) {
        // The consumer changes the style of the place being tuned, taken from getRecipe(). The
        // group and its recipe are then passed to applyState.
        String tag = theme;
        RecipeStore g = this.pendingGroup;
        m.accept(styleFor(g.getRecipe(), tag));
        AppUtils.applyState(g, g.recipe);
    }

    /** 刷新预览：有歌在放就跟着真歌词走，否则每 3.2 秒轮一句演示歌词。 */
    public final void refreshPreview() {
        // Does nothing until onItemClick has built the preview views.
        if (lyricView == null) return;
        LayoutConfig cfg = pendingGroup.getRecipe();
        // Shifts the player position by the lyric offset before the lookup; for example, a
        // position of 10000 ms with an offset of -500 looks up the line at 9500.
        long pos = themeHolder.getPosition() + cfg.lyricOffsetMs;
        // Without a media session no lookup is made, and the preview falls through to the sample
        // lines.
        TimedProgress tp = themeHolder.hasSession()
                ? colorScheme.findLineAt(pos) : null;
        // A hit with no labels counts as having no lyrics, so the sample lines are shown instead.
        if (tp != null && tp.labels != null && tp.labels.length > 0) {
            lyricView.setCover(themeHolder.getAlbumArt());
            lyricView.setLines(tp.labels, tp.index);
            lyricView.setTimedProgress(tp, pos, themeHolder.isPlayingState());
            previewLabel.setText("预览：正在放的歌");
        } else {
            long now = SystemClock.uptimeMillis();
            if (sampleStartTime == 0) {
                sampleStartTime = now;
            } else if (now - sampleStartTime >= 3200) {
                sampleLine = sampleLine + 1 < sampleLines.length ? sampleLine + 1 : 1;
                sampleStartTime = now;
            }
            lyricView.setLines(sampleLines, sampleLine);
            // Progress is the fraction of the 3200 ms slot that has passed, capped at 1. At 1600
            // ms in it is 0.5, and a late refresh holds it at 1 until the line advances.
            lyricView.setProgress(Math.min(1f,
                    (now - sampleStartTime) / 3200f), 3200, true);
            previewLabel.setText("预览：示例歌词");
        }
    }

    public final void importFont(Uri uri) {
        // Falls back to the URI's last path segment when no display name can be resolved.
        String disp = ImagePicker.resolveDisplayName(activity, uri);
        final String name = disp != null ? disp : uri.getLastPathSegment();
        // The theme is captured now and passed to the callback, so the callback receives the place
        // that was chosen when the import began.
        final String tag = theme;
        showMessage("正在导入字体…");
        // 复制字体文件放在下载线程里做
        AppExecutors.runOnDownloadThread(new MultiTask(this, uri, name, 10),
                new app.launcher.TaskCallback(17, this, tag), new MultiCallback(this, 7));
    }

    @Override
    public final void onItemClick(String key) {
        uiHandler.removeCallbacks(refreshTask);  // 整页重建时先停预览刷新
        final LayoutConfig c = pendingGroup.getRecipe();
        final LyricStyle ls = styleFor(c, theme);
        String lede = "菜园、沉浸页、歌词组件各选各的："
                + "先选怎么摆字（排版），再叠一层效果（特效）。";
        addSettingRow("歌词样式", lede);

        // Uses 0, the garden, as the fallback index when theme is not one of themeKeys.
        int placeIdx = SettingsUiBuilder.indexOfOr(themeKeys, theme, 0);
        addToggleRow("调哪一处", themeLabels, placeIdx,
                new SettingIntConsumer(this, 13));
        // Picks the note by place: card, then garden, and the immerse text for any other value.
        addNote("place", "card".equals(theme)
                ? "管歌词组件和大格子里的媒体组件。组件条里那一矮条、竖排的媒体组件地方小，"
                        + "只用轻的：排版一律经典，特效只留卡拉 OK、霓虹、扫线、渐变，不垫字底。"
                        + "歌词组件单独调字号：长按桌面上的它 → 字号。"
                : "garden".equals(theme) ? "菜园歌词的大小、宽高在菜园里调：长按空白处，"
                        + "点一下歌词，用「− +」或拖四边的把手；点「样式」能直接换排版。"
                        + "几句在「桌面 → 菜园」里设。"
                : "在沉浸页长按歌词也能换排版、调字号和对齐。");

        // 预览：歌词组件用卡片底，菜园 / 沉浸页用深色渐变 + 封面底图
        final boolean isCard = "card".equals(theme);
        // lbox stacks the optional cover image, the lyric view, the preview label and, for the
        // garden, the shade chips; children added later draw on top.
        FrameLayout lbox = new FrameLayout(activity);
        // Reset on every rebuild. It stays null for the card place, which therefore skips the
        // deferred cover job below.
        preview = null;
        // The stroke width is 0 in a dark theme and 1 in a light one.
        if (isCard) lbox.setBackground(UiStyle.createStrokedDrawable(activity,
                UiStyle.surfaceColor, 14f,
                UiStyle.trackColor, UiStyle.themeConfig.dark ? 0f : 1f));
        else {
            GradientDrawable bg = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF2A3A2E, 0xFF141B16, 0xFF0A0E0B});
            bg.setCornerRadius(UiStyle.dp(activity, 14f));
            lbox.setBackground(bg);
            // Clipping to the rounded background outline keeps the cover image inside the 14 dp
            // corners.
            lbox.setClipToOutline(true);
            preview = new ImageView(activity);
            preview.setScaleType(ImageView.ScaleType.FIT_XY);
            lbox.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        }
        lyricView = new LyricView(activity);
        if ("immerse".equals(theme)) {
            // These base sizes are scaled by immersePct; for example, 150 gives a relative scale
            // of 1.5.
            lyricView.setBaseSizes(30f, 19f);
            lyricView.setRelScale(c.immersePct / 100f);
            // 「跟屏幕方向」：非紧凑屏靠左
            boolean left = "left".equals(c.immerseAlign)
                    || ("auto".equals(c.immerseAlign) && !compact);
            // Text is left-aligned for left, or for auto on a non-compact screen. Other values
            // centre it, so auto on a compact screen is centred.
            lyricView.setAlign(left ? Gravity.START
                    : Gravity.CENTER_HORIZONTAL);
        } else if ("card".equals(theme)) {
            lyricView.setBaseSizes(22f, 16f);
            lyricView.setAlign(Gravity.CENTER_HORIZONTAL);
        } else {
            lyricView.setBaseSizes(28f, 17f);
            lyricView.setAlign(Gravity.CENTER_HORIZONTAL);
        }
        // The card place uses theme colours and 0 as the third colour. The other places use fixed
        // colours that sit on the dark gradient.
        if (isCard) lyricView.setColors(UiStyle.highlightColor,
                UiStyle.disabledColor, 0);
        else lyricView.setColors(0xFFCFEAB8, 0xE6FFFFFF, 0x66000000);
        lyricView.setLineCount(0);
        // The preview takes the look of the place being tuned, so every change on this page shows
        // up in it.
        lyricView.setLook(ls);
        lyricView.setCover(themeHolder.hasSession()
                ? themeHolder.getAlbumArt() : null);
        int lp = UiStyle.dp(activity, 18f);
        lyricView.setPadding(lp, lp, lp, UiStyle.dp(activity, 26f));
        // The preview is 230 dp tall on compact screens and 280 dp otherwise.
        lbox.addView(lyricView, new FrameLayout.LayoutParams(-1,
                UiStyle.dp(activity, compact ? 230f : 280f)));
        previewLabel = UiStyle.createTextView(activity, "",
                11f, isCard ? UiStyle.hintColor : 0x80EEF2EA);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                -2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        plp.bottomMargin = UiStyle.dp(activity, 8f);
        lbox.addView(previewLabel, plp);
        if ("garden".equals(theme)) {
            // 菜园预览的底色档
            LinearLayout shades = new LinearLayout(activity);
            String[] ctip = {"壁纸", "浅", "深"};
            // The chip whose index equals shadeIndex is drawn as selected. ClickAction receives
            // the chip index s.
            for (int s = 0; s < ctip.length; s++) {
                TextView chip = UiStyle.createTextView(activity, ctip[s],
                        12f, s == shadeIndex ? 0xFFFFFFFF : 0xFF1C221B);
                chip.setBackground(UiStyle.createRoundedDrawable(activity,
                        s == shadeIndex ? 0xFF3B7A2D : 0xCCFFFFFF, 12f));
                chip.setPadding(UiStyle.dp(activity, 10f), UiStyle.dp(activity, 3f),
                        UiStyle.dp(activity, 10f), UiStyle.dp(activity, 3f));
                // 外包一层撑到最小可点尺寸
                FrameLayout el = new FrameLayout(activity);
                el.setMinimumWidth(UiStyle.getMinTouchHeight(activity));
                el.setMinimumHeight(UiStyle.getMinTouchHeight(activity));
                el.addView(chip, new FrameLayout.LayoutParams(
                        -2, -2, Gravity.CENTER));
                el.setContentDescription(
                        "预览底色：" + ctip[s]);
                el.setOnClickListener(new ClickAction(this, s, 2));
                shades.addView(el, new LinearLayout.LayoutParams(-2, -2));
            }
            FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                    -2, -2, Gravity.TOP | Gravity.END);
            slp.rightMargin = UiStyle.dp(activity, 2f);
            lbox.addView(shades, slp);
        }
        container.addView(lbox, viewBuilder.topMarginParams(10));
        // Only the non-card preview has a cover image. Filling it is posted so it runs on a later
        // pass of the UI loop, after lbox has been added to container.
        if (preview != null) {
            lbox.post(new ActionRunnable3(8, this, lbox));
        }
        // Fills the preview right away so it is not blank before refreshTask first runs.
        refreshPreview();

        addSettingRow("排版与特效", null);
        // Falls back to index 0 when the stored scene id is not in SCENE_IDS; the switch below
        // likewise gives any unlisted scene the classic note.
        addToggleRow("排版", LyricStyle.SCENE_NAMES,
                SettingsUiBuilder.indexOfOr(LyricStyle.SCENE_IDS, ls.scene, 0),
                new SettingIntConsumer(this, 4));
        String sceneNote;
        switch (ls.scene) {
            case "single":
                sceneNote = "单行大字：只有正在唱的那一句，字最大。";
                break;
            case "flow":
                sceneNote = "流光：一句拆成几组词错落摆开，一组一组弹着进场，正在唱的那组亮、唱过的退色。";
                break;
            case "step":
                sceneNote = "云阶：一句拆成几小段一级一级往右下走，带细台阶线，正在唱的那段大一号。适合宽一点的歌词框。";
                break;
            case "tilt":
                sceneNote = "倾诉：一排斜体字，换句时一个字一个字错开浮上来、轻轻弹一下，正在唱的那个字放大。";
                break;
            case "apple":
                sceneNote = "苹果音乐风：大字靠左，正在唱的那句醒目、别的句淡下去，换句慢一点上移。";
                break;
            default:
                sceneNote = "经典：正在唱的那句在中间、加粗，上下几句越远越淡，换句时整体上滑。";
                break;
        }
        addNote("scene", sceneNote);
        addToggleRow("特效", LyricStyle.EFFECT_NAMES,
                SettingsUiBuilder.indexOfOr(LyricStyle.EFFECT_IDS, ls.effect, 0),
                new SettingIntConsumer(this, 7));
        String effectNote;
        // Effects that have no case here pass a null note to addNote.
        switch (ls.effect) {
            case "karaoke":
                effectNote = "卡拉 OK：唱到哪个字亮到哪个字。找得到逐字歌词的歌按真实的演唱时间点亮；"
                        + "找不到的按这一句的时长匀速点亮，快慢会和真唱有出入。";
                break;
            case "neon":
                effectNote = "霓虹呼吸：正在唱的字的光晕一呼一吸。";
                break;
            case "rise":
                effectNote = "柔滚上移：新的一句从稍低的位置淡入、柔和地升上来。";
                break;
            case "wave":
                effectNote = "律动波纹：一个字一个字错开上下起伏。";
                break;
            case "gradient":
                effectNote = "渐变流光：几种颜色的渐变在字上横着流动。";
                break;
            case "sweep":
                effectNote = "流光扫线：一道亮光从字上扫过。";
                break;
            default:
                effectNote = null;
                break;
        }
        addNote("effect", effectNote);
        // The size and alignment rows appear only for the immerse place; the size slider runs from
        // 60 to 200 percent.
        if ("immerse".equals(theme)) {
            addPercentSlider("沉浸页歌词字号", c.immersePct, 60, 200,
                    new SettingIntConsumer(this, 8), new SettingIntConsumer(this, 9));
            addToggleRow("沉浸页歌词对齐", new String[]{"跟屏幕方向", "靠左", "居中"},
                    SettingsUiBuilder.indexOfOr(LayoutConfig.IMMERSE_ALIGN_KEYS, c.immerseAlign, 0),
                    new SettingIntConsumer(this, 10));
            addNote("align", "跟屏幕方向：横屏靠左、竖屏居中。");
        }

        addSettingRow("颜色与字体", null);
        addToggleRow("颜色", LyricStyle.COLOR_NAMES,
                SettingsUiBuilder.indexOfOr(LyricStyle.COLOR_IDS, ls.color, 0),
                new SettingIntConsumer(this, 11));
        addNote("color", "管正在唱的那句（自定义也是），别的句照旧跟着壁纸和主题。"
                + "封面取色：从这首歌的封面里挑最显眼的颜色。"
                + "浅底上（浅色主题的组件）白色换成近黑、暖橙 / 封面色 / 自定义色压暗一点，保证看得清；"
                + "菜园选了主题色以外的颜色会用浅字，壁纸太亮时自动垫一层淡淡的暗底。");
        // The colour picker appears only while the colour is custom.
        if ("custom".equals(ls.color)) {
            addColorPicker(ls.customColor, new SettingIntConsumer(this, 12), "歌词颜色");
        }
        // fonts is a raw list read by casting to FontOption. If ls.font matches no key, index 0
        // stays selected.
        ArrayList fonts = FontManager.listSystemFontOptions(activity);
        String[] fontLabels = new String[fonts.size()];
        int fontIdx = 0;
        for (int f = 0; f < fonts.size(); f++) {
            fontLabels[f] = ((FontOption) fonts.get(f)).label;
            if (((FontOption) fonts.get(f)).key.equals(ls.font)) {
                fontIdx = f;
            }
        }
        // ValueDispatcher receives the same list, so the toggle index picked here points at the
        // matching font entry.
        addToggleRow("字体", fontLabels, fontIdx, new ValueDispatcher(1, this, fonts));
        addNote("font", "列出来的是这台车机自带的中文字体（很多车机只有一套黑体）。"
                + "也可以从 U 盘或「下载」文件夹导入 .ttf / .otf 字体，导入的三处都能选；"
                + "字体里要有中文字，没有的汉字还是黑体。网上下载的字体请确认能免费使用。");
        LinearLayout fontOps = viewBuilder.newRow();
        fontOps.addView(viewBuilder.addButton("导入字体", new StyleClickListener(this, 1)));
        // Only fonts whose key starts with file: get a delete button; the button's handler
        // receives ls.
        if (ls.font.startsWith("file:")) {
            fontOps.addView(viewBuilder.addButton("删掉这个字体", new ClickDispatcher2(11, this, ls)),
                    viewBuilder.leftMarginParams(10));
        }
        container.addView(wrapInCard(fontOps), viewBuilder.topMarginParams(6));
        // 找不到对应粗细时落在第 4 档
        int weightIdx = 3;
        // Checks only the first five WEIGHTS entries. A stored weight absent from them keeps index
        // 3.
        for (int w = 0; w < 5; w++) {
            if (LyricStyle.WEIGHTS[w] == ls.weight) {
                weightIdx = w;
                break;
            }
        }
        addToggleRow("粗细", LyricStyle.WEIGHT_NAMES, weightIdx,
                new SettingIntConsumer(this, 14));
        addNote("weight", "管正在唱的那句，别的句最多「常规」。"
                + "字体里没有的粗细，系统用最接近的（特粗没有时会加粗合成）。");

        addSettingRow("描边、阴影、字底", null);
        // The outline level is clamped to 0 through 3, so an out-of-range stored value still
        // selects a chip.
        addToggleRow("描边", LyricStyle.OUTLINE_NAMES,
                Math.max(0, Math.min(3, ls.outline)), new SettingIntConsumer(this, 15));
        addNote("outline", "字外面一圈边，花壁纸上也看得清；黑边配浅字、白边配深字，字色会自己换。");
        // The outline colour row, and its custom picker, are offered only while an outline is on.
        if (ls.outline > 0) {
            addToggleRow("描边颜色", LyricStyle.OUTLINE_INK_NAMES,
                    SettingsUiBuilder.indexOfOr(LyricStyle.OUTLINE_INK_IDS, ls.outlineInk, 0),
                    new SettingIntConsumer(this, 16));
            if ("custom".equals(ls.outlineInk)) {
                addColorPicker(ls.outlineColor, new SettingIntConsumer(this, 17), "描边颜色");
            }
        }
        addToggleRow("阴影", LyricStyle.SHADOW_NAMES,
                SettingsUiBuilder.indexOfOr(LyricStyle.SHADOW_IDS, ls.shadow, 0),
                new SettingIntConsumer(this, 18));
        addNote("shadow", "自动：菜园按壁纸深浅自己加重或放轻，组件上不加。投影：往右下偏的一道硬影。");
        addToggleRow("字底", LyricStyle.BACKING_NAMES,
                SettingsUiBuilder.indexOfOr(LyricStyle.BACKING_IDS, ls.backing, 0),
                new SettingIntConsumer(this, 0));
        addNote("backing", "磨砂底：字后面垫一块半透明的小卡。描边、阴影、字底都能和特效一起开。");

        // The text names the current performance mode through LauncherUtils.configLabel.
        addSettingRow("动效", "一直在动的特效（霓虹、扫线、波纹、渐变）跟性能档位走："
                + "低配只显示静止的样子、也不做进场动画，光也只画一层；中配一秒 30 帧，高配跟屏幕刷新。"
                + "这台现在按" + LauncherUtils.configLabel(YecaiApp.instance.mode)
                + "，在「系统与工具 → 系统 → 性能档位」里能改。");
        // The glow level is clamped to 0 through 2 before it selects a chip.
        addToggleRow("光", LyricStyle.GLOW_NAMES,
                Math.max(0, Math.min(2, ls.glowLevel)), new SettingIntConsumer(this, 1));
        addNote("glow", "柔光：字周围一圈薄光。辉光：贴着字一圈亮芯，往外一层层散开，像字自己在发亮。"
                + "光跟着歌词颜色走；卡拉 OK 时只亮唱过的字。浅壁纸上光会发糊，看不清就关掉。");
        // Intensity runs from 0 to 100 and is given two handlers, 2 and 3.
        addPercentSlider("动效强度", ls.intensity, 0, 100,
                new SettingIntConsumer(this, 2), new SettingIntConsumer(this, 3));
        addNote("intensity", "弹多高、光多亮多开、字错落多少。");
        // Speed runs from 50 to 150 and is given two handlers, 5 and 6.
        addPercentSlider("速度", ls.speed, 50, 150,
                new SettingIntConsumer(this, 5), new SettingIntConsumer(this, 6));
        addNote("speed", "动效走多快，100% 是正常。");

        // 当前样式概要 + 恢复默认（只管本处）
        LinearLayout foot = viewBuilder.newRow();
        // With width 0 and weight 1, the summary label takes the row width left over beside the
        // reset button.
        foot.addView(UiStyle.createTextView(activity, "这一处现在是：" + ls.describe(),
                13f, UiStyle.hintColor), new LinearLayout.LayoutParams(0, -2, 1.0F));
        container.addView(foot, AppUtils.addViewWithParams(viewBuilder, 10, foot,
                viewBuilder.addButton("恢复默认", new StyleClickListener(this, 0)), 16));
        // Starts the preview refresh once the page is built. The removeCallbacks at the top of
        // this method keeps a rebuild from queueing a second copy.
        uiHandler.post(refreshTask);
    }

    @Override
    public final void onShow() {
        // Both onShow and onHide drop any queued refresh; only onItemClick and onRefresh post it
        // again.
        uiHandler.removeCallbacks(refreshTask);
    }

    @Override
    public final void onHide() {
        uiHandler.removeCallbacks(refreshTask);
    }

    /**
     * Reposts the refresh only while a preview exists, removing any queued copy first so it is not
     * queued twice.
     */
    @Override
    public final void onRefresh() {
        // 预览在时重新排一次刷新
        if (lyricView != null) { uiHandler.removeCallbacks(refreshTask); uiHandler.post(refreshTask); }
    }
}
