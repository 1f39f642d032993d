/*
 * Turns lyric data into text in two steps. decodeKrc and decodeEncryptedLyrics check a container
 * header, XOR with a key, and inflate with inflate, in different orders, then return the text.
 * convertLyrics reads a rate value from the text and uses its two digits to turn each line's coded
 * tag pairs into word start and end times. buildOutput then sorts the lines and writes them as
 * time-tagged text through formatTime. Every public method returns null on failure rather than
 * throwing for the cases it checks.
 */
package app.action;

import app.launcher.SortComparator;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

/**
 * Every member is static, so the class is used only through its static methods and constants.
 */
public abstract class LyricsCodec {
    public static final Pattern LINE_BREAK_PATTERN = Pattern.compile("");
    public static final Pattern TAG_SPLIT_PATTERN = Pattern.compile("");

    static {
        // compiled without keeping the result
        Pattern.compile("");
    }

    public static final Pattern LINE_PATTERN = Pattern.compile("");
    public static final Pattern TAG_PATTERN = Pattern.compile("");
    public static final Pattern RATE_PATTERN = Pattern.compile("");
    public static final byte[] KRC_KEY = {};
    /** A KRC row: [line start ms,line length ms] followed by its words. */
    public static final Pattern linePattern = Pattern.compile("^\\[(\\d+),(\\d+)\\](.*)$");
    /** A KRC word tag <offset from line start ms,length ms,0>; the word's text follows it. */
    public static final Pattern wordPattern = Pattern.compile("<(\\d+),(\\d+),\\d+>");
    public static final byte[] XOR_KEY = "".getBytes(StandardCharsets.US_ASCII);

