/*
 * Handles clicks for a saved item given by id and name, for both a backup page and the home menus;
 * the kind picks the action. Kinds 0 and 3 start background work with a stored token. Kind 1
 * offers share durations after a membership check. Kind 2 shows update and delete options. The
 * owner is cast to the type its kind expects, so kind and owner must match.
 */
package app.settings;

import android.app.AlertDialog;
import android.view.View;

import app.launcher.CloudSaveCallback;
import app.launcher.HomeMenus;
import app.launcher.LogcatReader;
import app.launcher.TaskCallback;
import app.net.AppExecutors;
import cn.elrerex.launcher.HomeActivity;

public final class ShareDialogClick implements View.OnClickListener {
    public final long id;
    public final String name;
    public final Object owner;
    public final int kind;

    /**
     * This constructor always sets kind 2, the item options dialog.
     */
    public ShareDialogClick(long j, String str, BackupPage backupPage) {
        this.kind = 2;
        this.owner = backupPage;
        this.name = str;
        this.id = j;
    }

    public ShareDialogClick(Object obj, long j, String str, int i) {
        this.kind = i;
        this.owner = obj;
        this.id = j;
        this.name = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                BackupPage backupPage = (BackupPage) this.owner;
                String token = backupPage.eventBus.readSecret("token");
                // Runs the reader with the backup page's stored token, paired with an upload task
                // for this name and a result handler for the page.
                AppExecutors.runOnDownloadThread(new LogcatReader(1, this.id, token), new RecipeUploadTask(backupPage, this.name), new ResultHandler(backupPage, 0));
                return;
            case 1:
                BackupPage backupPage2 = (BackupPage) this.owner;
                // Nothing happens when the membership check fails.
                if (backupPage2.checkMembership()) {
                    String[] strArr = {"30 天有效", "永久有效"};
                    // The values array lines up with the two items: the first choice maps to 30
                    // and the second to 0.
                    backupPage2.viewBuilder.createDialog().setTitle("分享《" + this.name + "》").setItems(strArr, new ConfirmClickListener(backupPage2, new int[]{30, 0}, this.id, 2)).show();
                }
                return;
            case 2:
                BackupPage backupPage3 = (BackupPage) this.owner;
                AlertDialog.Builder builder = backupPage3.viewBuilder.createDialog();
                String str = this.name;
                builder.setTitle("《" + str + "》").setItems(new String[]{"用本机现在的桌面更新它…", "删除…"}, new ConfirmClickListener(this.id, str, backupPage3)).show();
                return;
            // Covers kind 3 and any value outside 0 to 2; the owner must be the home menus here.
            default:
                HomeMenus homeMenus = (HomeMenus) this.owner;
                HomeActivity homeActivity = homeMenus.activity;
                // The progress indicator is shown before the work starts. The token comes from the
                // home activity's preferences and may be null if none is stored.
                homeActivity.progress.show();
                String homeToken = homeActivity.prefs.getString("token", null);
                AppExecutors.runOnDownloadThread(new LogcatReader(0, this.id, homeToken), new TaskCallback(2, homeMenus, this.name), new CloudSaveCallback(homeMenus, 2));
                return;
        }
    }
}
