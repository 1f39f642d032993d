package cn.elrerex.launcher.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import app.launcher.LauncherTask2;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;

/**
 * Boot broadcasts: the ball, the "boot" triggers and the home screen start once per boot
 * (LauncherTask2 case 3); a locked boot starts home once the user unlocks (case 2).
 */
public final class BootReceiver extends BroadcastReceiver {
    /** Boot count of the boot already handled, -1 for none. */
    public static int lastBootId = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        YecaiApp app = YecaiApp.instance;
        if (app == null) return;
        int bootId;
        try {
            bootId = Settings.Global.getInt(context.getContentResolver(), "boot_count");
        } catch (Throwable t) {
            // Without the boot_count setting, the boot's wall-clock start in minutes identifies
            // the boot. It stays the same for every broadcast of one boot unless the clock is
            // changed in between.
            bootId = (int) ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60000L);
        }
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())) {
            // A locked boot only queues the unlock start (case 2), and only before init. It leaves
            // lastBootId alone, so the later BOOT_COMPLETED still runs case 3.
            if (!app.initialized) app.pendingTasks.add(new LauncherTask2(app, 2));
            return;
        }
        // BOOT_COMPLETED and QUICKBOOT_POWERON can both arrive for one boot.
        if (bootId == lastBootId) return;
        lastBootId = bootId;
        LauncherTask2 task = new LauncherTask2(app, 3);
        // Once the app is initialized, case 3 runs on the main thread; before that it waits in
        // pendingTasks.
        if (app.initialized) new Handler(Looper.getMainLooper()).post(task);
        else app.pendingTasks.add(task);
    }

    /** Brings up the home screen after boot or unlock. */
    public static void handleBoot(YecaiApp app, String reason) {
        Log.i("YecaiBoot", "开机拉起桌面：" + reason);
        try {
            app.startActivity(new Intent(app, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            Log.w("YecaiBoot", "拉不起桌面: " + t);
        }
    }
}
