/*
 * Sends a fixed step to a value dispatcher: -1 for kind 0 and +1 for any other kind, so one class
 * serves as both the decrement and the increment action.
 */
package app.settings;

import app.launcher.ValueDispatcher;

public final class ConsumerCallbackRunnable implements Runnable {
    public final ValueDispatcher dispatcher;
    public final int kind;

    public ConsumerCallbackRunnable(ValueDispatcher valueDispatcher, int i) {
        this.kind = i;
        this.dispatcher = valueDispatcher;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.dispatcher.accept(-1);
                return;
            // Every kind other than 0 lands here, not only 1.
            default:
                this.dispatcher.accept(1);
                return;
        }
    }
}
