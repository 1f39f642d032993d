package app.action;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.net.BackgroundTask;
import app.shell.LogDumper;
import app.shell.LogPatterns;

/**
 * Collects the logcat lines around a timestamp that belong to a pid or match the message pattern.
 */
public final class LogcatDump implements BackgroundTask
{
    public final int pid;
    public final long timestamp;

    public LogcatDump(int pid, long ts) {
        this.pid = pid;
        this.timestamp = ts;
    }

    @Override
    public Object run() {
        Pattern lnpt = LogPatterns.logLinePattern;

        // Step 1: collect recent logs from the main, system and events buffers
        String output = null;
        String from = null;
        String to = null;
        int pid = this.pid;
        // Without a positive pid nothing is collected and the task returns null.
        if(pid > 0)
        {
            // Time window: 20 seconds before to 2 seconds after the timestamp
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
            long ts = this.timestamp;
            // The window start is clamped at epoch 0 so a small timestamp cannot go negative.
            from = dateFormat.format(new Date(Math.max(0, ts - 20000)));
            to = dateFormat.format(new Date(ts + 2000));
            output = LogDumper.runCommand(new String[]{
                    "/system/bin/logcat", "-b", "main,system,events", "-d", "-v", "threadtime",
                    "-t", from});
        }
        if (output == null) {
            return null;
        }

        Pattern mp = LogPatterns.messagePattern;

        // Step 2: parse, filter by target app, extract core fields
        ArrayDeque<String> result = new ArrayDeque<>();
        int skipped = 0;
        for (String line : output.split("\n")) {
            line = line.trim();
            Matcher m = lnpt.matcher(line);
            if (!m.matches()) continue;

            // 1. Time filter (only last 20 seconds + 2 seconds future)
            {
                String timeStr = m.group(1);
                // The timestamps are compared as strings, which works only because both sides use
                // the fixed-width "MM-dd HH:mm:ss.SSS" form; across a year boundary the order
                // breaks.
                if(timeStr.compareTo(from)<0 || timeStr.compareTo(to)>0) continue;

                // 2. Filter: only target app's pid or matching log lines
                if(!String.valueOf(pid).equals(m.group(2))) {
                    Matcher msg = mp.matcher(m.group(3));
                    if(!msg.find()) continue;
                }

                // 3. Extract: "HH:mm:ss.SSS [它] message"
                StringBuilder parsed = new StringBuilder();
                // Dropping the first six characters removes the "MM-dd " date prefix, leaving the
                // time of day.
                parsed.append(timeStr.substring(6)).append(" ");
                if (String.valueOf(pid).equals(m.group(2))) {
                    parsed.append("[它] ");
                }
                parsed.append(m.group(3)); // message

                // 4. Sanitize, then truncate long lines
                String text = parsed.toString();
                text = LogDumper.sanitizeComponents(text);
                // Text longer than 200 characters is cut to 200 plus an ellipsis.
                if (text.length() > 200) text = text.substring(0, 200) + "…";

                // Keep only the last 30 lines, counting the dropped ones
                if (result.size() < 30) {
                    result.addLast(text);
                } else {
                    // This works as a ring of 30 lines: the oldest line is dropped and counted so
                    // the output can report how many were dropped.
                    result.removeFirst();
                    result.addLast(text);
                    skipped++;
                }
            }
        }

        if (result.isEmpty()) return null;

        // Join with single \n between entries
        StringBuilder content = new StringBuilder();
        if (skipped > 0) {
            content.append("…前面还有 ").append(skipped).append(" 行\n");
        }
        for (String line : result) {
            content.append(line);
            content.append('\n');
        }

        return content.toString();
    }
}
