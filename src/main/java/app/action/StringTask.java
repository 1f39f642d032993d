/*
 * Deferred job carrying two strings: kind 0 forwards them as a command to the current home
 * handler, while other kinds fire a trigger event only if its condition still holds at run time.
 */
package app.action;

import android.content.Context;

import app.launcher.HomeActions;

public final class StringTask implements Runnable {
    public final int kind;
    public final String first;
    public final String second;

    public StringTask(int kind, String first, String second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                HomeActions handler = ActionDispatcher.homeRef;
                // With no home handler registered the command is dropped.
                if (handler != null) {
                    handler.handleCommand(first, second);
                    return;
                }
                return;
            default:
                Context context = TriggerHub.appContext;
                // The condition is rechecked when the task runs, not when it was queued.
                if (TriggerHub.checkCondition(context, first, second)) {
                    TriggerHub.fireEvent(first, second);
                    return;
                }
                return;
        }
    }
}
