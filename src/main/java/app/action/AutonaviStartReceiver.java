/*
 * Waits for the map app to report its start state over a broadcast and settles the outcome once,
 * through finish. A state-1 report finishes with a retry. A state-49 report only marks a cold
 * start, so when run fires as the timeout it retries only if a cold start was seen.
 */
package app.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;

/** 等高德报告启动状态：报了启动完成就补发一次请求，超时则按是否冷启动决定；finish 只生效一次。 */
public final class AutonaviStartReceiver extends BroadcastReceiver implements Runnable {
    public final Context context;
    public final Runnable fallback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean done, coldStart;

    public AutonaviStartReceiver(Context ctx, Runnable fb) {
        context = ctx;
        fallback = fb;
    }

    /** 幂等：首次调用生效。retry=true 时 0.3s 后补发一次请求。 */
    public final void finish(boolean retry) {
        if (done) {
            return;
        }
        done = true;
        handler.removeCallbacks(this);
        try {
            // The receiver may already be unregistered, which makes this call throw; the failure
            // is swallowed so finish still completes.
            context.unregisterReceiver(this);
        } catch (Throwable ignored) {
        }
        if (retry) {
            // Example: a cold start followed by the timeout calls finish(true), which posts
            // fallback 300 ms later and logs the cold-start text with the retry suffix.
            handler.postDelayed(fallback, 300L);
        }

        if (coldStart || retry) {
            StringBuilder append = new StringBuilder("  高德")
                    .append(coldStart ? "冷启动" : "报了启动完成").append(retry ? "，补发一次" : "");
            NavLog.append(append.toString());
        }
    }

    @Override
    public final void run() {
        // On the timeout path a retry happens only if state 49 arrived first; otherwise finish
        // runs quietly, with no fallback and no log.
        finish(coldStart);
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        BaseBundle bundle = intent.getExtras();
        if (done) {
            return;
        }
        if (bundle == null) {
            return;
        }
        if (DeviceHelper.toInt(bundle.get("KEY_TYPE")) == 10019) {
            int res = DeviceHelper.toInt(bundle.get("EXTRA_STATE"));
            if (res == 49) {
                coldStart = true;
            } else if (res == 1) {
                finish(true);
            }

        }
    }
}
