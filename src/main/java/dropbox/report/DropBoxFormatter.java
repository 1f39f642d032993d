package dropbox.report;

import android.os.DropBoxManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts raw DropBox entry text (ANR reports, native tombstones, the
 * watchdog system_server trace, kernel logs) into short, human-readable
 * excerpts.
 */
public abstract class DropBoxFormatter {

    /** DropBox tag and its display label. */
    public static final String[][] ERROR_DICT = {{"system_server_watchdog",
            "\u7cfb\u7edf\u670d\u52a1\u5361\u6b7b\uff0c\u88ab\u770b\u95e8\u72d7\u91cd\u542f"},
            {"system_server_crash", "\u7cfb\u7edf\u670d\u52a1\u5d29\u6e83"},
            {"SYSTEM_TOMBSTONE", "\u539f\u751f\u8fdb\u7a0b\u5d29\u6e83"},
            {"SYSTEM_LAST_KMSG", "\u4e0a\u6b21\u5173\u673a\u524d\u7684\u5185\u6838\u65e5\u5fd7"},
            {"system_app_anr", "\u7cfb\u7edf\u5e94\u7528\u65e0\u54cd\u5e94"},
            {"system_app_crash", "\u7cfb\u7edf\u5e94\u7528\u5d29\u6e83"},
            {"data_app_anr", "\u5e94\u7528\u65e0\u54cd\u5e94"},
            {"SYSTEM_RESTART", "\u7cfb\u7edf\u670d\u52a1\u91cd\u542f"}, {"SYSTEM_BOOT", "\u5f00\u673a"}};

    /** ">>> name <<<" section markers. */
    public static final Pattern bannerPattern = Pattern.compile(">>> (.+?) <<<");

    /** Kernel log prefix: "[  123.456]" timestamp, optionally followed by a "[C1]"-style cpu/pid tag. */
    public static final Pattern kmsgPrefixPattern =
            Pattern.compile("^\\[\\s*(\\d+\\.\\d+)\\]\\S*\\s*(\\[\\s*[A-Z]?\\d+\\]\\s*)?");

    /** "Key: value" header line. */
    public static final Pattern headerKeyPattern = Pattern.compile("^[A-Za-z][A-Za-z-]*: ");

    /** Kernel log lines worth keeping from before the tail. */
    public static final Pattern kmsgKeywordPattern = Pattern.compile("panic|hang|hung|watchdog|blocked for more than|out of memory|lowmemory|lmk|oom|vmpressure|unable to handle|bug:|reboot|boot reason|get para",
            Pattern.CASE_INSENSITIVE);

    /** Thread names in the watchdog Subject line. */
    public static final Pattern subjectThreadPattern = Pattern.compile("thread \\(([^)]+)\\)");

    /** Tid of a lock holder in a stack frame line. */
    public static final Pattern lockOwnerPattern =
            Pattern.compile("held by (?:thread|tid=)\\s*(\\d+)");

    /** Thread header of a stack dump: group 1 is the name, group 2 the tid. */
    public static final Pattern threadHeaderPattern = Pattern.compile("^\"([^\"]+)\".*\\btid=(\\d+)\\b.*");

