package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StallWatchdogTest {

    @After
    public void tearDown() {
        StallWatchdog.prefs = null;
    }

    private static SharedPreferences trail() {
        // Where YecaiApp.onCreate keeps the trail.
        return StallWatchdog.prefs = RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext()
                .getSharedPreferences("freeze_trail", 0);
    }

    @Test
    public void stallsEndUpInTheReportWithWhereTheMainThreadStood() {
        SharedPreferences p = trail();
        long t = System.currentTimeMillis() - 60_000;
        String stack = StallWatchdog.formatStack(new StackTraceElement[]{
                new StackTraceElement("com.example.Db", "query", "Db.java", 42)});
        StallWatchdog.recordStall(t, -1L, stack);
        StallWatchdog.recordStall(t, 12_400L, stack); // the same stall, now over
        String report = StallWatchdog.buildLastBootReport();
        assertTrue(report, report.startsWith("\n野菜脚印（死机前在干什么）：\n  上次开机：没有记录\n  这次开机：\n"));
        assertTrue(report, report.contains(" 起 12 秒，卡在：\n    com.example.Db.query:42\n"));
        assertFalse(report, report.contains("没缓过来"));
    }

    @Test
    public void onlyTheLastThreeStallsAreKeptAndBrokenOnesSkipped() {
        SharedPreferences p = trail();
        for (int i = 1; i <= 5; i++) StallWatchdog.recordStall(i * 1000L, -1L, null);
        assertEquals("3000|-1|\u00014000|-1|\u00015000|-1|", p.getString("stalls", ""));
        p.edit().putString("stalls", "x|y|z\u00016000|-1|").putString("busy", "读歌词").putLong("busyAt", 1L)
                .putInt("restarts", 2).commit();
        String prev = StallWatchdog.snapshot(p, true);
        assertTrue(prev, prev.startsWith("  上次开机：\n    野菜进程重启过 2 次\n    停在读歌词（"));
        assertTrue(prev, prev.contains(" 开始，没做完）\n"));
        assertEquals(1, prev.split("主线程卡住", -1).length - 1);
        assertTrue(prev, prev.contains("到最后都没缓过来"));
        assertEquals("", StallWatchdog.snapshot(
                RuntimeEnvironment.getApplication().getSharedPreferences("empty_trail", 0), true));
        StallWatchdog.prefs = null;
        assertEquals("", StallWatchdog.buildLastBootReport());
    }
}
