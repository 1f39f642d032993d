/*
 * Runnable that sends the stored intent as a broadcast through the stored context. Every branch of
 * the kind switch makes the same sendBroadcast call, so kind does not change what is sent.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;

public final class BroadcastTask implements Runnable {
    public final int kind;
    public final Context context;
    public final Intent broadcast;

    public BroadcastTask(Context context, Intent intent, int kind) {
        this.kind = kind;
        this.context = context;
        this.broadcast = intent;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: context.sendBroadcast(broadcast); break;
            case 1: context.sendBroadcast(broadcast); break;
            default: context.sendBroadcast(broadcast); break;
        }
    }
}
