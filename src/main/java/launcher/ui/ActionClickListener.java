/*
 * Routes a click on a window frame's action view to a behaviour picked by the integer kind fixed
 * at construction. The behaviours are switching the frame's slot off, opening account settings,
 * resetting the launch guard, starting an image load for the slot on the download thread, or
 * activating the slot's widget. Each branch reads the frame's slot and callbacks when the click
 * happens, not when the listener is built.
 */
package launcher.ui;

import android.content.Context;
import android.view.View;

import app.launcher.HomeActions;
import app.launcher.ImageLoadTask;
import app.launcher.MultiCallback;
import app.launcher.TaskHandler;
import app.net.AppExecutors;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final WindowFrame home;

    public ActionClickListener(WindowFrame home, int kind) {
        this.kind = kind;
        this.home = home;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            // Kind 0 and any kind outside 1 to 5 (the default branch) do the same thing: they
            // disable the frame's slot through the activity's controller.
            case 0:
                HomeActions p = home.callbacks;
                int slot = home.slot;
                p.activity.controller.setSlotEnabled(slot, false);
                return;

            case 1:
                home.callbacks.activity.openSettings("account");
                return;

            // Kinds 2 and 3 run the same reset.
            case 2:
                home.callbacks.resetLaunchGuard();
                return;

            case 3:
                home.callbacks.resetLaunchGuard();
                return;

            case 4:
                WindowFrame f = home;
                int slot2 = f.slot;
                HomeActions p2 = f.callbacks;
                Context ctx = p2.activity.getApplicationContext();
                // The application context, not the activity, goes into both the TaskHandler and
                // the ImageLoadTask for this slot.
                AppExecutors.runOnDownloadThread(
                    new TaskHandler(1, ctx),
                    new ImageLoadTask(p2, ctx, slot2, 0),
                    new MultiCallback(p2, 0));
                return;

            case 5:
                WindowFrame f2 = home;
                f2.callbacks.activateWidget(f2.slot);
                return;

            default:
                HomeActions p3 = home.callbacks;
                int slot3 = home.slot;
                p3.activity.controller.setSlotEnabled(slot3, false);
        }
    }
}
