/*
 * Adapts an Android Handler to Executor: each task is posted to that handler's looper thread.
 */
package launcher.ui;

import android.os.Handler;

import java.util.concurrent.Executor;

/** Runs the framework's callbacks on the given handler's thread. */
public final class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        // post returns false once the looper is quitting, so the task is rejected with an
        // exception instead of being lost.
        if (!handler.post(command)) throw new java.util.concurrent.RejectedExecutionException(handler + " is shutting down");
    }
}