    /**
     * At least five bytes are needed: the four-byte magic plus one payload byte. Any mismatch or
     * inflate failure yields null.
     */
    public static String decodeKrc(byte[] data) {
        if (data != null && data.length >= 5) {
            // "krc1" magic header
            if (data[0] == 'k') {
                if (data[1] == 'r') {
                    if (data[2] == 'c') {
                        if (data[3] == '1') {
                            // The payload excludes the magic, and byte i of the payload uses key
                            // byte i % 16. For example, payload byte 17 is XORed with key byte 1.
                            byte[] encoded = new byte[data.length - 4];

                            for (int i = 0; i < encoded.length; ++i) {
                                encoded[i] = (byte) (data[i + 4] ^ KRC_KEY[i % 16]);
                            }

                            byte[] lyrics = inflate(encoded);
                            if (lyrics == null) {
                                return null;
                            }
                            String xml = new String(lyrics, StandardCharsets.UTF_8);
                            // Only one character is removed, however long the checked prefix is.
                            if (xml.startsWith("")) {
                                xml = xml.substring(1);
                            }

                            return xml;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds the end of the header, checks it, inflates the body, decodes it as MIME Base64, XORs
     * it with the repeating key and decodes the result with a named charset.
     */
    public static String decodeEncryptedLyrics(byte[] data) {
        if (data == null) {
            return null;
        }

        byte[] encoded;

        // find the end of the header block (CRLF CRLF), or -1 if absent
        int headerLength = 0;
        while (true) {
            // The scan stops once fewer than four bytes remain, so the four-byte check never reads
            // past the end. With a length of 10, the last start index tried is 6.
            if (headerLength + 3 >= data.length) {
                headerLength = -1;
                break;
            }
            if (data[headerLength] == 0x0D && data[headerLength + 1] == 0x0A) {
                if (data[headerLength + 2] == 0x0D && data[headerLength + 3] == 0x0A) {
                    headerLength += 4;
                    break;
                }
            }
            ++headerLength;
        }

        // A header that ends exactly at the last byte leaves no body, so that input is rejected as
        // well.
        if (headerLength >= 0 && headerLength < data.length) {
            String header = new String(data, 0, headerLength, StandardCharsets.US_ASCII);
            if (header.contains("")) {
                if (header.contains("")) {
                    byte[] inflated = inflate(Arrays.copyOfRange(data, headerLength, data.length));
                    if (inflated == null) {
                        return null;
                    }

                    try {
                        // The MIME decoder skips line separators. Input it cannot decode throws
                        // IllegalArgumentException, which becomes null.
                        encoded = Base64.getMimeDecoder().decode(new String(inflated, StandardCharsets.US_ASCII).trim());
                    } catch (IllegalArgumentException ignored) {
                        return null;
                    }

                    byte[] decoded = new byte[encoded.length];

                    for (int i = 0; i < encoded.length; ++i) {
                        decoded[i] = (byte) (encoded[i] ^ XOR_KEY[i % XOR_KEY.length]);
                    }

                    return new String(decoded, Charset.forName(""));
                }
            }
        }

        return null;
    }

    /**
     * Returns null if there is no rate match, the rate does not parse, either rate digit is not
     * positive, or no line yields a word.
     */
    public static String convertLyrics(String raw) {
        Matcher metaMatcher = RATE_PATTERN.matcher(raw);
        if (!metaMatcher.find()) {
            return null;
        }

        int rateValue;
        try {
            // The group is read in base 8. "25" gives 21, so natural is 2 and stretch is 1. The
            // digits 8 and 9 make the parse fail.
            rateValue = Integer.parseInt(metaMatcher.group(1), 8);
        } catch (NumberFormatException ignored) {
            return null;
        }

        long natural = (long) (rateValue / 10);
        long stretch = (long) (rateValue % 10);
        if (natural > 0L) {
            if (stretch > 0L) {
                ArrayList sequence = new ArrayList();
                Iterator lines = splitLines(raw).iterator();

                // This loop ends only through the return when the lines run out. Lines that do not
                // match are skipped.
                while (true) {
                    Matcher lineMatcher;
                    do {
                        if (!lines.hasNext()) {
                            return buildOutput(sequence);
                        }

                        lineMatcher = LINE_PATTERN.matcher((String) lines.next());
                    } while (!lineMatcher.matches());

                    // The fraction is scaled to milliseconds by its length: "5" and "50" both give
                    // 500, and three or more digits are used as they are.
                    String rateSection = lineMatcher.group(3);
                    long fraction;
                    if (rateSection == null) {
                        fraction = 0L;
                    } else if (rateSection.length() == 1) {
                        fraction = Long.parseLong(rateSection) * 100L;
                    } else if (rateSection.length() == 2) {
                        fraction = Long.parseLong(rateSection) * 10L;
                    } else {
                        fraction = Long.parseLong(rateSection);
                    }

                    // Groups 1, 2 and 3 give 1, 2 and 500, which produce 60000 + 2000 + 500 =
                    // 62500.
                    long timestamp = Long.parseLong(lineMatcher.group(1)) * 60000L
                            + Long.parseLong(lineMatcher.group(2)) * 1000L
                            + fraction;

                    PendingQueue queue = new PendingQueue(timestamp);
                    Iterator tags = parseTags(lineMatcher.group(4), TAG_PATTERN).iterator();

                    while (tags.hasNext()) {
                        String[] tagData = (String[]) tags.next();
                        long start = Long.parseLong(tagData[0]);
                        long end = Long.parseLong(tagData[1]);

                        // The sum of the pair gives the offset and the difference gives the
                        // duration. With natural 2, stretch 1 and values 900 and 100, the offset
                        // is 1000/4 = 250 and the duration is 800/2 = 400, so the word covers
                        // timestamp+250 to timestamp+650. Integer division truncates.
                        long startOffset = (start + end) / (2L * natural);
                        long duration = (start - end) / (2L * stretch);

                        if (startOffset >= 0L && duration >= 0L) {
                            queue.items.add(new TimeRange(timestamp + startOffset, startOffset + timestamp + duration, tagData[2]));
                        }
                    }

                    // A line with no valid word is left out entirely.
                    if (!queue.items.isEmpty()) {
                        sequence.add(queue);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Inflates a zlib stream. Returns null on an exception, on empty output, or once the output
     * passes 2 MiB.
     */
    public static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();

        byte[] result;
        try {
            inflater.setInput(data);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];

            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // A zero count with more input or a dictionary needed ends the loop instead of
                // spinning, so a truncated stream returns the output gathered so far.
                if (count == 0) {
                    if (inflater.needsInput() || inflater.needsDictionary()) {
                        break;
                    }
                }

                output.write(buffer, 0, count);
                // refuse output larger than 2 MiB
                if (output.size() > 2097152) {
                    return null;
                }
            }

            result = output.size() > 0 ? output.toByteArray() : null;
        } catch (Exception ignored) {
            return null;
        } finally {
            // Releases the inflater's native memory on every path, including the early return.
            inflater.end();
        }
        return result;
    }

    /**
     * Each piece is trimmed, and empty pieces stay in the list. String.split drops trailing empty
     * pieces.
     */
    public static ArrayList splitLines(String raw) {
        ArrayList lines = new ArrayList();

        String line;
        for (String line2 : raw.split("")) {
            line = line2.trim();
            lines.add(line);
        }

        return lines;
    }

    /**
     * Negative values clamp to zero. Minutes are not wrapped at 60, so 62500 yields 1, 2 and 500.
     */
    public static String formatTime(long millis) {
        millis = Math.max(0L, millis);
        return String.format(Locale.ROOT, "", millis / 60000L, millis / 1000L % 60L, millis % 1000L);
    }

    /**
     * Pairs each match's groups 1 and 2 with the text between that match's end and the next
     * match's start. Text before the first match is dropped, and a tag followed by no text
     * produces no entry.
     */
    public static ArrayList parseTags(String content, Pattern pattern) {
        ArrayList tags = new ArrayList();
        Matcher matcher = pattern.matcher(content);

        String id;
        String value;
        int refIndex = -1;
        id = null;
        value = null;
        int start;
        while (matcher.find()) {
            if (id != null) {
                start = matcher.start();
                if (start > refIndex) {
                    tags.add(new String[]{id, value, content.substring(refIndex, start)});
                }
            }

            id = matcher.group(1);
            value = matcher.group(2);
            refIndex = matcher.end();
        }

        if (id != null) {
            if (refIndex < content.length()) {
                tags.add(new String[]{id, value, content.substring(refIndex)});
            }
        }

        return tags;
    }

    /**
     * Sorts the queues in place, then writes each one as its line time followed by each word's
     * start tag and label. An extra tag marks a gap when the previous word ended before this one
     * starts.
     */
    public static String buildOutput(ArrayList sequence) {
        if (sequence.isEmpty()) {
            return null;
        } else {
            sequence.sort(new SortComparator(17));
            StringBuilder result = new StringBuilder();
            Iterator queueIterator = sequence.iterator();

            while (queueIterator.hasNext()) {
                PendingQueue queue = (PendingQueue) queueIterator.next();
                result.append('[').append(formatTime(queue.time)).append(']');
                long previous = -1L;
                Iterator timeIterator = queue.items.iterator();

                while (timeIterator.hasNext()) {
                    TimeRange entry = (TimeRange) timeIterator.next();
                    if (previous >= 0L && previous < entry.start) {
                        result.append('<').append(formatTime(previous)).append('>');
                    }

                    result.append('<').append(formatTime(entry.start)).append('>');
                    // Angle brackets in labels become look-alike marks, so a label cannot be read
                    // as a time tag.
                    String label = entry.label.replace('<', '‹').replace('>', '›');
                    result.append(label);
                    previous = entry.end;
                }

                // The closing tag carries the last word's end. Queues coming from convertLyrics
                // are never empty, so previous has been set by then.
                result.append('<').append(formatTime(previous)).append("");
            }
            return result.toString();
        }
    }
}
