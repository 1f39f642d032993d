/*
 * Handles dialog buttons for cloud recipes by kind. Kind 0 is an entry menu that leads to an
 * update or delete confirmation. Kind 1 runs the upload that overwrites a cloud recipe. Any other
 * kind starts a share-code request on the download thread. The payload is the recipe name for
 * kinds 0 and 1 and an int array for the rest; a wrong type fails with ClassCastException at the
 * cast.
 */
package app.settings;

import android.content.DialogInterface;

import app.net.AppExecutors;

import java.io.Serializable;

/**
 * SettingsRowBuilder 内部各种按钮点击，用 switch 分派。
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final BackupPage owner;
    public final long id;
    public final Serializable payload;

    /**
     * Shortcut for kind 0, the entry menu, with the recipe name as payload.
     */
    public ConfirmClickListener(long id, String name, BackupPage owner) {
        this.kind = 0;
        this.owner = owner;
        this.id = id;
        this.payload = name;
    }

    public ConfirmClickListener(BackupPage owner, Serializable payload, long id, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                // 云端存档条目：第 0 项更新，其余删除
                BackupPage act = owner;
                SettingsUiBuilder ui = act.viewBuilder;
                long recipeId = id;
                String name = (String) payload;
                // which is the chosen entry: 0 means update, and any other value means delete.
                if (which == 0) {
                    if (act.checkMembership()) {
                        ui.createDialog().setTitle("用本机现在的桌面更新《" + name + "》？")
                                .setMessage("云端这份存档的内容会换成本机现在的配置，原来的内容找不回来。")
                                .setPositiveButton("更新", new ConfirmClickListener(act, name, recipeId, 1))
                                .setNegativeButton("取消", null).show();
                    }
                } else {
                    ui.createDialog().setTitle("删除《" + name + "》？")
                            .setMessage("已经发出去的分享码不受影响。")
                            .setPositiveButton("删除", new DeleteConfirmListener(act, recipeId))
                            .setNegativeButton("取消", null).show();
                }
                break;
            }
            case 1: {
                BackupPage act = owner;
                String name = (String) payload;
                long recipeId = id;
                RecipeUploadTask2 upload = new RecipeUploadTask2(recipeId, name, act);
                // activityState.execute runs the upload and receives the text to show on success.
                act.activityState.execute(upload, "已更新");
                break;
            }
            default: {
                BackupPage act = owner;
                String token = act.eventBus.readSecret("token");
                // The day options array and which, the chosen entry, go to the task together.
                int[] days = (int[]) payload;
                long recipeId = id;
                ShareRecipeTask task = new ShareRecipeTask(days, which, recipeId, token);
                // ResultHandler kinds 3 and 4 both fall to the default branches of that class,
                // which show the share code on success and the message on error.
                AppExecutors.runOnDownloadThread(task, new ResultHandler(act, 3), new ResultHandler(act, 4));
                break;
            }
        }
    }
}
