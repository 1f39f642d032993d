/*
 * Callback that stores a non-null string result, prefixed with the captured time and code, as the
 * single killTrace entry in the launch_guard preferences.
 */
package app.action;

import android.content.Context;

import app.net.ResultCallback;

/**
 * 杀进程轨迹写入器：把结果以 时间戳|码|描述 写进 launch_guard 的 killTrace。
 */
public final class KillTraceWriter implements ResultCallback {
    public final Context context;
    public final long timeMillis;
    public final int code;

    public KillTraceWriter(int code, long timeMillis, Context context) {
        this.context = context;
        this.timeMillis = timeMillis;
        this.code = code;
    }

    @Override
    public final void accept(Object result) {
        String description = (String) result;
        if (description != null) {
            // apply() writes asynchronously, and each call overwrites the same key, so only the
            // latest trace is kept.
            context.getApplicationContext().getSharedPreferences("launch_guard", 0).edit()
                    .putString("killTrace", timeMillis + "|" + code + "|" + description).apply();
        }
    }
}
