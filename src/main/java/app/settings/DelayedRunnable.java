/*
 * Deferred task that dispatches on mode to one of three targets: mode 0 clears a quick-app slot on
 * the dock settings page, 1 updates the status bar's wifi indicator from a network callback, and
 * 2, set by the second constructor, handles the result of a voice controller request. The target
 * is kept as an Object and cast in each branch, so the mode must match the type passed in.
 */
package app.settings;

import android.os.Handler;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.voice.PeriodicTask;
import app.voice.VoiceController;
import launcher.ui.NetworkStateCallback;
import launcher.ui.StatusBarView;

public final class DelayedRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean flag;
    public final int index;

    public DelayedRunnable(Object target, boolean flag, int index, int mode) {
        this.mode = mode;
        this.target = target;
        this.flag = flag;
        this.index = index;
    }

    /**
     * Always mode 2; seq is the number of the request the reply belongs to, and connected says
     * whether it succeeded.
     */
    public DelayedRunnable(PeriodicTask task, int seq, boolean connected) { this.mode = 2; this.target = task; this.index = seq; this.flag = connected; }

    @Override public final void run() {
        switch (mode) {
            case 0: {
            DockSettingsPage host = (DockSettingsPage) target;
            RecipeStore store = host.pendingGroup;
            LayoutConfig r = store.getRecipe();
            // An empty string is written into slot index of the bar chosen by flag.
            r.setQuickApp(flag, index, "");
            AppUtils.applyState(store, store.recipe);
            break;
        }
        case 1: {
            StatusBarView statusBar = ((NetworkStateCallback) target).service;
            boolean enabled = flag;
            if (enabled) {
            // The level is recomputed only when wifi is on; when it is off, the old level stays
            // and applyWifi is told wifi is disabled.
            statusBar.wifiLevel = StatusBarView.computeWifiLevel(statusBar, index);
        }
            StatusBarView.applyWifi(statusBar, enabled);
            break;
        }
        default: {
            PeriodicTask task = (PeriodicTask) target;
            int seq = index;
            boolean ok = flag;
            VoiceController controller = task.owner;
            // Only the reply to the latest request counts
            if (seq != controller.requestId) break;
            controller.awaitingReply = false;
            controller.mainHandler.removeCallbacks(controller.replyTimeout);
            if (!ok) {
                controller.onConnectionLost("问它出错");
                break;
            }
            // A successful reply re-arms the retry task only while the controller is in state 1.
            // Removing the task first keeps a single pending copy, which runs 30 seconds later.
            if (controller.state != 1) break;
            Handler handler = controller.mainHandler;
            handler.removeCallbacks(controller.retryTask);
            handler.postDelayed(controller.retryTask, 30000L);
            break;
        }
        }
    }
}
