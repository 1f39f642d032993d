/*
 * Builds the phrase tables a keyword spotter listens for, keeping only phrases written entirely in
 * Han characters. buildWakeText produces newline-separated wake phrases, optionally followed by a
 * "#kws" weight line. buildCommandIndex registers built-in commands first, then saved navigation
 * destinations with home and company fallbacks, then up to 120 app-opening phrases. All
 * registration goes through add2, where the first utterance registered for a phrase wins, so the
 * order of calls decides which action a shared phrase triggers.
 */
package app.voice;

import app.desktop.LayoutConfig;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Voice command index: Han-only phrases in insertion order, each paired with
 * the Utterance it triggers. A phrase that is already present keeps its first entry.
 */
public final class CommandIndex {

    /**
     * phrases and entries are parallel lists: entry i is the utterance for phrase i, because add2
     * appends to both together. seenPhrases only detects duplicates. All three are typed loosely,
     * so code that uses them as collections must cast them, as the methods here do.
     */
    public final Object phrases;
    public final Object entries;
    public final Serializable seenPhrases;

    // {booster, threshold} per accuracy level; level 2 adds no "#kws" line.
    public static final float[][] keywordWeights = {
        {1.0f, 0.40f},
        {1.0f, 0.35f},
        {1.5f, 0.25f},
        {1.75f, 0.20f},
        {2.0f, 0.15f},
    };

    /**
     * Creates the empty collections that add2 and buildWakeText cast back to their concrete types.
     */
    public CommandIndex() {
        phrases = new ArrayList<String>();
        entries = new ArrayList<Utterance>();
        seenPhrases = new LinkedHashSet<String>();
    }

    // Same fields used as a holder for two utterances and a label.
    public CommandIndex(Utterance first, Utterance second, String label) {
        phrases = first;
        entries = second;
        seenPhrases = label;
    }

    /** Builds the keyword text for the wake word, plus a weight line for non-default accuracy levels. */
    public static String buildWakeText(String wakeWord, int accuracyBoost) {
        // When LayoutConfig.isHanName rejects the wake word, the default phrase is used instead.
        // The second add2 then finds that phrase already present and drops it, leaving a single
        // wake line.
        String ww = LayoutConfig.isHanName(wakeWord) ? wakeWord : "你好野菜";
        CommandIndex ci = new CommandIndex();
        ci.add2("你好野菜", new Utterance("@wake", "", "", false)); // always include default wake phrase
        ci.add2(ww, new Utterance("@wake", "", "", false));
        // Phrases are joined in insertion order. For example, a custom wake word 小野菜 gives
        // "你好野菜\n小野菜".
        String plain = String.join("\n", (ArrayList<String>) ci.phrases);
        // Append keyword weights if user has set non-default level
        String weighted = null;
        // Only levels 0, 1, 3 and 4 add a weight line; level 2, negative values and values of 5 or
        // more leave the plain text. For example, level 3 appends "#kws 1.75 0.20". Locale.ROOT
        // keeps the decimal separator a dot whatever the device locale is.
        if (accuracyBoost >= 0 && accuracyBoost < keywordWeights.length && accuracyBoost != 2) {
            weighted = String.format(Locale.ROOT, "#kws %.2f %.2f",
                    keywordWeights[accuracyBoost][0], keywordWeights[accuracyBoost][1]);
        }
        if (weighted != null) plain += "\n" + weighted;
        return plain;
    }

    public void add2(String phrase, Utterance result) {
        // Null, empty and mixed-script phrases are dropped silently, for example "Home" or
        // "导航去A1", without touching either list.
        if (phrase == null || phrase.isEmpty() || !isHanOnly(phrase)) return;
        // LinkedHashSet.add returns false for a phrase already seen, so a repeat keeps its first
        // utterance and the two lists stay the same length.
        if (((LinkedHashSet<String>) seenPhrases).add(phrase)) {
            ((ArrayList<String>) phrases).add(phrase);
            ((ArrayList<Utterance>) entries).add(result);
        }
    }

