/*
 * Shows a long Toast from any thread by posting it to the main looper, using the application
 * context.
 */
package app.action;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** 给车友的一句提示（长 Toast，回主线程弹）。 */
public abstract class Notices {
    public static void show(Context context, String text) {
        Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, text, Toast.LENGTH_LONG).show());
    }
}
