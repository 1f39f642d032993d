/*
 * Posted by VolumeController.adjustVolume 350 ms after a direct adjustment, carrying the volume
 * read before it. run compares the current music volume with that value and hands the same
 * direction and step count to sendVolumeKey.
 */
package app.action;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

/** 系统音量没有变化时改用按键下发；成功后记下当前固件指纹，以后直接走按键。 */
public final class VolumeRetry implements Runnable {
    public final AudioManager audioManager;
    public final int initialVolume;
    public final Context context;
    public final int direction;
    public final int maxSteps;

    public VolumeRetry(AudioManager audioManager, int initialVolume, Context context, int direction, int maxSteps, int unused) {
        this.audioManager = audioManager;
        this.initialVolume = initialVolume;
        this.context = context;
        this.direction = direction;
        this.maxSteps = maxSteps;
    }

    @Override
    public final void run() {
        int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Any change at all, even one step out of three, means no keys are sent and nothing is
        // stored.
        if (vol == initialVolume && VolumeController.sendVolumeKey(context, direction, maxSteps)) {
            context.getApplicationContext().getSharedPreferences("car_volume", 0).edit()
                    .putString("locked_fp", Build.FINGERPRINT).apply();
        }
    }
}
