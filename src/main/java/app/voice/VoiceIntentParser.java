/*
 * Turns recognized speech text into Utterance commands using static regular expressions.
 * normalizeText strips punctuation, symbols and whitespace, lowercases the text and peels off
 * polite prefixes and trailing filler. parseNavigation and parseDeviceToggle map text to an
 * Utterance carrying an action code, an argument and a reply text, or return null when nothing
 * matches.
 */
package app.voice;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class VoiceIntentParser {
    public static final Pattern politePrefix =
            Pattern.compile("^(请问|请|麻烦|帮我|给我|帮忙|你|我想|我要|能不能|可以)+");
    public static final Pattern trailingFiller =
            Pattern.compile("(一下|吧|啊|呀|呢|了|好吗|可以吗|谢谢)+$");
    public static final Pattern volumeLevel = Pattern.compile("(?:音量|声音)(?:调到|调成|设为|设成|设置为|设置成|到)?(?:百分之)?(\\d{1,3})");
    public static final Pattern navigateTo = Pattern.compile("^(?:导航|带我)?(?:到|去|回)(.+)$");
    public static final Pattern navigatePrefixed =
            Pattern.compile("^(?:我要去|开车去|导航去|导航到|带我去)(.+)$");
    public static final Pattern openApp = Pattern.compile("^(?:打开|启动|运行|开一下|开)(.+)$");
    public static final Pattern closeApp = Pattern.compile("^(?:关闭|关掉|关上|关)(.+)$");
    public static final Pattern pipPlacement =
            Pattern.compile("^(?:把)?(.+?)(?:放到|放进|放在)(?:画中画|窗口|小窗)(?:里)?$");
    /**
     * 别 counts only at the start of the text or directly after 我 or 你.
     */
    public static final Pattern negation = Pattern.compile(
            "不要|不用|不想|不需要|没让你|不是让你|^别|[我你]别");

    /**
     * Tries the prefixed pattern before navigateTo. Returns null when neither pattern matches, or
     * when the destination is empty or the literal 桌面.
     */
    public static Utterance parseNavigation(String text, NameResolver resolver) {
        String dest = null;
        Matcher m = navigatePrefixed.matcher(text);
        if (m.matches()) dest = m.group(1);
        else {
            m = navigateTo.matcher(text);
            if (m.matches()) dest = m.group(1);
        }
        if (text.equals("回家") || text.equals("导航回家")) dest = "家";
        if (dest == null) return null;
        dest = dest.trim();
        if (dest.isEmpty() || dest.equals("桌面")) return null;

        // The name of a saved destination wins over the home and company shortcuts.
        String address = VoiceController.findDestinationAddress(dest);
        if (address != null) {
            return new Utterance("@nav", address, "导航去" + dest, false);
        }

        // Home and company reach these dedicated actions only when no saved destination has that
        // exact name.
        if (dest.equals("家")) {
            return new Utterance("map_go_home", "家", "导航回家", false);
        }
        if (dest.equals("公司")) {
            return new Utterance("map_go_company", "公司", "导航去公司", false);
        }

        // Generic destination
        return new Utterance("@nav", dest, "导航去" + dest, false);
    }

    public static final Pattern cancelNavigation = Pattern.compile(
            "别放了?|不要放了?|不用了?|不需要了?|不要导航|不导航|别导航");
    public static final Pattern questionWords = Pattern.compile(
            "是什么|叫什么|是谁|谁唱|什么歌|哪一首|哪首|怎么样|为什么|是不是|吗$|呢$");

    // "高德地图在哪里设置" / "XX在哪"
    public static final Pattern locationQuery = Pattern.compile(
            "^(.+?)(?:的)?(?:设置|开关|选项)?(?:在哪里|在哪儿|在哪)(?:设置|调整|调节|打开|关闭|关掉|去掉|取消|修改|调|改|开|关|换)?$");
    /**
     * The group is lazy, so an optional 要 stays out of the captured name: 某某要怎么设置 captures 某某.
     */
    public static final Pattern howToSetting = Pattern.compile(
            "^(.+?)(?:要)?(?:怎么|如何|怎样)(?:设置|调整|调节|打开|关闭|关掉|去掉|取消|修改|调|改|开|关|换)$");
    public static final Pattern howToAction = Pattern.compile(
            "^(?:怎么|如何|怎样)(?:设置|调整|调节|打开|关闭|关掉|去掉|取消|修改|调|改|开|关|换)(.+)$");
    /**
     * The group may be empty, so a bare request such as 打开设置 matches with an empty name.
     */
    public static final Pattern openSettings = Pattern.compile(
            "^(?:打开|进入|去|到)(.*?)(?:的)?设置(?:页面|页|里)?$");
    // "XX要怎么用" / "XX怎么用" / "XX是什么" / "XX是干什么的"
    public static final Pattern usageQuestion = Pattern.compile(
            "^(.+?)(?:要)?(?:怎么用|怎么玩|怎么弄|怎么操作|是什么|是干什么的|是干嘛的|有什么用|干什么用的)$");

    /**
     * Loops until nothing more changes, or returns early once everything is stripped, and returns
     * an empty string for null. Example: 请帮我打开蓝牙吧！ loses the punctuation, then the prefix 请帮我,
     * then the trailing 吧, giving 打开蓝牙. A second pass changes nothing, so that value is returned.
     */
    public static String normalizeText(String s) {
        if (s == null) return "";
        s = s.replaceAll("[\\p{P}\\p{S}\\s\u3000]+", "")
                .toLowerCase(Locale.ROOT);
        for (;;) {
            String s2 = politePrefix.matcher(s).replaceFirst("");
            s2 = trailingFiller.matcher(s2).replaceFirst("");
            if (s2.equals(s) || s2.isEmpty()) return s2;
            s = s2;
        }
    }

    /**
     * t must be the bare object word, because every check matches the whole string. The on flag
     * picks the action code and the reply prefix. The screen, 菜园 and music checks exist only for
     * off, so they return null when on is true.
     */
    public static Utterance parseDeviceToggle(String t, boolean on) {
        final String act = on ? "打开" : "关闭";
        if (t.matches("(蓝牙|蓝牙开关)")) return new Utterance(on ? "bt_on" : "bt_off", "", act + "蓝牙", false);
        if (t.matches("(?i)(无线|无线网|无线网络|wifi|wi-fi|wlan|网络)"))
            return new Utterance(on ? "wifi_on" : "wifi_off", "", act + "无线网", false);
        if (t.matches("(热点|个人热点|移动热点)"))
            return new Utterance(on ? "hotspot_on" : "hotspot_off", "", act + "热点", false);
        if (!on && t.matches("(屏幕|屏)")) return new Utterance("screen_off", "", "关屏幕", false);
        if (!on && t.equals("菜园")) return new Utterance("garden_off", "", "退出菜园", false);
        if (!on && t.matches("(音乐|歌)")) return new Utterance("music_pause", "", "暂停了", false);
        return null;
    }

}
