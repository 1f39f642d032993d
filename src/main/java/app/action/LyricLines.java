/*
 * Parses LRC lyric text into parallel per-line arrays of start time and text, plus a per-word
 * start, end and character offset for lines with word tags. parse splits the text into rows, reads
 * each row's leading line tags, rebuilds the row's text while turning word tags into word records,
 * then sorts the rows by time; the query methods only read the result. Untagged rows are returned,
 * untimed, only when no row is timed.
 */
package app.action;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 拆好的歌词：每行的开始时间和文字，逐字歌词另有每个字的开始、结束时间和在行里的位置。
 * 认 LRC 的 [mm:ss.xx] 行标签（一行可带多个）、[offset:±毫秒]，和增强 LRC 的 &lt;mm:ss.xx&gt; 逐字标签
 * （LyricsCodec.buildOutput 写出的就是这种）。
 */
public final class LyricLines {
    public static final Pattern LINE_TAG = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");
    public static final Pattern WORD_TAG = Pattern.compile("<(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?>");
    public static final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*\\]", Pattern.CASE_INSENSITIVE);
    public static final Pattern META_TAG = Pattern.compile("^\\[[A-Za-z#]+:.*\\]$");
    /** Splits text that has no line tags at all into plain, untimed lines. */
    public static final Pattern fallbackPattern = Pattern.compile("\\r\\n|\\r|\\n");

    /** 行开始时间（毫秒），没有时间的歌词全是 -1。 */
    public final long[] times;
    /** 行文字。 */
    public final String[] texts;
    /** 逐字：开始时间、结束时间（-1 = 不知道）、字在行文字里的起始位置；没有逐字的行为 null。 */
    public final long[][] wordTimes, wordEnds;
    public final int[][] charIndices;

    public LyricLines(long[] times, String[] texts, long[][] wordTimes, long[][] wordEnds, int[][] charIndices) {
        this.times = times;
        this.texts = texts;
        this.wordTimes = wordTimes;
        this.wordEnds = wordEnds;
        this.charIndices = charIndices;
    }

    /**
     * '[01:23.4]' gives 60000 + 23000 + 400 = 83400: a one-digit fraction counts tenths, two
     * digits count hundredths (.45 adds 450), three digits count milliseconds, and no fraction
     * adds 0.
     */
    public static long tagTime(Matcher m) {
        String f = m.group(3);
        long frac = f == null ? 0 : f.length() == 1 ? Long.parseLong(f) * 100 : f.length() == 2 ? Long.parseLong(f) * 10 : Long.parseLong(f);
        return Long.parseLong(m.group(1)) * 60000L + Long.parseLong(m.group(2)) * 1000L + frac;
    }

    public static LyricLines parse(String text) {
        ArrayList<Object[]> rows = new ArrayList<>();
        ArrayList<String> plain = new ArrayList<>();
        long offset = 0;
        if (text == null) text = "";
        // Only the first offset tag anywhere in the text counts; a value too long for a long
        // leaves the offset at 0. The offset is subtracted from every line and word time, so a
        // positive offset shows lyrics earlier.
        Matcher om = OFFSET_TAG.matcher(text);
        if (om.find()) {
            try { offset = Long.parseLong(om.group(1)); } catch (NumberFormatException ignored) {}
        }
        for (String raw : fallbackPattern.split(text)) {
            String row = raw.trim();
            if (row.startsWith("\uFEFF")) row = row.substring(1);
            if (row.isEmpty()) continue;
            Matcher m = LINE_TAG.matcher(row);
            ArrayList<Long> stamps = new ArrayList<>();
            int pos = 0;
            // Only tags packed together at the very start of the row count:
            // '[00:10.00][00:20.00]Hi' yields stamps 10000 and 20000 and later becomes two rows
            // with the same text. A tag further along ends the loop and stays in the body.
            while (m.find() && m.start() == pos) {
                stamps.add(tagTime(m));
                pos = m.end();
            }
            if (stamps.isEmpty()) {
                if (!META_TAG.matcher(row).matches()) plain.add(row);
                continue;
            }
            // Word tags: each one starts a word; the next tag, whatever follows it, ends that word.
            String body = row.substring(pos);
            StringBuilder sb = new StringBuilder();
            ArrayList<long[]> words = new ArrayList<>();
            Matcher w = WORD_TAG.matcher(body);
            int last = 0;
            long pending = -1;
            // Trace for '<00:01.00>He<00:01.50>llo': the first tag has an empty segment and only
            // sets pending to 1000; 'He' becomes word {1000, 1500, 0}; the tail 'llo' becomes
            // {1500, -1, 2}, with its end unknown. Text before the first tag gets no word record,
            // and a tag followed directly by another is replaced without producing one.
            while (w.find()) {
                String seg = body.substring(last, w.start());
                long t = tagTime(w) - offset;
                if (!seg.isEmpty()) {
                    if (pending >= 0) words.add(new long[]{pending, t, sb.length()});
                    sb.append(seg);
                }
                pending = t;
                last = w.end();
            }
            String tail = body.substring(last);
            if (!tail.isEmpty()) {
                if (pending >= 0) words.add(new long[]{pending, -1, sb.length()});
                sb.append(tail);
            }
            // Word offsets were counted in the untrimmed text, so they are shifted by the leading
            // whitespace and clamped into the line: in '  Hi' the lead is 2, and offset 2 becomes
            // 0. A blank row is dropped along with all its stamps.
            String full = sb.toString(), lineText = full.trim();
            if (lineText.isEmpty()) continue;
            int lead = full.indexOf(lineText);
            for (long[] wd : words) wd[2] = Math.min(Math.max(0, wd[2] - lead), lineText.length());
            for (long s : stamps) rows.add(new Object[]{Math.max(0, s - offset), lineText, words.isEmpty() ? null : words});
        }
        // Untimed result: all times are -1 and all word arrays are null, so hasTiming and isValid
        // report false.
        if (rows.isEmpty()) {
            int n = plain.size();
            long[] t = new long[n];
            java.util.Arrays.fill(t, -1);
            return new LyricLines(t, plain.toArray(new String[0]), new long[n][], new long[n][], new int[n][]);
        }
        rows.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
        int n = rows.size();
        long[] times = new long[n];
        String[] texts = new String[n];
        long[][] starts = new long[n][], ends = new long[n][];
        int[][] idx = new int[n][];
        for (int i = 0; i < n; i++) {
            Object[] r = rows.get(i);
            times[i] = (Long) r[0];
            texts[i] = (String) r[1];
            ArrayList<long[]> words = (ArrayList<long[]>) r[2];
            if (words == null) continue;
            starts[i] = new long[words.size()];
            ends[i] = new long[words.size()];
            idx[i] = new int[words.size()];
            for (int k = 0; k < words.size(); k++) {
                long[] wd = words.get(k);
                // Starts are clamped at 0. Any negative end, whether unknown or pushed below zero
                // by the offset, is stored as -1.
                starts[i][k] = Math.max(0, wd[0]);
                ends[i][k] = wd[1] < 0 ? -1 : Math.max(0, wd[1]);
                idx[i][k] = (int) wd[2];
            }
        }
        return new LyricLines(times, texts, starts, ends, idx);
    }

    public boolean isEmpty() {
        return texts.length == 0;
    }

    /** 行有时间。 */
    public boolean hasTiming() {
        return times.length > 0 && times[0] >= 0;
    }

    /** 至少一行有逐字时间。 */
    public boolean hasWordTiming() {
        for (int i = 0; i < texts.length; i++) if (hasLine(i)) return true;
        return false;
    }

    /** 第 i 行有逐字时间。 */
    public boolean hasLine(int i) {
        return i >= 0 && i < texts.length && wordTimes[i] != null && wordTimes[i].length > 0
                && charIndices[i] != null && wordEnds[i] != null;
    }

    public boolean isValid() {
        return !isEmpty() && hasTiming();
    }
}
