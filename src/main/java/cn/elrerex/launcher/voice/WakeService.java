/*
 * Promotes itself to a foreground service and hands work to the VoiceController. The first start
 * creates a low-importance channel if needed, posts an ongoing notification that opens the voice
 * page of SettingsActivity, and sets the static running flag; if going foreground throws, the
 * service stops itself. A successful start, and the destroy of a running service, post
 * VoiceTask(controller, 0) to the controller's handler. START_NOT_STICKY means the system does not
 * recreate the service after killing it.
 */
package cn.elrerex.launcher.voice;

import app.launcher.AppUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.settings.SystemCompat;

import app.voice.VoiceController;
import app.voice.VoiceTask;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.qcom.R;

public final class WakeService extends Service {

    private static final String WAKE_CHANNEL = "voice_wake";
    private static final int WAKE_NOTIF_ID = 32302;

    /**
     * Static state read outside the service: running turns true only after a successful foreground
     * start, and onDestroy clears both flags.
     */
    public static boolean running;
    public static boolean listening;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        listening = false;
        // Only the first start since the last destroy builds the notification; later starts just
        // post the task again.
        if (!running) {
            try {
                NotificationManager nm = getSystemService(NotificationManager.class);
                // The channel is created once; an existing channel keeps its settings.
                if (nm != null && nm.getNotificationChannel(WAKE_CHANNEL) == null) {
                    NotificationChannel ch = new NotificationChannel(WAKE_CHANNEL, "语音唤醒", NotificationManager.IMPORTANCE_LOW);
                    ch.setDescription("开着「在其他应用上也能唤醒」时挂着");
                    ch.setShowBadge(false);
                    ch.setSound(null, null);
                    ch.enableVibration(false);
                    nm.createNotificationChannel(ch);
                }
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
                PendingIntent open = PendingIntent.getActivity(this, 0,
                        new Intent(this, SettingsActivity.class).putExtra("category", "voice")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder nb = new Notification.Builder(this, WAKE_CHANNEL)
                        .setSmallIcon(R.drawable.ic_leaf).setContentTitle("野菜在听唤醒词")
                        .setContentText("可以在 高级功能 → 语音 里关掉").setContentIntent(open)
                        .setOngoing(true).setShowWhen(false).setCategory(Notification.CATEGORY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    SystemCompat.startForegroundService(this, nb.build());
                } else {
                    startForeground(WAKE_NOTIF_ID, nb.build());
                }
                running = true;
            } catch (Throwable e) {
                AppUtils.logWarning("唤醒常驻服务转前台失败: ", e, "YecaiVoice");
                running = false;
            }
        }
        if (!running) {
            stopSelf();
            return START_NOT_STICKY;
        }
        VoiceController controller = VoiceController.getInstance(this);
        if (running) {
            controller.wakeRestartCount = 0;
        }
        controller.handler.post(new VoiceTask(controller, 0));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // running is captured before being cleared, so the task is only posted when the service
        // had actually started.
        boolean was = running;
        running = false;
        listening = false;
        super.onDestroy();
        if (was) {
            VoiceController controller = VoiceController.getInstance(this);
            if (running) {
                controller.wakeRestartCount = 0;
            }
            controller.handler.post(new VoiceTask(controller, 0));
        }
    }
}
