package app.shell;

import app.action.KeyLogHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 从 dumpsys window/activity 的输出里挑出某块屏的行。 */
public final class WindowDumpParser {
    /** 一块屏的段落开头："Display: mDisplayId=5" 或 "Display #5" */
    public static final Pattern displayHeaderPattern = Pattern.compile("^\\s*(?:Display: mDisplayId=|Display #)(\\d+)");
    public static final Pattern detailLinePattern = Pattern.compile("Task|ActivityRecord|Window\\{|[Bb]ounds|[Oo]rientation|[Ll]etterbox|mDisplayId|mFocused|mResumed|windowingMode");
    public static final Pattern requestedOrientationPattern = Pattern.compile("(?:mRequestedOrientation|requestedOrientation|mOrientation)=(\\w+)");
    public static final Pattern overrideOrientationPattern = Pattern.compile("mOverrideOrientation=(\\w+)");
    public static final Pattern letterboxedPattern = Pattern.compile("areBoundsLetterboxed=(\\w+)");
    public static final Pattern letterboxReasonPattern = Pattern.compile("letterboxReason=([\\w ]+)");
    /**
     * Accepts both the "Rect(l, t - r, b)" form and the "[l,t][r,b]" form.
     */
    public static final Pattern letterboxBoundsPattern = Pattern.compile("[Ll]etterbox\\w*[=:] ?(Rect\\([^)]*\\)|\\[-?\\d+,-?\\d+\\]\\[-?\\d+,-?\\d+\\])");
    public static final Pattern hashPattern = Pattern.compile("\\{[0-9a-f]{6,8} (?:u\\d+ )?|SCREEN_ORIENTATION_");

    public static String runCommand(String... argv) {
        return KeyLogHelper.runCommand(argv);
    }

    /** 这块屏那一段的行（到下一块屏的段落开头为止）。 */
    public static ArrayList<String> linesForDisplay(String dump, int displayId) {
        ArrayList<String> out = new ArrayList<>();
        boolean inside = false;
        for (String line : dump.split("\n")) {
            Matcher m = displayHeaderPattern.matcher(line);
            // A header for any other display ends the section. Lines before the first header are
            // never taken, and an id that has no header gives an empty list.
            if (m.find()) inside = Integer.parseInt(m.group(1)) == displayId;
            if (inside) out.add(line);
        }
        return out;
    }

    /** 去掉对象散列号和 SCREEN_ORIENTATION_ 前缀。 */
    public static String shortenLine(String line) {
        // Example: "Task{3f2a1b0 u0 #12 SCREEN_ORIENTATION_PORTRAIT" becomes "Task{#12 PORTRAIT".
        return hashPattern.matcher(line).replaceAll(m -> m.group().startsWith("{") ? "{" : "");
    }
}
