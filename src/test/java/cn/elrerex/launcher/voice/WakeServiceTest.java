/*
 * Starts the wake-word service and checks its foreground notification and its channel. The service
 * then runs a posted check, and when voice use is refused it stops itself. Here voice is refused
 * because no user is logged in. The static running and listening flags follow the service's life,
 * and running turns false only when it is destroyed.
 */
package cn.elrerex.launcher.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.voice.VoiceController;
import cn.elrerex.launcher.YecaiApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WakeServiceTest {

    @Test
    public void theWakeServiceGoesForegroundAndIsStoppedAgainWhileVoiceIsRefused() {
        YecaiApp app = (YecaiApp) RuntimeEnvironment.getApplication();
        // The explicit intent is passed on to onStartCommand, as a real start would pass it.
        ServiceController<WakeService> sc = Robolectric.buildService(WakeService.class, new Intent(app, WakeService.class));
        WakeService service = sc.create().startCommand(0, 1).get();

        // The flag is set while the service is created and started.
        assertTrue(WakeService.running);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("野菜在听唤醒词", n.extras.getString(Notification.EXTRA_TITLE));
        // The channel must exist before the notification can be shown on it.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("voice_wake"));

        // The posted check finds voice refused here (logged out, no membership), so the service is stopped.
        assertEquals("语音要先登录", VoiceController.getInstance(app).checkPermissionError());
        // Runs the check the service posted, which is what asks the service to stop.
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(WakeService.class.getName(), stopped.getComponent().getClassName());
        // A refused check means it never starts listening.
        assertFalse(WakeService.listening);

        sc.destroy();
        // The running flag is cleared only in onDestroy, not by the stop request.
        assertFalse(WakeService.running);
    }
}
