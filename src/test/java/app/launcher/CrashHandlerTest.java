/*
 * Tests CrashHandler, which writes an uncaught exception to a report file under App.crashDir and
 * then forwards it to the handler passed to its constructor. A lambda in each test records what is
 * forwarded, so the test can check the file count and the forwarding on their own.
 * CrashReporter.liveActivities is a shared static list named in the report header, so the first
 * test clears it when done.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.DeadSystemException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CrashHandlerTest {

    /**
     * listFiles returns null when the directory does not exist yet, and the empty array keeps the
     * length checks valid before any report is written.
     */
    private static File[] reports(Application app) {
        File[] f = App.crashDir(app).listFiles();
        return f == null ? new File[0] : f;
    }

    @Test
    public void uncaughtExceptionIsWrittenOnceAndPassedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Throwable> passed = new ArrayList<>();
        CrashHandler handler = new CrashHandler(app, (t, e) -> passed.add(e));
        CrashReporter.liveActivities.add("HomeActivity");
        Thread thread = new Thread("yecai-worker");
        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("cause"));
        handler.uncaughtException(thread, crash);
        handler.uncaughtException(thread, crash); // rethrown: not written again
        File[] files = reports(app);
        // Two calls with the same throwable give one file but two forwards, as the later assertion
        // on passed shows.
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        // The header is a newline, the thread name, the live activities in brackets, then the
        // exception's toString; the cause follows as a "Caused by:" line.
        assertTrue(text, text.contains("\n线程 yecai-worker，界面 [HomeActivity]\njava.lang.RuntimeException: boom"));
        assertTrue(text, text.contains("Caused by: java.lang.IllegalStateException: cause"));
        assertEquals(2, passed.size());
        CrashReporter.liveActivities.clear();
    }

    @Test
    public void noReportWhenSwitchedOffOrTheSystemDied() {
        Application app = RuntimeEnvironment.getApplication();
        List<Throwable> passed = new ArrayList<>();
        CrashHandler handler = new CrashHandler(app, (t, e) -> passed.add(e));
        // A cause chain holding DeadSystemException writes nothing. The "on" flag set false in the
        // device-protected "crash" prefs also writes nothing. Both exceptions are still forwarded,
        // so passed has 2.
        handler.uncaughtException(Thread.currentThread(), new RuntimeException(new DeadSystemException()));
        app.createDeviceProtectedStorageContext().getSharedPreferences("crash", 0).edit().putBoolean("on", false).commit();
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("off"));
        assertEquals(0, reports(app).length);
        assertEquals(2, passed.size());
    }
}
