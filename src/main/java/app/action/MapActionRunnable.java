package app.action;

import android.content.Context;

/** Kind 2: sends an in-map action (zoom, traffic, overview…) to the map once it is ready. */
public class MapActionRunnable implements Runnable {
    public final Context context;
    public final String pkg, action;
    public final int kind;

    /**
     * kind is stored, but run passes only context, pkg and action to
     * DeviceHelper.sendProtocolCommand.
     */
    public MapActionRunnable(Context context, String pkg, String action, int kind) {
        this.context = context;
        this.pkg = pkg;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void run() {
        DeviceHelper.sendProtocolCommand(context, pkg, action);
    }
}
