/*
 * Regex patterns and a normalizer for matching short Chinese voice replies: cancel phrases,
 * ordinal picks, and bare numeric selections.
 */
package app.action;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class VoiceCommandPatterns {
    public static final String[] ordinalWords = {"第一个", "第二个", "第三个"};
    public static final Pattern cancelPattern = Pattern.compile(
        "取消|算了|不去了|不用了|没事了?|都不是|都不对|不要了|退出");
    public static final Pattern ordinalPattern = Pattern.compile(
        "第([一二两三四五12345])(?:个|号|条)?");
    public static final Pattern selectPattern = Pattern.compile(
        "^(?:选|去|要|就|就是|是|那)?([一二两三12345])(?:个|号|条)?(?:地方|那个)?$");

    public static String normalize(String text) {
        if (text == null) return "";
        // Removes punctuation, symbols, whitespace and ideographic spaces, then lowercases. Null
        // becomes an empty string.
        return text.replaceAll("[\\p{P}\\p{S}\\s\u3000]+", "").toLowerCase(Locale.ROOT);
    }

}
