package app.launcher;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Crash reports: written on an uncaught exception, sent on the next start (TaskHandler kind 0). */
public abstract class App {
    /** In device-protected storage when there is one, so reports can be written before unlock. */
    public static File crashDir(Context context) {
        Context ctx = context.getApplicationContext();
        try {
            // Where this call is missing or fails, the app context's own files dir is used
            // instead.
            ctx = ctx.createDeviceProtectedStorageContext();
        } catch (Throwable ignored) {
        }
        return new File(ctx.getFilesDir(), "crash");
    }

    public static void writeCrashReport(Context context, Thread thread, Throwable throwable) throws Exception {
        // A rethrow of the same throwable is not written again.
        if (!CrashReporter.reported.add(throwable)) return;
        File dir = crashDir(context);
        // If the directory cannot be made the report is dropped, and the throwable stays marked as
        // reported.
        if (!dir.exists() && !dir.mkdirs()) return;
        long now = System.currentTimeMillis();
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(now))
                + " 2.1.7（130） " + Build.MODEL + " 安卓 " + Build.VERSION.RELEASE
                + "\n线程 " + thread.getName() + "，界面 " + CrashReporter.liveActivities
                + "\n" + Log.getStackTraceString(throwable);
        // The file name is the write time in milliseconds, so reports sort by time; two written in
        // the same millisecond share one name.
        LyricCache.writeText(new File(dir, now + ".txt"), text);
    }
}
