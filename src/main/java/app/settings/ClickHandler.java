/*
 * Handles clicks on setup-page buttons, with kind fixed at construction choosing one of four
 * actions: start a time sync on the download thread, open system settings, reset the UI density in
 * the pending recipe, or open the "window" settings link.
 */
package app.settings;

import android.content.Context;
import android.view.View;

import app.action.MapLaunchHelper;
import app.action.TimeSetCallback;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.launcher.MultiCallback;
import app.launcher.TaskHandler;
import app.net.AppExecutors;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final SetupPage owner;

    public ClickHandler(SetupPage owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                // The status text is set and the page redrawn before the task starts, so the
                // syncing message shows while it runs. The same MultiCallback instance is passed
                // as both the success and the error callback, so either outcome reaches kind 9 on
                // the page.
                SetupPage self = owner;
                self.statusText = "正在校时…";
                self.refreshActivity();
                MultiCallback done = new MultiCallback(self, 9);
                Context c = self.activity.getApplicationContext();
                AppExecutors.runOnDownloadThread(new TaskHandler(6, c), new TimeSetCallback(done), new TimeSetCallback(done));
                return;
            case 1:
                MapLaunchHelper.openSystemSettings(owner.activity);
                return;
            case 2:
                RecipeStore ps4 = owner.pendingGroup;
                // Writing 0 and applying the recipe resets the UI density that
                // SystemSettingConsumer kind 0 sets from a switch.
                ps4.getRecipe().uiDpi = 0;
                AppUtils.applyState(ps4, ps4.recipe);
                return;
            default:
                owner.openSettingsLink("window");
        }
    }
}
