package app.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;

/**
 * 地图刚被拉起时先发的请求可能丢：高德报「启动完成」（KEY_TYPE 10019、EXTRA_STATE 1）时再发一次。
 * 一次性，收到或超时（run）就注销自己。
 */
public final class MapReadyReceiver extends BroadcastReceiver implements Runnable {
    public final Context context;
    public final Runnable action;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean finished;

    public MapReadyReceiver(Context context, Runnable action) {
        this.context = context;
        this.action = action;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (finished) return;
        BaseBundle b = intent.getExtras();
        if (b == null || NaviCache.toInt(b.get("KEY_TYPE")) != 10019 || NaviCache.toInt(b.get("EXTRA_STATE")) != 1) return;
        finish();
        NavLog.append("  高德启动完成，再发一次");
        action.run();
    }

    @Override
    public void run() {
        finish();
    }

    public void finish() {
        if (finished) return;
        finished = true;
        handler.removeCallbacks(this);
        try { context.unregisterReceiver(this); } catch (Throwable ignore) {}
    }
}
