package app.net;

import android.content.Context;

import app.action.MapLaunchHelper;

/** Background work on an application context; the kind picks the job. */
public final class ContextTask implements BackgroundTask {
    public final int kind;
    public final Context context;

    public ContextTask(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public Object run() throws Exception {
        switch (kind) {
            case 5:
                // Makes this launcher the default home (system builds only); true when it took.
                return MapLaunchHelper.setDefaultHome(context);
            default:
                // Only kind 5 is handled; any other kind fails in run with an
                // IllegalArgumentException naming the kind.
                throw new IllegalArgumentException("kind " + kind);
        }
    }
}
