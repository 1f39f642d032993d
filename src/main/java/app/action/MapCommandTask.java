package app.action;

import android.content.Context;

/** Voice control's name for the in-map action runnable. */
public class MapCommandTask extends MapActionRunnable {
    public MapCommandTask(Context context, String pkg, String action, int kind) {
        super(context, pkg, action, kind);
    }
}
