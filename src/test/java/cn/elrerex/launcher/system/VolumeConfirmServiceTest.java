package cn.elrerex.launcher.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import app.launcher.ActionTask;
import cn.elrerex.launcher.YecaiApp;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Pressing the dialog's button needs sealed window nodes from the system's accessibility connection,
 * which Robolectric can't give; this checks the confirm window the launcher opens and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeConfirmServiceTest {

    @Test
    public void raisingTheVolumeOpensAShortConfirmWindowThatTheServiceScansAndAnInterruptCloses() {
        VolumeConfirmService s = Robolectric.setupService(VolumeConfirmService.class);
        // Connecting sets the static instance that the assertSame checks.
        s.onServiceConnected();
        assertSame(s, VolumeConfirmService.instance);
        AudioManager am = YecaiApp.instance.getSystemService(AudioManager.class);

        // The volume is already there: no window.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // The deadline is reset, so a 0 afterwards means no window was opened.
        VolumeConfirmService.confirmDeadline = 0;
        new ActionTask(am, 9, 15, 60, false).run();
        assertEquals(0, VolumeConfirmService.confirmDeadline);

        // Raised by the launcher: a 6 s window, with the scans posted inside it.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // The time is read before the task runs. The paused looper's clock does not move until
        // idleFor, so the deadline is exactly now + 6000.
        long now = SystemClock.uptimeMillis();
        new ActionTask(am, 9, 15, 60, false).run();
        assertEquals(now + 6000, VolumeConfirmService.confirmDeadline);
        assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Four seconds falls inside the 6 s window, so the scans posted in it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        s.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));

        // An interrupt closes the window at once by setting the deadline back to 0.
        s.onInterrupt();
        assertEquals(0, VolumeConfirmService.confirmDeadline);
        // Destroying the service clears the static instance.
        s.onDestroy();
        assertEquals(null, VolumeConfirmService.instance);
    }
}
