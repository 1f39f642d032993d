/*
 * Holds precompiled regexes for preparing text for speech. The strip group removes links, Markdown
 * headings, bullets, list numbers and emphasis marks. The symbol group captures numeric ranges,
 * temperatures, speeds, distances, weights and percentages so callers can rewrite them, and the
 * last pattern finds runs of whitespace. The order in which callers apply these patterns is not
 * fixed here.
 */
package app.voice;

import java.util.regex.Pattern;

/**
 * Pre-compiled regexes for cleaning text before it is spoken.
 */
public abstract class TextPatterns {

    // strip patterns
    public static final java.util.regex.Pattern urlPattern
            = java.util.regex.Pattern.compile(
                    "https?://\\S+|www\\.[A-Za-z0-9.-]+\\S*");
    /**
     * (?m) anchors ^ at each line start, so headings are matched on every line, not just the
     * first.
     */
    public static final java.util.regex.Pattern headingPattern
            = java.util.regex.Pattern.compile("(?m)^\\s*#{1,6}\\s*");
    public static final java.util.regex.Pattern bulletPattern
            = java.util.regex.Pattern.compile("(?m)^\\s*[-*•·]\\s+");
    /**
     * Captures a one- or two-digit list number followed by ".", ")" or a fullwidth "）", then
     * whitespace; three-digit numbers are not matched.
     */
    public static final java.util.regex.Pattern orderedItemPattern
            = java.util.regex.Pattern.compile("(?m)^\\s*(\\d{1,2})[.)）]\\s+");
    public static final java.util.regex.Pattern emphasisPattern
            = java.util.regex.Pattern.compile("\\*{1,3}|_{2,3}|`+");

    // symbol patterns
    public static final java.util.regex.Pattern rangePattern
            = java.util.regex.Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*[~～]\\s*(-?\\d+(?:\\.\\d+)?)");
    /**
     * The lookahead requires a unit after the range without consuming it. For example, "3-5公里"
     * captures 3 and 5 and leaves 公里 in place, while a bare "3-5" is not matched.
     */
    public static final java.util.regex.Pattern rangeDashPattern
            = java.util.regex.Pattern.compile(
                    "(\\d+(?:\\.\\d+)?)\\s*[-–—]\\s*(\\d+(?:\\.\\d+)?)(?=\\s*(?:℃|°|度|公里|千米|km|KM|米|分钟|小时|元|块|%|级|摄氏度))");
    /**
     * Only the digit directly before the sign is captured; for example, in "25℃" the match is "5℃"
     * with group "5".
     */
    public static final java.util.regex.Pattern temperaturePattern
            = java.util.regex.Pattern.compile("(\\d)\\s*(?:℃|°C|°c|摄氏度|°)");
    public static final java.util.regex.Pattern kmhPattern
            = java.util.regex.Pattern.compile("(?i)\\s*km\\s*/\\s*h\\b");
    /**
     * The negative lookahead rejects km followed by another letter, so "5kmh" does not match here.
     */
    public static final java.util.regex.Pattern kmPattern
            = java.util.regex.Pattern.compile("(\\d)\\s*(?i:km)(?![A-Za-z])");
    public static final java.util.regex.Pattern kgPattern
            = java.util.regex.Pattern.compile("(\\d)\\s*(?i:kg)(?![A-Za-z])");
    /**
     * Accepts both the ASCII % and the fullwidth ％, and captures integers or decimals such as
     * 12.5.
     */
    public static final java.util.regex.Pattern percentPattern
            = java.util.regex.Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*[%％]");
    // runs of spaces, tabs and ideographic spaces
    public static final java.util.regex.Pattern spacesPattern
            = java.util.regex.Pattern.compile("[ \\t\\u3000]{2,}");
}
