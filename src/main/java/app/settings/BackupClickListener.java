/*
 * Handles the taps on the backup page according to the action number fixed at construction. The
 * actions open the account page, export the pending recipe group as JSON, import a file, confirm a
 * factory reset, name a cloud upload, or enter a share code; any other number refreshes the
 * session. Export first tries a document chooser. Only when no chooser starts does it write
 * straight to the public Downloads folder, using the path that the SDK level allows. Each branch
 * reads state from the owning BackupPage and hands the follow-up work to other listeners.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import app.action.FileChooser;
import app.launcher.ActionConsumer;
import cn.elrerex.launcher.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 存档页的各个按钮点击，用 switch 分派。
 */
public final class BackupClickListener implements View.OnClickListener {
    public final int action;
    public final BackupPage owner;

    public BackupClickListener(BackupPage owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        BackupPage act = owner;
        switch (action) {
            case 0:  // 去账号页
                act.openPage("acct");
                break;

            case 1: { // exportRecipeToFile
                // The name ends in a local timestamp to the minute (pattern yyyyMMdd-HHmm), so two
                // exports in the same minute get the same name.
                String name = "野菜存档-"
                        + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.CHINA).format(new Date()) + ".json";
                Intent i = new Intent("android.intent.action.CREATE_DOCUMENT")
                        .addCategory("android.intent.category.OPENABLE").setType("application/json")
                        .putExtra("android.intent.extra.TITLE", name)
                        .putExtra("android.content.extra.SHOW_ADVANCED", true);
                SettingsActivity activity = act.activity;
                // A true return ends the case; everything below is the fallback for when
                // startChooser returns false.
                if (FileChooser.startChooser(activity, i, 1)) break;
                // 没有文件选择器时直接存进「下载」文件夹
                if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        ContentValues v2 = new ContentValues();
                        v2.put("_display_name", name);
                        v2.put("mime_type", "application/json");
                        Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v2);
                        // A null Uri becomes an IOException, so the shared catch reports it as an
                        // export failure.
                        if (uri == null) throw new IOException("系统没给存的位置");
                        try (OutputStream os = activity.getContentResolver().openOutputStream(uri)) {
                            // Both write paths write the same pendingGroup JSON as UTF-8 bytes.
                            os.write(act.pendingGroup.toJsonString().getBytes(StandardCharsets.UTF_8));
                        }
                        act.viewBuilder.createDialog().setTitle("已导出")
                                .setMessage("这台车机没有文件选择器，存档放进了「下载」文件夹：" + name)
                                .setPositiveButton("知道了", null).show();
                    } catch (Exception e) {
                        act.showMessage("导出失败：" + e.getMessage());
                    }
                } else if (activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 34);
                    act.showMessage("先允许野菜存文件，再点一次「导出」");
                } else {
                    try {
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        // mkdirs is only tried when the folder is missing; a failed create ends
                        // the export through the catch.
                        if (!dir.exists() && !dir.mkdirs()) throw new IOException("建不了「下载」文件夹");
                        // FileOutputStream replaces any file of the same name already in
                        // Downloads.
                        try (OutputStream os = new FileOutputStream(new File(dir, name))) {
                            os.write(act.pendingGroup.toJsonString().getBytes(StandardCharsets.UTF_8));
                        }
                        act.viewBuilder.createDialog().setTitle("已导出")
                                .setMessage("这台车机没有文件选择器，存档放进了「下载」文件夹：" + name)
                                .setPositiveButton("知道了", null).show();
                    } catch (Exception e) {
                        act.showMessage("导出失败：" + e.getMessage());
                    }
                }
                break;
            }

            case 2: {  // importRecipeFromFile
                // The request carries a JSON-like MIME type list and the .json/.txt extensions,
                // and the picked file is handed to ActionConsumer kind 3.
                PickRequest h = new PickRequest(2, "*/*",
                        new String[]{"application/json", "text/plain", "application/octet-stream"},
                        0, new String[]{".json", ".txt"}, "存档文件",
                        new ActionConsumer(act, 3));
                ImagePicker.showPickSourceDialog(act, h);
                break;
            }

            case 3: {  // restoreFactoryRecipe
                // Nothing is reset here; only the positive button, through ConfirmClickListener3
                // kind 1, goes on, and Cancel just closes the dialog.
                act.viewBuilder.createDialog().setTitle("恢复出厂配置？")
                        .setMessage("布局、每个窗口里放什么、Dock、外观、组件、自动化任务都会换成默认值。建议先导出备份。")
                        .setPositiveButton("恢复", new ConfirmClickListener3(act, 1))
                        .setNegativeButton("取消", null).show();
                break;
            }

            case 4: {  // showUploadNamePrompt
                // Without membership the name prompt is not shown at all.
                if (!act.checkMembership()) break;
                SettingsUiBuilder ui = act.viewBuilder;
                EditText et = ui.buildInput("存档名称", false);
                String layoutName = act.pendingGroup.getRecipe().layoutLabel(false);
                // A null or empty layout label falls back to a fixed default; a separator and the
                // month-day hour:minute time are then appended to give an editable suggested name.
                String base = (layoutName == null || layoutName.isEmpty()) ? "我的桌面" : layoutName;
                et.setText(base + " · " + new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date()));
                ui.createDialog().setTitle("存到云端").setView(act.wrapWithPadding(et))
                        .setPositiveButton("保存", new SaveNameDialogListener(act, et, 0))
                        .setNegativeButton("取消", null).show();
                break;
            }

            case 5: {  // showAddByCodePrompt
                SettingsUiBuilder ui = act.viewBuilder;
                EditText et = ui.buildInput("6 位分享码", false);
                et.setInputType(4097);
                ui.createDialog().setTitle("输入分享码").setView(act.wrapWithPadding(et))
                        .setPositiveButton("查看", new SaveNameDialogListener(act, et, 1))
                        .setNegativeButton("取消", null).show();
                break;
            }

            default:
                // Any action number other than 0 to 5 lands here.
                act.activityState.refreshSession();
                break;
        }
    }
}
