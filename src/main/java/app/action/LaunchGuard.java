package app.action;

import android.content.Context;

/** 启动护栏：记录都由 LauncherUtils 读写（launch_guard 偏好里的 pausedAt 和 events）。 */
public abstract class LaunchGuard {
    public static void record(Context context, String what) {
        LauncherUtils.recordLaunchEvent(context, what);
    }
}
