/*
 * Checks how DropBoxFormatter turns a system dropbox entry into a short report excerpt. The choice
 * depends on the entry tag and the given process name. ANR, tombstone, kernel log and crash
 * entries each keep only certain lines, with two spaces of indent and two more for lines that were
 * indented. Tags it does not handle, such as SYSTEM_BOOT, give an empty string, and an entry with
 * no text throws an IOException. truncate caps a long excerpt with an end marker, and clip
 * shortens one string.
 */
package dropbox.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.DropBoxManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DropBoxFormatterTest {

    /**
     * Wraps the text in an entry stamped with time 1000 and passes null as the first argument,
     * which these tests leave unused.
     */
    private static String read(String tag, String text, String process) throws Exception {
        return DropBoxFormatter.readEntry(null, tag, new DropBoxManager.Entry(tag, 1000L, text), process);
    }

    @Test
    public void anrEntryKeepsHeaderCpuAndTheTargetMainStack() throws Exception {
        // The Flags line, the "noise" line, the pid banner and the Binder thread are all absent
        // from the expected output below.
        String anr = "Process: com.example.player\nFlags: 0x1\nSubject: Input dispatching timed out\n\n"
                + "CPU usage from 0ms to 5000ms later:\n  80% 1234/com.example.player: 70% user\n  5% 1/init: 1% user\nnoise\n"
                + "----- pid 1234 at 2026-01-01 -----\n"
                + "\"main\" prio=5 tid=1 Blocked\n  at com.example.Player.lock(Player.java:10)\n  at android.os.Looper.loop(Looper.java:1)\n\n"
                + "\"Binder:1\" prio=5 tid=9 Native\n  at x.y(z)\n";
        String out = read("data_app_anr", anr, "com.example.player");
        // Header lines come out with two spaces of indent. Lines indented in the entry get four,
        // so "  80% ..." becomes "    80% ...".
        assertEquals("  Process: com.example.player\n  Subject: Input dispatching timed out\n"
                + "  CPU usage from 0ms to 5000ms later:\n    80% 1234/com.example.player: 70% user\n    5% 1/init: 1% user\n"
                + "  \"main\" prio=5 tid=1 Blocked\n    at com.example.Player.lock(Player.java:10)\n    at android.os.Looper.loop(Looper.java:1)\n", out);
        // Another process's ANR ends at its first process dump.
        String other = read("data_app_anr", anr, "com.example.other");
        // The stack is kept only for the named process. With another name, output stops before the
        // first thread dump.
        assertFalse(other.contains("\"main\""));
        assertTrue(other.startsWith("  Process: com.example.player\n"));
    }

    @Test
    public void tombstoneKeepsSignalAndFramesWithoutBuildIds() throws Exception {
        String t = "pid: 42, tid: 42, name: foo  >>> /system/bin/foo <<<\nsignal 11 (SIGSEGV), code 1\nregisters\n"
                + "backtrace:\n  #00 pc 000123  /system/lib64/libc.so (abort+12) (BuildId: 0abc12)\n  #01 pc 000456  /system/bin/foo\n\nafter\n";
        // The registers line and everything after the blank line that ends the backtrace are
        // dropped. The BuildId suffix is cut from frame #00.
        assertEquals("  pid: 42, tid: 42, name: foo  >>> /system/bin/foo <<<\n  signal 11 (SIGSEGV), code 1\n  backtrace:\n"
                + "    #00 pc 000123  /system/lib64/libc.so (abort+12)\n    #01 pc 000456  /system/bin/foo\n",
                read("SYSTEM_TOMBSTONE", t, null));
        // Any tag the formatter does not handle produces no excerpt.
        assertEquals("", read("SYSTEM_BOOT", "anything", null));
    }

    @Test
    public void kernelLogMergesRepeatsAndKeepsEarlyKeywordLines() throws Exception {
        StringBuilder k = new StringBuilder("Boot: 1\n\n[    1.000] watchdog: bark\n");
        // Adds thirty timestamped lines numbered 0 to 29, which is more than the tail that is
        // kept.
        for (int i = 0; i < 30; i++) k.append("[    2.").append(100 + i).append("] line ").append(i).append('\n');
        k.append("[    3.000] same\n[    3.500] same\n");
        String out = read("SYSTEM_LAST_KMSG", k.toString(), null);
        // Early lines that contain a keyword, such as the watchdog line, are listed first under
        // this heading.
        assertTrue(out.startsWith("  —— 前面的关键行 ——\n  "));
        assertTrue(out.contains("watchdog: bark"));
        assertFalse(out.contains("line 4\n"));
        assertTrue(out.contains("line 29"));
        // Counts occurrences of "same": the two consecutive repeats with different timestamps are
        // merged into one.
        assertEquals(1, out.split("same", -1).length - 1);
    }

    @Test
    public void crashEntryKeepsTheExceptionAndFramesOnlyForTheTargetProcess() throws Exception {
        String crash = "Process: com.example.player\nPID: 1234\n\njava.lang.IllegalStateException: bad\n"
                + "\tat com.example.Player.play(Player.java:5)\n\tat android.os.Looper.loop(Looper.java:1)\n"
                + "Caused by: java.io.IOException: gone\n\t... 2 more\n";
        // For the target process the frames are kept, tabs become four spaces, and the "... 2
        // more" line is dropped.
        assertEquals("  Process: com.example.player\n    java.lang.IllegalStateException: bad\n"
                + "    at com.example.Player.play(Player.java:5)\n    at android.os.Looper.loop(Looper.java:1)\n"
                + "    Caused by: java.io.IOException: gone\n", read("data_app_crash", crash, "com.example.player"));
        // With no process name only the exception and cause lines are kept, without frames.
        assertEquals("  Process: com.example.player\n    java.lang.IllegalStateException: bad\n"
                + "    Caused by: java.io.IOException: gone\n", read("data_app_crash", crash, null));
        // An entry without a payload is a read failure.
        try {
            // This Entry constructor takes no text, so the entry has no payload to read.
            DropBoxFormatter.readEntry(null, "data_app_crash", new DropBoxManager.Entry("data_app_crash", 1L), null);
            org.junit.Assert.fail();
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void longExcerptsAreClippedAndTruncated() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7000; i++) sb.append('x');
        // 7000 characters is long enough to be cut, and the result ends with a line marking the
        // cut.
        assertTrue(DropBoxFormatter.truncate(sb).endsWith("\n  …（截断）\n"));
        // clip caps a single string at 201 characters.
        assertEquals(201, DropBoxFormatter.clip(sb.toString()).length());
    }
}
