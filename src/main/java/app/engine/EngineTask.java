/*
 * Runnable posted on CardEngine's handler. Mode 0 (checkTask) runs scheduleNext. Any other mode,
 * as posted by UidWatchHandler with 1, replaces any pending refreshTask with an immediate post,
 * but only while the engine is active.
 */
package app.engine;

import android.os.Handler;

// mode 0：调度下一张卡片；其他：引擎激活时重新投递刷新任务
public final class EngineTask implements Runnable {
    public final int mode;
    public final CardEngine engine;

    public EngineTask(CardEngine engine, int mode) {
        this.mode = mode;
        this.engine = engine;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.engine.scheduleNext();
                return;
            default:
                if (this.engine.active) {
                    Handler handler = this.engine.handler;
                    // Removing first turns a refresh that scheduleRefresh delayed by one second
                    // into an immediate one, with only one pending.
                    handler.removeCallbacks(this.engine.refreshTask);
                    handler.post(this.engine.refreshTask);
                    return;
                }
                return;
        }
    }
}
