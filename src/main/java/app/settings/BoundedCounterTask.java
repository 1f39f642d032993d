/*
 * Moves a shared one-element counter one step toward a bound, down in mode 0 and up in any other
 * mode, and runs the update action only when the value actually changed.
 */
package app.settings;

import app.launcher.UiUpdateTask;

/** 计数器在边界内减一（mode 0）或加一（其他 mode），变了就执行 UiUpdateTask */
public final class BoundedCounterTask implements Runnable {
    public final int mode;
    public final int[] counter;
    public final int limit;
    public final UiUpdateTask action;

    public BoundedCounterTask(int[] counter, int limit, UiUpdateTask action, int mode) {
        this.mode = mode;
        this.counter = counter;
        this.limit = limit;
        this.action = action;
    }

    @Override public void run() {
        switch (mode) {
        // Example: with counter 3 and limit 0, this branch sets the counter to 2 and runs the
        // action. Once the counter reaches 0, the run does nothing.
        case 0: if (counter[0] > limit) { counter[0]--; this.action.run(); } break;
        default: if (counter[0] < limit) { counter[0]++; this.action.run(); } break;
        }
    }
}
