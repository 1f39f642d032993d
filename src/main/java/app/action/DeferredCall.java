/*
 * Wraps a DeviceHelper call on two string arguments as a Runnable, so it can be posted to a
 * handler and run later.
 */
package app.action;

import android.content.Context;

/** Runs a deferred DeviceHelper call with two string arguments, chosen by mode. */
public final class DeferredCall implements Runnable {
    public final Context context;
    public final String first;
    public final String second;
    public final int mode;

    /**
     * The context and both strings are fixed here and read only when run executes.
     */
    public DeferredCall(Context context, String first, String second, int mode) {
        this.mode = mode;
        this.context = context;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Mode 0 sends the search broadcast; mode 1 and any other value send the protocol command
        // with the same two arguments.
        switch (mode) {
            case 0: {
                String firstArg = first;
                String secondArg = second;
                DeviceHelper.sendSearchBroadcast(context, firstArg, secondArg);
                return;
            }
            case 1: {
                String firstArg = first;
                String secondArg = second;
                DeviceHelper.sendProtocolCommand(context, firstArg, secondArg);
                return;
            }
            default: {
                String firstArg = first;
                String secondArg = second;
                DeviceHelper.sendProtocolCommand(context, firstArg, secondArg);
                return;
            }
        }
    }
}
