/*
 * Decides whether a pending launch onto the window's virtual display may still go ahead. It needs
 * the same session and display id, a valid Display, the same attached content view, a live
 * activity, and a window state other than 0, 4 or 5.
 */
package app.engine;

import android.app.Activity;
import android.hardware.display.VirtualDisplay;
import android.view.View;

import java.util.function.BooleanSupplier;

import app.launcher.LyricCache;

public final class LaunchReadyCheck implements BooleanSupplier {
    public final VirtualDisplayWindow window;
    public final LyricCache session;
    public final int displayId;
    public final View root;
    public final Activity activity;

    public LaunchReadyCheck(VirtualDisplayWindow window, LyricCache session, int displayId, View root, Activity activity) {
        this.window = window;
        this.session = session;
        this.displayId = displayId;
        this.root = root;
        this.activity = activity;
    }

    @Override
    public boolean getAsBoolean() {
        VirtualDisplayWindow w = window;
        // Short-circuit order matters: session.state is cast and queried only after the session is
        // confirmed to be the window's current one.
        return w.virtualDisplayRef == session && w.displayId == displayId
                && ((VirtualDisplay) session.state).getDisplay() != null
                && ((VirtualDisplay) session.state).getDisplay().isValid()
                && w.contentView == root && root.isAttachedToWindow()
                && !activity.isFinishing() && !activity.isDestroyed()
                && w.windowState != 5
                && w.windowState != 0
                && w.windowState != 4;
    }
}
