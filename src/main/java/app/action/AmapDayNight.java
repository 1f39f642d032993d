/*
 * Shares a main-thread handler and a volatile listener, so a day/night report from any thread
 * reaches the current UI task.
 */
package app.action;

import android.os.Handler;
import android.os.Looper;

import app.launcher.ActionRunnable3;

/** 高德报来昼夜切换（37 白天 / 38 黑夜）时要通知的界面任务（没有就不通知）。 */
public abstract class AmapDayNight {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static volatile ActionRunnable3 listener;
}
