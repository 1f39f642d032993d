package app.action;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import app.launcher.AppUtils;
import app.shell.ResizeCompat;
import app.sysinfo.HelpUpdateTask;
import cn.elrerex.launcher.system.KeyMapService;

/**
 * Raises or lowers music volume by one of two routes. adjustVolume limits the step count to 1 to
 * 20. When isVolumeLocked reports that volume should go through keys, it sends key events through
 * sendVolumeKey. Otherwise it adjusts the music stream through AudioManager and, 350 ms later, a
 * VolumeRetry checks that the level moved. All delayed work runs on one main-looper handler.
 */
public abstract class VolumeController {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 通过音量键下发调节：第一次立即发送，其余每隔 160ms 补发一次。 */
    public static boolean sendVolumeKey(Context context, int direction, int steps) {
        int keyCode = direction > 0 ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
        long now = SystemClock.uptimeMillis();
        // The key is added to keyTracker before dispatch is tried, whatever the dispatch result.
        KeyMapService.keyTracker.addEntry(keyCode, now, now);
        // If the first key cannot be dispatched, no repeats are queued and false lets the caller
        // fall back to AudioManager. Example: steps 3 sends one key now and posts two more at 160
        // and 320 ms.
        if (!ResizeCompat.tryDispatch(keyCode, now, context)) return false;
        for (int i = 1; i < steps; i++) {
            mainHandler.postDelayed(new HelpUpdateTask(context, keyCode, 1), i * 160L);
        }
        return true;
    }

    /** 调音量
     *  direction > 0 加、否则减；steps 为调节的级数，最后一级显示系统音量界面 */
    public static void adjustVolume(Context context, int direction, int steps) {
        Context appContext = context.getApplicationContext();
        // Example: steps 0 becomes 1 and steps 50 becomes 20.
        int n = Math.max(1, Math.min(20, steps));
        // A failed key dispatch falls through to the AudioManager route instead of returning.
        if (isVolumeLocked(appContext) && sendVolumeKey(appContext, direction, n)) return;
        AudioManager am = appContext.getSystemService(AudioManager.class);
        if (am == null) return;
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int before = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int last = n - 1;
        for (int i = 0; i < n; i++) {
            int dir = direction > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
            try {
                // Only the last step shows the system volume UI, so a multi-step change shows it
                // once. A failing step is logged and the loop goes on.
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, i == last ? AudioManager.FLAG_SHOW_UI : 0);
            } catch (Throwable e) {
                AppUtils.logWarning("调系统音量失败: ", e, "LauncherVolume");
            }
        }
        // No retry is posted when the volume already sat at the limit, since an unchanged level
        // there says nothing about whether direct adjustment works.
        if (direction > 0 ? before >= max : before <= 0) return;
        mainHandler.postDelayed(new VolumeRetry(am, before, appContext, direction, n, max), 350L);
    }

    /** 是否应改走音量键：手动设置、固件指纹已记录，或系统音量固定时返回 true */
    public static boolean isVolumeLocked(Context context) {
        Context appContext = context.getApplicationContext();
        boolean manualLock = 1 == appContext.getSharedPreferences("car_volume", 0).getInt("mode", 0);
        // A fingerprint saved by VolumeRetry applies only to this exact build, so a build with a
        // new fingerprint goes back to AudioManager unless the manual mode or a fixed volume
        // applies.
        if (manualLock || Build.FINGERPRINT.equals(context.getApplicationContext().getSharedPreferences("car_volume", 0).getString("locked_fp", ""))) return true;
        AudioManager am = context.getSystemService(AudioManager.class);
        if (am != null && am.isVolumeFixed()) return true;
        return false;
    }
}
