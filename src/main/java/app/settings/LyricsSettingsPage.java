/*
 * Builds the lyrics settings page by appending rows to the inherited container, section by
 * section: display, the current track's lyric status, notification access, online lyrics, an
 * optional head-unit media center toggle, and a collapsible advanced part. Values come from the
 * LayoutConfig returned by pendingGroup.getRecipe() and from the lyric controller held as
 * colorScheme. Each control gets a listener built from this page and an integer code, so the
 * actual change happens outside onItemClick. The advanced part (per-player source override, cache,
 * built-in rules) is built only when addExpandableRow returns true. The rulesExpanded flag decides
 * whether rule cards are listed.
 */
package app.settings;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.LyricController;
import app.action.LyricRuleStore;
import app.action.MapLaunchHelper;
import app.action.MediaCenterClient;
import app.action.SourceRule;
import app.desktop.LayoutConfig;
import app.launcher.ClickDispatcher2;
import app.launcher.MultiCallback;
import app.launcher.SwitchClickListener2;
import app.launcher.ValueDispatcher;
import app.net.AppExecutors;
import app.ui.UiStyle;
import app.widget.WidgetUtils;

import cn.elrerex.launcher.system.LyricNotificationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** 设置 → 歌词。 分区：显示 / 当前播放 / 在线歌词 / 通知使用权 / 高级折叠。 */
public final class LyricsSettingsPage extends SettingsRowBuilder {

    /**
     * Each row holds three strings: a section title that matches one added in onItemClick, the
     * page key "lyrics" (the only key getOptions returns), and space-separated keywords.
     */
    public static final String[][] SEARCH_ENTRIES = {
            {"显示", "lyrics",
                    "歌词 媒体卡片行数 歌词字号 歌词对时 行数 字号 对时 提前 推后 组件 歌词组件 媒体卡片歌词 歌词居中 居中 靠左 对齐 音乐软件 绑定 播放器 点封面 默认音乐应用 默认播放器 默认音乐"},
            {"正在播放", "lyrics", "歌词不对 换版本 不显示 当前播放器 播放器 通知使用权 这首歌 没有歌词 找不到歌词"},
            {"在线歌词", "lyrics", "在线歌词（酷狗） 在线歌词 酷狗 网易云 QQ音乐 lrc 上网找歌词"},
            {"吉利车机的网易云 / QQ 音乐", "lyrics",
                    "从车机媒体中心读 吉利 亿咖通 网易云车机版 Flyme QQ 音乐 媒体中心 方向盘 方控"},
            {"歌词来源", "lyrics",
                    "当前播放器的歌词来源 歌词来源 来源 手动指定 车载蓝牙歌词 状态栏歌词 通知文字 只用本地歌词 依次试"},
            {"歌词缓存", "lyrics", "缓存 清空"},
            {"内置歌词规则", "lyrics", "播放器 适配 从云端更新规则 规则"},
    };

    /** The lyric controller (the base class's colorScheme) under the name its listeners use. */
    public final LyricController lyricController = colorScheme;

    public LyricsSettingsPage(ActivityContext host) {
        super(host);
    }

    @Override
    public final String[] getOptions() {
        return new String[]{"lyrics"};
    }