    /**
     * @param tag        DropBox entry tag
     * @param e          the opened entry (already fetched by the caller)
     * @param processName for ANR-style entries, the process whose main thread
     *                   stack is kept. null if unknown.
     */
    public static String readEntry(DropBoxManager dropBoxManager, String tag, DropBoxManager.Entry e, String processName)
            throws IOException {
        switch (tag) {
            case "SYSTEM_LAST_KMSG":
                // The reader is closed by try-with-resources before the result is returned.
                try (BufferedReader r = openReader(e)) { return formatKernelLog(r); }
            case "SYSTEM_RESTART":
            case "SYSTEM_BOOT":
                // Restart and boot entries carry no excerpt.
                return "";
            case "system_server_watchdog": {
                LinkedHashSet<String> targetThreads = new LinkedHashSet<>();
                LinkedHashSet<String> lockOwnerTids = new LinkedHashSet<>();
                String combined = "";
                try (BufferedReader r = openReader(e)) {
                    // First pass fills targetThreads and lockOwnerTids, which the second pass
                    // reads.
                    combined = formatWatchdogTrace(r, targetThreads, lockOwnerTids, null);
                }
                // No "held by" tid was seen, so a second pass has nothing to print.
                if (lockOwnerTids.isEmpty()) return combined;
                // Second pass over the entry from this timestamp on, printing the
                // stacks of the lock owners found in the first pass.
                try (DropBoxManager.Entry next = dropBoxManager.getNextEntry(tag, e.getTimeMillis() - 1)) {
                    // No later entry: keep the first-pass output alone.
                    if (next == null) return combined;
                    try (BufferedReader r2 = openReader(next)) {
                        // Passing combined as previousTrace makes pass 2 skip thread headers
                        // already printed.
                        combined = combined + formatWatchdogTrace(r2, targetThreads, lockOwnerTids, combined);
                    }
                }
                return combined;
            }
            case "SYSTEM_TOMBSTONE": {
                try (BufferedReader r = openReader(e)) { return formatTombstone(r); }
            }
            default: {
                // Every other tag, including the ANR and crash tags, goes through the ANR
                // formatter.
                try (BufferedReader r = openReader(e)) { return formatAnrReport(r, processName); }
            }
        }
    }

