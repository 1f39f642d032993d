/*
 * Parses a line-based command document into a version number and a list of Group objects holding
 * ModeItem entries, each with key/value extras, body text and labelled lines. parseConfig walks
 * the lines while remembering the current group and entry. A new group clears the entry, so detail
 * lines that come before any entry line are dropped. readVersion is a lighter scan that extracts
 * only the version, and splitFields is the shared splitter for every pipe-delimited line.
 */
package app.action;

import app.sysinfo.ModeItem;
import app.sysinfo.CodeLabel;
import app.sysinfo.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析口令文档。
 *
 * 格式：
 *   `!version N`                 → 版本号
 *   `==字段|字段`                 → 分组
 *   `--字段|字段|字段|字段`        → 分组下的一项
 *   紧跟的 `@字段|字段`            → 附在上一项上的一对值
 *   紧跟的 `1.` / `1、` 开头的行   → 上一项的编号行
 *   紧跟的 `- ` 开头的行           → 上一项的列表行
 *   紧跟的散字                     → 第一行当上一项的正文，之后的算普通行
 * 空行和 `//` 开头的行忽略。`|` 分隔，最多取四块。
 */
public final class ConfigParser extends VersionedList {

    /**
     * Holds the raw text with the first constructor and the read-only group list with the second.
     */
    public final Object value;

    public ConfigParser(String text, int version) {
        super(version, null);
        value = text;
    }

    public ConfigParser(int version, ArrayList groups) {
        super(version, Collections.unmodifiableList(groups));
        value = entries;
    }

    /** 只捞 {@code !version N}，没有就是 0。 */
    public static int readVersion(String configText) {
        // (?m) makes ^ match at every line start with leading spaces allowed, so the directive is
        // found on any line; only the first match is used.
        final Matcher matcher = Pattern.compile("(?m)^\\s*!version\\s+(\\d+)").matcher(configText);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /** 按 | 拆，最多四块，不够补空。每块 trim 一下。 */
    public static String[] splitFields(String line) {
        // Limit -1 keeps trailing empty pieces; the result always has length four, e.g. "x|y"
        // gives ["x","y","",""], and pieces past the fourth are dropped.
        final var raw = line.split("\\|", -1);
        final var r = new String[]{"", "", "", ""};
        for (int i = 0; i < raw.length && i < 4; i++) r[i] = raw[i].trim();
        return r;
    }

    public static ConfigParser parseConfig(String configText) {
        final var groups = new ArrayList();
        int version = 0;
        Group group = null;
        ModeItem entry = null;
        for (final var raw : configText.split("\r?\n")) {
            final String line = raw.trim();
            if (line.isEmpty() || line.startsWith("//")) continue;
            if (line.startsWith("!version")) {
                // substring(8) skips the directive word; a non-numeric value keeps the previous
                // version, and a later directive overrides an earlier one.
                try { version = Integer.parseInt(line.substring(8).trim()); } catch (NumberFormatException ignored) {}
            } else if (line.startsWith("==")) {
                final String[] p = splitFields(line.substring(2));
                // p[0] goes to the second Group argument and p[1] to the first; if either is empty
                // the line is ignored and the current group stays.
                if (!p[0].isEmpty() && !p[1].isEmpty()) {
                    group = new Group(p[1], p[0]);
                    groups.add(group);
                    entry = null;
                }
            } else if (line.startsWith("--")) {
                final String[] p = splitFields(line.substring(2));
                // An entry line before any group, or with an empty first or second field, is
                // skipped, and entry keeps pointing at the previous entry.
                if (group != null && !p[0].isEmpty() && !p[1].isEmpty()) {
                    entry = new ModeItem(group.title, p[1], p[0], p[2], p[3]);
                    group.entries.add(entry);
                }
            } else if (entry != null) {
                if (line.startsWith("@")) {
                    final String[] p = splitFields(line.substring(1));
                    if (!p[0].isEmpty() && !p[1].isEmpty()) entry.extras.add(new String[]{p[0], p[1]});
                    continue;
                }
                // 编号行记 1，「- 」行记 2；第一行散字当正文，之后的散字记 0
                final boolean boxed = line.matches("\\d+[.、]\\s*.+");
                if (boxed) {
                    final var item = line.replaceFirst("^\\d+[.、]\\s*", "");
                    entry.entries.add(new CodeLabel(item, 1));
                } else if (line.startsWith("- ")) {
                    final var item = line.substring(2).trim();
                    entry.entries.add(new CodeLabel(item, 2));
                } else if (entry.text.isEmpty() && entry.entries.isEmpty()) {
                    entry.text = line;
                } else {
                    entry.entries.add(new CodeLabel(line, 0));
                }
            }
        }
        return new ConfigParser(version, groups);
    }
}
