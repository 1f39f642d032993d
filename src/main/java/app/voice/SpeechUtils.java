/*
 * Holds static helpers for spoken text: a set of command names, two phrase patterns, a test for
 * whether a reply ends in an offer, and a wrapper that turns text into a finished "@say"
 * utterance.
 */
package app.voice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

/** 语音文本相关的静态工具与常量。 */
public abstract class SpeechUtils {
  public static final HashSet COMMANDS = new HashSet(Arrays.asList(new String[]{"music_play", "music_pause", "music_next", "music_prev", "vol_up", "vol_down", "home", "drawer", "garden_on", "garden_off", "focus_next", "theme_dark", "theme_light", "bt_on", "wifi_on"}));
  public static final Pattern OFFER_PATTERN = Pattern.compile("要不要|要我|需要我|帮你|给你|好不好|行不行|可以吗|行吗|好吗");
  public static final Pattern SONG_QUESTION_PATTERN = Pattern.compile("是什么|叫什么|是谁|谁唱|什么歌|哪一首|哪首");

  /** 以问句结尾，且最后一个分句里含有 OFFER_PATTERN 的说法时返回 true。 */
  public static boolean isQuestion(String text) {
    String t = text == null ? "" : text.trim();
    if (t.isEmpty()) return false;
    char last = t.charAt(t.length() - 1);
    // Only text whose last character is a question mark or one of the final particles listed here
    // can count.
    if (last != '？' && last != '?' && last != '吗' && last != '不' && last != '么') return false;
    // 从倒数第二个字符往前找最近的标点，只看其后的末句
    int i = t.length() - 2;
    int cut = -1;
    // Scans back from the second-to-last character and stops at the first punctuation mark. If
    // none is found, cut stays -1 and the whole text is tested.
    for (; i >= 0 && cut < 0; i--) {
      if ("。！!；;，,？?".indexOf(t.charAt(i)) >= 0) {
        cut = i;
      }
    }
    // Example: "我先查一下，要不要我帮你放？" stops at "，", and the tail "要不要我帮你放？" matches 要不要, so the result
    // is true.
    return OFFER_PATTERN.matcher(t.substring(cut + 1)).find();
  }

  /** 把一段文本包装成 "@say" 类型的结果。 */
  public static Utterance toSayUtterance(String text) {
    return new Utterance("@say", "", text, true);
  }
}