    /** True if s is non-empty and consists only of HAN-script Unicode chars (no Latin, digits, punctuation). */
    public static boolean isHanOnly(String s) {
        // Checks each UTF-16 char on its own. A Han character outside the Basic Multilingual Plane
        // arrives as two surrogates, whose script is not HAN, so such a string is rejected.
        for (int i = 0; i < s.length(); i++) {
            if (Character.UnicodeScript.of(s.charAt(i)) != Character.UnicodeScript.HAN) return false;
        }
        // An empty string returns false here, because the loop never runs.
        return !s.isEmpty();
    }

    /**
     * Builds the command index from built-in phrases, saved navigation
     * destinations and app labels. Only Han-only phrases are kept.
     */
    public static CommandIndex buildCommandIndex(ArrayList<String[]> openItems,
                                                        ArrayList<String[]> navItems) {
        // Because the first registration of a phrase wins, built-ins take precedence over
        // navigation and app labels. For example, an app labelled 蓝牙 yields 打开蓝牙, which stays
        // mapped to bt_on.
        CommandIndex cmds = new CommandIndex();

        // Built-in phrases
        cmds.add2("你好野菜", new Utterance("@none", "", "", false));
        // Each synonym in the loops below shares one Utterance instance rather than getting its
        // own.
        Utterance nNext = new Utterance("music_next", "", "下一首", false);
        Utterance nPrev = new Utterance("music_prev", "", "上一首", false);
        Utterance nPause = new Utterance("music_pause", "", "暂停了", false);
        Utterance nPlay = new Utterance("music_play", "", "接着放", false);
        Utterance nVolUp = new Utterance("vol_up", "", "大声点", false);
        Utterance nVolDown = new Utterance("vol_down", "", "小声点", false);
        for (String k : new String[]{"下一首", "下一曲", "切歌", "换一首"}) cmds.add2(k, nNext);
        for (String k : new String[]{"上一首", "上一曲"}) cmds.add2(k, nPrev);
        for (String k : new String[]{"暂停", "暂停播放", "暂停音乐"}) cmds.add2(k, nPause);
        for (String k : new String[]{"继续播放", "播放音乐", "接着放"}) cmds.add2(k, nPlay);
        for (String k : new String[]{"大声点", "大声一点", "声音大一点", "音量调大"}) cmds.add2(k, nVolUp);
        for (String k : new String[]{"小声点", "小声一点", "声音小一点", "音量调小"}) cmds.add2(k, nVolDown);
        cmds.add2("回到桌面", new Utterance("home", "", "回到桌面", false));
        cmds.add2("进入菜园", new Utterance("garden_on", "", "进入菜园", false));
        cmds.add2("退出菜园", new Utterance("garden_off", "", "退出菜园", false));
        cmds.add2("打开应用列表", new Utterance("drawer", "", "打开应用列表", false));
        cmds.add2("下一个窗口", new Utterance("focus_next", "", "下一个窗口", false));
        cmds.add2("深色模式", new Utterance("theme_dark", "", "换成深色", false));
        cmds.add2("浅色模式", new Utterance("theme_light", "", "换成浅色", false));
        cmds.add2("打开蓝牙", new Utterance("bt_on", "", "打开蓝牙", false));
        cmds.add2("关闭蓝牙", new Utterance("bt_off", "", "关闭蓝牙", false));
        cmds.add2("打开无线网", new Utterance("wifi_on", "", "打开无线网", false));
        cmds.add2("关闭无线网", new Utterance("wifi_off", "", "关闭无线网", false));
        cmds.add2("打开热点", new Utterance("hotspot_on", "", "打开热点", false));
        cmds.add2("关闭热点", new Utterance("hotspot_off", "", "关闭热点", false));

        // Info queries.
        for (String k : new String[]{"现在几点", "几点了"}) cmds.add2(k, new Utterance("@time", "", "", false));
        for (String k : new String[]{"今天天气", "今天天气怎么样", "天气怎么样"}) cmds.add2(k, new Utterance("@weather", "", "", false));
        cmds.add2("明天天气", new Utterance("@weather2", "", "", false));

        // Map commands.
        Utterance nMapZoomIn = new Utterance("map_zoom_in", "", "放大地图", false);
        Utterance nMapZoomOut = new Utterance("map_zoom_out", "", "缩小地图", false);
        for (String k : new String[]{"放大地图", "地图放大"}) cmds.add2(k, nMapZoomIn);
        for (String k : new String[]{"缩小地图", "地图缩小"}) cmds.add2(k, nMapZoomOut);
        cmds.add2("打开路况", new Utterance("map_traffic_on", "", "打开路况", false));
        cmds.add2("关闭路况", new Utterance("map_traffic_off", "", "关闭路况", false));
        for (String k : new String[]{"查看全程", "路线全览"}) cmds.add2(k, new Utterance("map_overview", "", "查看全程", false));
        cmds.add2("退出全览", new Utterance("map_overview_exit", "", "退出全览", false));

        // Dismiss phrases.
        Utterance nEnd = new Utterance("@end", "", "好的", false);
        for (String k : new String[]{"没事了", "没事", "退下", "退下吧", "不用了", "再见"}) cmds.add2(k, nEnd);
        // Navigation to saved destinations; each item is {name, target}.
        boolean hasHomeNav = false;
        boolean hasCompanyNav = false;
        if (navItems != null) {
            for (String[] nav : navItems) {
                // Items with a null or empty target are skipped entirely, so they register nothing
                // and set no flag.
                if (nav[1] == null || nav[1].isEmpty()) continue;
                Utterance n = new Utterance("@nav", nav[1], "导航去" + nav[0], false);
                // For home, 回家 and 导航回家 are registered before the generic phrases. A name that is
                // not all Han, such as "Home", yields phrases that add2 drops.
                if (nav[0].equals("家")) { cmds.add2("回家", n); cmds.add2("导航回家", n); hasHomeNav = true; }
                if (nav[0].equals("公司")) { cmds.add2("回公司", n); hasCompanyNav = true; }
                cmds.add2("导航去" + nav[0], n);
                cmds.add2("导航到" + nav[0], n);
                cmds.add2("去" + nav[0], n);
            }
        }
        // Fallbacks only when no saved home/company destination exists.
        if (!hasHomeNav) {
            // The fallbacks pass the literal 家 or 公司 where saved destinations pass their stored
            // target. When a saved 公司 exists, 去公司 is still registered by the loop above through
            // "去" + name.
            Utterance n = new Utterance("map_go_home", "家", "导航回家", false);
            for (String k : new String[]{"回家", "导航回家"}) cmds.add2(k, n);
        }
        if (!hasCompanyNav) {
            Utterance n = new Utterance("map_go_company", "公司", "导航去公司", false);
            for (String k : new String[]{"去公司", "回公司", "导航去公司", "导航到公司"}) cmds.add2(k, n);
        }

        // Open-app commands, at most 120; labels must be 2-10 Han characters.
        if (openItems != null) {
            // n counts labels that pass the filters, including ones whose phrase add2 drops as a
            // duplicate. The 120 cap can therefore be reached with fewer than 120 new phrases.
            int n = 0;
            for (String[] t : openItems) {
                if (n >= 120) break;
                String lbl = t[1] == null ? "" : t[1].trim();
                // Length is counted in chars after trimming. For example, 相机 (2) is kept, while a
                // one-character label or one longer than 10 is skipped.
                if (lbl.length() < 2 || lbl.length() > 10) continue;
                if (!isHanOnly(lbl)) continue;
                cmds.add2("打开" + lbl, new Utterance("@open", t[0], "打开" + lbl, false));
                n++;
            }
        }

        return cmds;
    }
}