    @Override
    public final void onItemClick(String item) {
        // cfg is read once at the start; labels built below show this snapshot and are not updated
        // by this method afterwards.
        LayoutConfig cfg = pendingGroup.getRecipe();

        // ── 显示 ────────────────────────────────────────────────
        addSettingRow("显示", null);
        String[] lineLabels = {"自动", "3 句", "5 句", "7 句"};
        // lineLabels must keep the same order and length as SIZE_SPANS, because the toggle shows
        // the label at the index indexOfValue finds for widgetLyricLines.
        int[] lineValues = LayoutConfig.SIZE_SPANS;
        addToggleRow("媒体卡片行数", lineLabels, SettingsRowBuilder.indexOfValue(cfg.widgetLyricLines, 0, lineValues),
                new SettingIntListener(this, 0));
        showHint("自动：卡片多高放几句。菜园的行数在「桌面 → 菜园」里单独设。");

        // Index 1 (居中) when lyricCenter is set, otherwise 0 (靠左).
        addToggleRow("媒体卡片歌词", new String[]{"靠左", "居中"}, cfg.lyricCenter ? 1 : 0, new SettingIntListener(this, 3));

        // 「歌词样式」：当前样式摘要 + 去调
        ViewGroup styleRow = viewBuilder.newRow();
        styleRow.addView(UiStyle.createTextView(activity, "歌词样式", 15, UiStyle.disabledColor),
                viewBuilder.labelParams());
        // The summary takes zero width with weight 1, so it fills the space between the fixed
        // label and the 去调 button.
        styleRow.addView(UiStyle.createTextView(activity,
                        "菜园 " + cfg.lyricLook.describe() + "，沉浸页 " + cfg.immerseLook.describe(), 15,
                        UiStyle.inactiveTextColor),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView goStyle = viewBuilder.addButton("去调", new LyricActionListener(this, 5));
        styleRow.addView(goStyle, viewBuilder.leftMarginParams(10));
        container.addView(styleRow, viewBuilder.topMarginParams(12));
        showHint("排版、特效、颜色，菜园、媒体沉浸页、歌词组件各选各的。媒体沉浸页在菜园里左右滑就到。");

        // ── 歌词字号 ────────────────────────────────────────────
        ViewGroup txtRow = viewBuilder.newRow();
        txtRow.addView(UiStyle.createTextView(activity, "歌词字号", 15, UiStyle.disabledColor),
                viewBuilder.labelParams());
        // Scale is fontLyric × fontBase / 10000, clamped to 0.8–3; for example, fontLyric 120 and
        // fontBase 100 give 1.2, shown as 现在 120%, while a product giving 0.5 is shown as 80%.
        float scale = Math.max(0.8f, Math.min(3f, cfg.fontLyric * cfg.fontBase / 10000.0F));
        txtRow.addView(UiStyle.createTextView(activity, "现在 " + Math.round(scale * 100) + "%", 15,
                        UiStyle.inactiveTextColor),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView fontBtn = viewBuilder.addButton("去字号页调", new LyricActionListener(this, 6));
        txtRow.addView(fontBtn, viewBuilder.leftMarginParams(10));
        container.addView(txtRow, viewBuilder.topMarginParams(12));

        // ── 默认音乐应用 ────────────────────────────────────────
        String defMusic = WidgetUtils.currentWidgetKey();
        // The label falls back to 未设置 and the button text switches between 更换 and 选择, but both
        // states use listener code 7.
        addLabeledButtonRow("默认音乐应用",
                defMusic != null ? String.valueOf(targetKey.labelOf(defMusic)) : "未设置",
                defMusic != null ? "更换" : "选择",
                new LyricActionListener(this, 7));
        // The 取消默认 row exists only while a default key is set.
        if (defMusic != null) {
            LinearLayout clearRow = viewBuilder.newRow();
            clearRow.addView(viewBuilder.addButton("取消默认", new LyricActionListener(this, 8)));
            container.addView(clearRow, viewBuilder.topMarginParams(6));
        }

        // ── 歌词对时（一格 0.05 秒）────────────────────────────
        int lyricSteps = -Math.round(cfg.lyricOffsetMs / 50.0F);
        viewBuilder.addSliderRow("歌词对时",
                lyricSteps,
                -20, 20,
                new DelayFormatter(),
                "推后 0.95 秒",
                new SettingIntListener(this, 1), null);
        showHint("歌词总比唱的早或晚时调这里，一格 0.05 秒。只对整首歌词有效。");

        // ── 当前播放 ────────────────────────────────────────────
        addSettingRow("正在播放", "现在放的这首歌找到歌词没有，找错了怎么换。");
        // curKey is null when nothing is playing. A null value skips this whole status block and,
        // further down, the per-player source selector.
        String curKey = themeHolder.getCurrentPackage();
        if (curKey == null) {
            showHint("先打开一个音乐应用放首歌，这里会显示它的歌词情况。");
        } else {
            addKeyValueRow("播放器", String.valueOf(targetKey.labelOf(curKey)));

            // When no lyric is present, describeStatus text is shown, falling back to 没有找到歌词 if
            // that is null.
            String status = colorScheme.describeStatus();
            boolean hasLyric = colorScheme.hasAnyLyric();
            addKeyValueRow("这首歌", hasLyric
                    ? "有歌词（" + colorScheme.currentDisplay() + "）"
                    : (status != null ? status : "没有找到歌词"));

            // 歌词版本：在线歌词
            String onlineVersion = colorScheme.hasLyrics() && "在线歌词".equals(colorScheme.lyricSource)
                    ? colorScheme.onlineLyric : null;
            // onlineVersion is non-null only when lyrics are loaded and lyricSource equals 在线歌词.
            if (onlineVersion != null) {
                addKeyValueRow("用的版本", onlineVersion);
            }

            SourceRule rule = colorScheme.settings.getRule(curKey);
            // The rule hint appears only when no lyric was found and the player has a built-in
            // rule with a non-empty hint.
            if (!hasLyric && rule != null && !rule.hint.isEmpty()) {
                showHint("可以试试：" + rule.hint);
            }

            LinearLayout actionRow = viewBuilder.newRow();
            actionRow.addView(UiStyle.createButton(activity, "这首歌词不对", false, new LyricActionListener(this, 0)));
            // The current disabled flag is captured into the listener at build time and also picks
            // the button text.
            boolean disabled = colorScheme.lyricDisabled;
            actionRow.addView(UiStyle.createButton(activity,
                            disabled ? "恢复显示这首的歌词" : "这首不显示歌词", false,
                            new SwitchClickListener2(this, disabled, 5)),
                    createSpacingParams());
            container.addView(wrapInCard(actionRow), viewBuilder.topMarginParams(10));
        }

        // ── 通知使用权 ──────────────────────────────────────────
        if (LyricNotificationListener.connectionState(activity) != 2) {
            // The hint is shown whenever connectionState is not 2. isSystemUid picks the wording,
            // and both variants are followed by the same button with code 2.
            showHint(MapLaunchHelper.isSystemUid()
                    ? "有的播放器把歌词放在通知里，野菜要有「通知使用权」才读得到。只读歌词，不存、不上传。"
                    : "野菜要有「通知使用权」才知道在放什么歌，没有它歌词和媒体卡片都不会有。只读播放信息，不存、不上传。");
            container.addView(
                    UiStyle.createButton(activity, "去开通知使用权", true,
                            new LyricActionListener(this, 2)),
                    wrapContentParams(8));
        }

        // ── 在线歌词 ────────────────────────────────────────────
        addSettingRow("在线歌词", "播放器自己不给歌词时，野菜上网找整首歌词。");
        // Index 0 is 开启, so the index is the inverse of lyricOnline.
        addToggleRow("在线歌词", new String[]{"开启", "关闭"}, cfg.lyricOnline ? 0 : 1, new SettingIntListener(this, 2));
        // The extra note depends on the cloud online config, separately from the local lyricOnline
        // switch.
        showHint("只把歌名、歌手、时长发给曲库（" + colorScheme.sourceNames()
                + "），不带账号和设备信息。查到的存本机。"
                + (colorScheme.settings.getOnlineConfig().enabled ? "" : "云端暂时停用了在线歌词。"));

        MediaCenterClient mediaClient = MediaCenterClient.getInstance();
        // This section is built only while probePending is true. Its toggle reflects ready and
        // passes the client itself to ValueDispatcher code 3.
        if (mediaClient.probePending) {
            addSettingRow("吉利车机的网易云 / QQ 音乐",
                    "网易云音乐车机版、Flyme Auto 的 QQ 音乐不把歌名告诉系统。"
                            + "打开后野菜从车机自带的媒体中心读歌名、歌词和封面，媒体组件也能切歌。");
            addToggleRow("从车机媒体中心读", new String[]{"打开", "关闭"},
                    mediaClient.ready ? 0 : 1,
                    new ValueDispatcher(3, this, mediaClient));
            showHint("打开后如果原车方向盘按键不好用了，请关掉，"
                    + "并在「关于 → 建议与反馈」告诉我们。");
        }

        // ── 高级折叠 ────────────────────────────────────────────
        if (!addExpandableRow(LyricsSettingsPage.MORE_FIELD,
                "手动指定某个播放器的歌词来源、歌词缓存、内置歌词规则——一般不用动",
                "歌词来源", "歌词缓存", "内置歌词规则")) {
            // When addExpandableRow returns false, the source override, cache and rule sections
            // are all left out.
            return;
        }

        // ── 歌词来源 ────────────────────────────────────────────
        addSettingRow("歌词来源", "每个播放器给歌词的方式不一样，野菜按内置规则一种种去试；"
                + "自动就够了，拿不准别改。");
        LyricController c = colorScheme;
        // curPlayer is the same package as curKey. resolveModes gives the modes in the order they
        // are tried, joined with arrows, so two modes read as "A → B".
        String curPlayer = curKey;
        if (curPlayer != null) {
            StringBuilder chain = new StringBuilder();
            for (String m : c.resolveModes(curPlayer)) {
                if (chain.length() > 0) {
                    chain.append(" → ");
                }
                chain.append(LyricController.describeMode(m));
            }
            // The suffix only reports whether settings holds a rule for this package; the chain
            // comes from resolveModes either way.
            boolean hasBuiltinRule = c.settings.getRule(curPlayer) != null;
            addKeyValueRow("这个播放器", "依次试 " + chain + (hasBuiltinRule ? "（内置规则）" : "（默认规则）"));
            String override = (String) cfg.lyricModes.get(curPlayer);
            // The six labels line up one-to-one with LYRIC_SOURCE_KEYS, and a missing override is
            // looked up as "auto". Reordering either array breaks the selected index.
            addToggleRow("当前播放器的歌词来源", new String[]{"自动（按规则）", "车载蓝牙歌词", "状态栏歌词", "通知文字", "只用本地歌词", "关闭"},
                    SettingsUiBuilder.indexOfOr(LyricsSettingsPage.LYRIC_SOURCE_KEYS, override == null ? "auto" : override, 0),
                    new ValueDispatcher(2, this, curPlayer));
            showHint("只对现在在放歌的「" + targetKey.labelOf(curPlayer) + "」生效。");
        } else {
            showHint("先放一首歌，这里才能指定它的歌词来源。");
        }
        // 已指定过的播放器：清单 + 单条「恢复自动」
        if (!cfg.lyricModes.isEmpty()) {
            container.addView(UiStyle.createTextView(activity, "手动指定过的播放器", 15, UiStyle.inactiveTextColor),
                    viewBuilder.topMarginParams(14));
            // The entries are copied into a list before the loop. Each row's 恢复自动 button is bound
            // to its own package through ClickDispatcher2 code 12.
            for (Map.Entry<String, String> e : new ArrayList<Map.Entry<String, String>>(((Map<String, String>) cfg.lyricModes).entrySet())) {
                String pkg = e.getKey();
                LinearLayout one = createCardLayout();
                TextView name = UiStyle.createTextView(activity,
                        targetKey.labelOf(pkg) + " · " + LyricController.describeMode(e.getValue()),
                        15, UiStyle.inactiveTextColor);
                // Single line with end ellipsis keeps a long label from squeezing the 恢复自动 button.
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                one.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                one.addView(viewBuilder.addButton("恢复自动", new ClickDispatcher2(12, this, pkg)));
                container.addView(one, viewBuilder.topMarginParams(8));
            }
        }

        // ── 歌词缓存 ────────────────────────────────────────────
        addSettingRow("歌词缓存", null);
        LinearLayout cacheRow = viewBuilder.newRow();
        cacheRow.addView(UiStyle.createTextView(activity, "已存下的歌词", 15, UiStyle.disabledColor),
                viewBuilder.labelParams());
        // Placeholder text. The label is handed to the SizeTextCallback passed to
        // runOnDownloadThread below, so its final text is left to that callback.
        TextView cacheSizeLabel = UiStyle.createTextView(activity, "…", 15, UiStyle.inactiveTextColor);
        cacheRow.addView(cacheSizeLabel, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        cacheRow.addView(createTextButton("清空", new LyricActionListener(this, 1)));
        container.addView(cacheRow, viewBuilder.topMarginParams(10));
        // The fetcher task and the callback are passed to runOnDownloadThread, and this method
        // carries on without waiting for a result.
        AppExecutors.runOnDownloadThread(
                new MultiCallback(c.lyricFetcher, 16),
                new SizeTextCallback(cacheSizeLabel, 2), null);

        // ── 内置歌词规则 ────────────────────────────────────────
        addSettingRow("内置歌词规则", "车载蓝牙歌词类：不少播放器只在检测到蓝牙已连接时才输出，"
                + "本机连着车上的蓝牙最稳。");
        LyricRuleStore settings = c.settings;
        // The rules are counted by walking getRules once for the button label; 12 rules give 展开 12
        // 个播放器的规则.
        int ruleTotal = 0;
        for (SourceRule r : settings.getRules()) {
            ruleTotal++;
        }
        // 默认收起，点「展开」才列出规则
        if (!rulesExpanded) {
            // While collapsed, only this expand button (code 3) is added. When expanded, the rule
            // cards and a 收起 button (code 4) appear instead.
            container.addView(UiStyle.createButton(activity,
                            "展开 " + ruleTotal + " 个播放器的规则", false,
                            new LyricActionListener(this, 3)),
                    viewBuilder.topMarginParams(0));
        }
        // An empty list when collapsed turns the loop into a no-op, so getRules is walked a second
        // time only when expanded.
        for (SourceRule r : rulesExpanded ? settings.getRules() : Collections.<SourceRule>emptyList()) {
            LinearLayout one = createCardLayout();
            one.setGravity(Gravity.TOP);
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            StringBuilder modes = new StringBuilder();
            // Same arrow-joined chain as above, but built from the rule's own modes rather than
            // resolveModes.
            for (String m : r.modes) {
                if (modes.length() > 0) {
                    modes.append(" → ");
                }
                modes.append(LyricController.describeMode(m));
            }
            // The 已安装 suffix depends on targetKey.isInstalled for the rule's package.
            texts.addView(UiStyle.createBoldTextView(activity, r.label
                    + (targetKey.isInstalled(r.packageName) ? "（已安装）" : ""), 15, UiStyle.inactiveTextColor));
            texts.addView(UiStyle.createTextView(activity, modes.toString(), 13, UiStyle.highlightColor),
                    viewBuilder.topMarginParams(4));
            // The hint line is skipped for empty hints. hint must not be null, because isEmpty is
            // called on it.
            if (!r.hint.isEmpty()) {
                texts.addView(UiStyle.createTextView(activity, r.hint, 12, UiStyle.disabledColor),
                        viewBuilder.topMarginParams(4));
            }
            one.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            container.addView(one, viewBuilder.topMarginParams(8));
        }
        if (rulesExpanded) {
            container.addView(UiStyle.createButton(activity, "收起", false,
                    new LyricActionListener(this, 4)), viewBuilder.topMarginParams(8));
        }
        // The cloud update button is added whether or not the rules are expanded, always as the
        // last view.
        container.addView(UiStyle.createButton(activity, "从云端更新规则", false,
                new ClickDispatcher2(13, this, settings)), viewBuilder.topMarginParams(12));

    }

    /**
     * Key passed to addExpandableRow for the advanced section.
     */
    private static final String MORE_FIELD = "lyrics_more";

    /** 歌词来源可选项的键名，与选项文字顺序一一对应。 */
    public static final String[] LYRIC_SOURCE_KEYS = {"auto", "bt_title", "meizu_ticker", "notification_text", "local", "off"};

    /**
     * Starts false, so rule cards stay hidden until the flag is set elsewhere; onItemClick only
     * reads it.
     */
    public boolean rulesExpanded;

}