    /** ANR / debuggerd reports. Keeps the trigger lines and (for the target
     *  process only) the interesting main-thread frames. */
    public static String formatAnrReport(BufferedReader r, String processName) throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean inHeader = true;
        // -1 means not in a CPU usage block; 0 to 5 counts the percentage lines kept after it.
        int reasonLines = -1;
        boolean targetProcessSeen = false;
        boolean skipProcess = false;
        boolean cpuUsageSeen = false;
        boolean subjectSeen = false;
        int mainKeep = 0;
        int anyKeep = 0;
        boolean inMainStack = false;
        String line;
        while ((line = r.readLine()) != null) {
            if (inHeader) {
                // Header lines are "Key: value" up to the first blank line; only
                // Process, Foreground and the first Subject line are kept.
                if (line.trim().isEmpty()) { inHeader = false; continue; }
                if (line.startsWith("Process:") || line.startsWith("Foreground:")) {
                    sb.append("  ").append(clip(line)).append('\n');
                    // Only an exact match of the whole trimmed line selects the target process; a
                    // null processName never matches.
                    if (line.startsWith("Process:") && processName != null
                            && line.trim().equals("Process: " + processName))
                        targetProcessSeen = true;
                } else if (line.startsWith("Subject:") && !subjectSeen) {
                    sb.append("  ").append(clip(line)).append('\n');
                    subjectSeen = true;
                }
                continue;
            }
            String trimmed = line.trim();
            // "  0.0% 363/service_manager: ..." lines right after the CPU marker.
            if (reasonLines >= 0) {
                // At most 5 percentage lines; the first other line ends the block and falls
                // through to the checks below.
                if (reasonLines < 5 && trimmed.matches("^[\\d.]+% .*")) {
                    sb.append("    ").append(clip(trimmed)).append('\n');
                    reasonLines++;
                    continue;
                }
                reasonLines = -1;
            }
            // Subject line outside the header, if none was kept yet.
            if (line.startsWith("Subject:") && !subjectSeen) {
                sb.append("  ").append(clip(line)).append('\n');
                subjectSeen = true;
                continue;
            }
            // PSI memory pressure lines.
            if (trimmed.startsWith("some avg10=") || trimmed.startsWith("full avg10=")) {
                sb.append("  内存压力 ").append(clip(trimmed)).append('\n');
                continue;
            }
            // Load average line.
            if (line.startsWith("Load:")) {
                sb.append("  ").append(clip(line)).append('\n');
                continue;
            }
            // Only the first CPU usage block, before any process dump.
            if (line.startsWith("CPU usage from") && !skipProcess && !cpuUsageSeen) {
                sb.append("  ").append(clip(line)).append('\n');
                reasonLines = 0;
                cpuUsageSeen = true;
                continue;
            }
            if (line.startsWith("----- pid ")) {
                // With a Subject but no target process, the excerpt ends here.
                if (!targetProcessSeen && subjectSeen) break;
                skipProcess = true;
                continue;
            }
            // Only reached after a "----- pid" marker or later; the first "main" header restarts
            // the frame count.
            if (targetProcessSeen && line.startsWith("\"main\"")) {
                sb.append("  ").append(clip(line)).append('\n');
                inMainStack = true;
                mainKeep = 0;
                continue;
            }
            if (inMainStack) {
                // The end of the main thread's stack ends the excerpt.
                if (trimmed.isEmpty() || mainKeep >= 30) break;
                sb.append("    ").append(clip(trimmed)).append('\n');
                mainKeep++;
                continue;
            }
            // Keeps up to 20 exception or frame lines for the target process, else 3. Lines inside
            // process dumps are excluded, and "at " frames only count for the target.
            if (!skipProcess && anyKeep < (targetProcessSeen ? 20 : 3)
                    && (line.startsWith("java.") || line.startsWith("android.")
                    || targetProcessSeen && trimmed.startsWith("at ")
                    || line.startsWith("Caused by"))) {
                sb.append("    ").append(clip(trimmed)).append('\n');
                anyKeep++;
            }
        }
        return truncate(sb);
    }

    public static String truncate(StringBuilder sb) {
        // The cap counts chars, not bytes; a cut may land inside a line or split a surrogate pair.
        if (sb.length() > 6000) {
            return sb.substring(0, 6000) + "\n  …（截断）\n";
        }
        return sb.toString();
    }

    // Caps a single line at 200 characters.
    public static String clip(String s) {
        // 200 chars plus the ellipsis, so clipped lines are 201 chars long.
        return s.length() > 200 ? s.substring(0, 200) + '…' : s;
    }

    /**
     * Kernel logs: skips the leading "Key: value" header, merges consecutive
     * lines with the same text, and keeps the last 25 lines plus up to 20
     * earlier lines that match {@link #kmsgKeywordPattern}.
     */
    public static String formatKernelLog(BufferedReader r) throws IOException {
        ArrayList<RepeatedLine> lines = new ArrayList<>();
        boolean inHeader = true;
        String line;
        while ((line = r.readLine()) != null) {
            if (inHeader) {
                // The header ends at the first blank line or the first line that is not "Key:
                // value". That ending line is kept unless it is blank.
                if (line.trim().isEmpty() || !headerKeyPattern.matcher(line).find()) inHeader = false;
                if (inHeader || line.trim().isEmpty()) continue;
            }
            if (line.trim().isEmpty()) continue;
            Matcher m = kmsgPrefixPattern.matcher(line);
            boolean found = m.find();
            String message = found ? line.substring(m.end()) : line;
            // For example "[  12.345] foo" gives message "foo" and tag "[12.345]"; unprefixed
            // lines get an empty tag.
            String timestampTag = found ? "[" + m.group(1) + "]" : "";
            RepeatedLine last = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            // Only adjacent lines merge, and they compare on the text without the prefix, so
            // differing timestamps still merge.
            if (last != null && last.message.equals(message)) {
                last.repeatCount++;
                last.timestampTag = timestampTag;
                continue;
            }
            lines.add(new RepeatedLine(line, message, timestampTag));
        }
        // The last 25 merged lines are always shown; keyword lines are searched only before them,
        // so none is printed twice.
        int tailStart = Math.max(0, lines.size() - 25);
        StringBuilder keyLines = new StringBuilder();
        int keyCount = 0;
        // Stops after 20 keyword matches, taken from the earliest lines.
        for (int i = 0; i < tailStart && keyCount < 20; i++) {
            if (kmsgKeywordPattern.matcher(lines.get(i).message).find()) {
                keyLines.append("  ").append(lines.get(i).describe()).append('\n');
                keyCount++;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (keyCount > 0) {
            sb.append("  —— 前面的关键行 ——\n");
            sb.append(keyLines);
            sb.append("  —— 结尾 ——\n");
        }
        for (int i = tailStart; i < lines.size(); i++) {
            sb.append("  ").append(lines.get(i).describe()).append('\n');
        }
        return truncate(sb);
    }

    public static BufferedReader openReader(DropBoxManager.Entry e) throws IOException {
        InputStream in = e.getInputStream();
        // A missing payload becomes an IOException, so callers handle it like a read failure.
        if (in == null) throw new IOException("empty");
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Native crash tombstones: pid/signal line + the top backtrace frames. */
    public static String formatTombstone(BufferedReader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        boolean inBacktrace = false;
        int frames = 0;
        while ((line = r.readLine()) != null) {
            String trimmed = line.trim();
            // Before "backtrace:", only the pid, signal, abort message and command line lines are
            // kept.
            if (!inBacktrace) {
                if (trimmed.startsWith("pid:") || trimmed.startsWith("signal ")
                        || trimmed.startsWith("Abort message") || trimmed.startsWith("Cmdline:")) {
                    sb.append("  ").append(clip(trimmed)).append('\n');
                } else if (trimmed.equals("backtrace:")) {
                    inBacktrace = true;
                    sb.append("  backtrace:\n");
                }
                continue;
            }
            // The backtrace ends at a blank line or after 12 frames; nothing after it is read.
            if (trimmed.isEmpty() || frames >= 12) break;
            if (trimmed.startsWith("#")) {
                // strip the " (BuildId: ...)" suffix
                sb.append("    ").append(clip(trimmed.replaceAll(" \\(BuildId: [0-9a-f]+\\)", ""))).append('\n');
                frames++;
            }
        }
        return truncate(sb);
    }

    /**
     * First pass (previousTrace == null): prints the Subject line, collects the
     * thread names it mentions, prints those threads' stacks and records the
     * tids named in "held by" lines. If no thread name was found, the first 20
     * body lines are appended instead. Second pass: prints the threads whose
     * tid was recorded and whose header line is not already in previousTrace.
     * Reading stops at the second process dump.
     */
    public static String formatWatchdogTrace(BufferedReader r, LinkedHashSet<String> targetThreads,
                                      LinkedHashSet<String> lockOwnerTids, String previousTrace)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        StringBuilder shortMode = new StringBuilder();
        boolean inHeader = true, printing = false;
        int shortLines = 0, threadFrames = 0, pidHeaders = 0;
        String line;
        while ((line = r.readLine()) != null) {
            if (inHeader) {
                if (line.trim().isEmpty()) { inHeader = false; continue; }
                // The Subject is printed only in pass 1, so the combined output holds it once.
                if (previousTrace == null && line.startsWith("Subject:")) {
                    sb.append("  ").append(clip(line)).append('\n');
                    Matcher m = subjectThreadPattern.matcher(line);
                    while (m.find()) targetThreads.add(m.group(1));
                }
                continue;
            }
            // The fallback collects the first 20 non-blank body lines, including pid markers; it
            // is used only when no thread name was found.
            if (previousTrace == null && shortLines < 20 && !line.trim().isEmpty()) {
                shortMode.append("    ").append(clip(line.trim())).append('\n');
                shortLines++;
            }
            if (line.startsWith("----- pid ")) {
                // The first "----- pid" marker opens the dump and the second ends reading, so only
                // one process is scanned.
                if (++pidHeaders > 1) break;
                continue;
            }
            Matcher tm = threadHeaderPattern.matcher(line);
            if (tm.matches()) {
                String name = tm.group(1), tid = tm.group(2);
                // Pass 1 knows the requested names; pass 2 knows the lock owners.
                printing = previousTrace == null
                        ? targetThreads.contains(name)
                        : lockOwnerTids.contains(tid) && !previousTrace.contains(line.length() > 60 ? line.substring(0, 60) : line);
                if (printing) sb.append("  ").append(clip(line)).append('\n');
                threadFrames = 0;
            } else if (printing) {
                // Frames of a printed thread, up to the first blank line.
                if (line.trim().isEmpty() || threadFrames >= 24) { printing = false; continue; }
                sb.append("    ").append(clip(line.trim())).append('\n');
                threadFrames++;
                if (previousTrace == null) {
                    Matcher om = lockOwnerPattern.matcher(line);
                    // Lock owners are collected only in pass 1, so pass 2 does not follow further
                    // lock chains.
                    if (om.find()) lockOwnerTids.add(om.group(1));
                }
            }
        }
        // The fallback lines are appended only when the Subject named no thread.
        if (previousTrace == null && targetThreads.isEmpty()) sb.append(shortMode);
        return truncate(sb);
    }
}
