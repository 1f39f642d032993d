/*
 * Serves two roles selected by the kind code: as a BackgroundTask it sends an authenticated DELETE
 * for a device or recipe id, and as a LongConsumer it turns download byte counts into a capped
 * percentage that is posted to a UI handler. The owner's runtime type must match the kind, since
 * every branch casts it directly, and itemId holds either the id to delete or the expected
 * download size.
 */
package app.settings;

import android.os.Handler;
import android.widget.TextView;
import app.dalrovo.DalrovoWorker;
import app.launcher.ActionTask;
import app.launcher.TaskCallback;
import app.net.ApiClient;
import app.net.BackgroundTask;
import java.util.function.LongConsumer;

public final class DeleteRequestTask implements BackgroundTask, LongConsumer {
    /**
     * In run, kind 0 deletes a device and any other kind deletes a recipe; in onProgress, kind 2
     * reports through a TaskCallback and any other kind through a ToolInstallErrorCallback.
     */
    public final int kind;
    public final long itemId;
    public final Object owner;

    public DeleteRequestTask(long j, Object obj, int i) {
        this.kind = i;
        this.itemId = j;
        this.owner = obj;
    }

    public DeleteRequestTask(SettingsRowBuilder settingsRowBuilder, long j, int i) {
        this.kind = i;
        this.owner = settingsRowBuilder;
        this.itemId = j;
    }

    @Override // app.net.BackgroundTask
    public Object run() {
        switch (this.kind) {
            case 0:
                AccountSection accountSection = (AccountSection) this.owner;
                // Fails with NullPointerException before any request is made if the owner is null.
                accountSection.getClass();
                return ApiClient.request("DELETE", "/devices/" + this.itemId, null, accountSection.eventBus.readSecret("token"));
            default:
                BackupPage backupPage = (BackupPage) this.owner;
                backupPage.getClass();
                return ApiClient.request("DELETE", "/recipes/" + this.itemId, null, backupPage.eventBus.readSecret("token"));
        }
    }

    /** A download that reports only the bytes done: the known size stands in for the total. */
    @Override
    public void accept(long done) {
        onProgress(done, 0);
    }

    // Converts bytes done / total into a percentage; falls back to the known size when the total is unknown.
    public void onProgress(long j, long j2) {
        switch (this.kind) {
            case 2:
                if (j2 <= 0) {
                    j2 = this.itemId;
                }
                // Skips the update when neither the reported total nor the known size is positive,
                // which keeps the division below from dividing by zero.
                if (j2 > 0) {
                    // With 50 of 200 bytes this gives 25; if the count outruns the total, say 300
                    // of 200, the computed 150 is capped at 100.
                    int min = (int) Math.min(100L, (j * 100) / j2);
                    TaskCallback taskCallback = (TaskCallback) this.owner;
                    Handler handler = (Handler) taskCallback.target;
                    ActionTask actionTask = new ActionTask((TextView) taskCallback.arg, min, 2);
                    handler.post(actionTask);
                    return;
                }
                return;
            default:
                if (j2 <= 0) {
                    j2 = this.itemId;
                }
                if (j2 > 0) {
                    int min2 = (int) Math.min(100L, (j * 100) / j2);
                    ToolInstallErrorCallback install = (ToolInstallErrorCallback) this.owner;
                    SettingsRowBuilder settingsRowBuilder = install.page;
                    Handler handler2 = settingsRowBuilder.uiHandler;
                    DalrovoWorker dalrovoWorker = new DalrovoWorker(settingsRowBuilder, install.entry, min2, install.item, 5);
                    handler2.post(dalrovoWorker);
                    return;
                }
                return;
        }
    }
}
