/*
 * Click handler for the boot-animation page; kind selects the action. The actions include opening
 * the account or market links, handing the finished file to the installer, resetting and
 * refetching, showing the payment wait dialog, picking source media and starting an upload job.
 * The handler works mostly through static DalroVoUtil state. cacheDir holds the output file and
 * lastResult the install voucher. callback and the page's pickedMedia hold the job parameters.
 * startSession begins the upload with the stored token.
 */
package app.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import app.dalrovo.DalroVoUtil;
import app.dalrovo.UploadJobParams;
import app.launcher.ActionConsumer;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.dalrovo.DalroVoProvider;

import java.io.File;
import java.util.regex.Pattern;

public final class SettingsClickListener4 implements View.OnClickListener {
    public final int kind;
    public final DalroVoPage owner;
    public SettingsClickListener4(DalroVoPage bp2, int kind) {
        this.kind = kind;
        this.owner = bp2;
    }

    @Override public final void onClick(View view) {
        DalroVoPage gp = owner;
        switch (kind) {
            case 0: gp.openSettingsLink("acct");
                return;
            case 1:
                // blocked holds the first reason the install cannot go ahead. Each later check
                // runs only while it is still null, and the single message is shown at the end.
                String blocked = null;
                File outputFolder = DalroVoUtil.cacheDir;
                // The output must exist as a regular file before anything else is checked.
                if (outputFolder == null || !outputFolder.isFile()) {
                    blocked = "成品文件不在了，重新下载一次";
                } else if (DalroVoUtil.lastResult == null || DalroVoUtil.lastResult.isEmpty()) {
                    blocked = "服务器没给安装凭证，稍后再试";
                } else {
                    SettingsActivity a = gp.activity;
                    try {
                        // getPackageInfo throws NameNotFoundException when the installer package
                        // is absent; that is how its presence is tested.
                        a.getPackageManager().getPackageInfo("cn.elrerex.dalrovo", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        blocked = "还没装「野菜开机动画安装器」，先去车机工具里装";
                    }
                    if (blocked == null) {
                        String name = DalroVoUtil.cacheDir.getName();
                        Pattern namePattern = DalroVoProvider.NAME_PATTERN;
                        // The file is shared through this app's "<package>.dalrovo" content
                        // authority. The read-grant flag lets the installer open it, and NEW_TASK
                        // is needed because the installer runs as a separate app.
                        Uri fileUri = new Uri.Builder().scheme("content").authority(a.getPackageName() + ".dalrovo").appendPath(name).build();
                        // The intent is pinned to the installer package, carries the file as a
                        // zip, and passes lastResult under the voucher extra.
                        Intent install = new Intent("cn.elrerex.dalrovo.action.INSTALL").setPackage("cn.elrerex.dalrovo").setDataAndType(fileUri, "application/zip").putExtra("voucher", DalroVoUtil.lastResult).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            a.startActivity(install);
                            // When finished is set, the job text, the kind and the current boot
                            // count are stored under pending_ keys in the dalrovo preferences,
                            // after the installer has launched.
                            if (DalroVoUtil.finished) {
                                a.getSharedPreferences("dalrovo", Context.MODE_PRIVATE).edit().putString("pending_job", DalroVoUtil.errorText).putString("pending_kind", DalroVoUtil.defaultKind).putLong("pending_boot", DalroVoUtil.getBootCount(a)).apply();
                            }
                        } catch (ActivityNotFoundException e) {
                            // Reaching here means the package exists but nothing handles the
                            // install action, so the message asks for an update.
                            blocked = "安装器版本太旧，先去车机工具里更新";
                        }
                    }
                }
                if (blocked != null) gp.showMessage(blocked);
                return;
            case 2:
                DalroVoUtil.reset();
                gp.fetchDeviceInfo();
                return;
            case 3:
                String summary = DalroVoUtil.lastError;
                String section = "开机动画 · 生成一次";
                String kind = "开机动画生成 · 1 次";
                int wait = DalroVoUtil.retryCount;
                String hint2 = "等待付款…付完自动开始生成";
                String hint = "支付成功，开始生成";
                // The retry count and two status hints are passed with the texts.
                // DelayedActionRunnable kind 1 is the action handed over, and it restarts the
                // session from DalroVoUtil.callback.
                gp.showLoadingDialog(summary, section, kind, wait, hint2, hint, new DelayedActionRunnable(gp, 1));
                return;
            case 4:
                DalroVoUtil.reset();
                gp.fetchDeviceInfo();
                return;
            case 5: gp.fetchDeviceInfo();
                gp.refreshActivity();
                return;
            case 6: gp.openSettingsLink("market");
                return;
            case 7:
                // The request accepts JPEG, PNG, MP4 and GIF by MIME type and by extension; the
                // result comes back through ActionConsumer kind 4.
                PickRequest f = new PickRequest(5, "*/*",
                        new String[]{"image/jpeg", "image/png", "video/mp4", "image/gif"},
                        3,
                        new String[]{".jpg", ".jpeg", ".png", ".mp4", ".gif"},
                        "图片或视频", new ActionConsumer(gp, 4));
                ImagePicker.showPickSourceDialog(gp, f);
                return;
            // A job starts only when media has been picked and a profile is selected; otherwise
            // the click does nothing.
            default: UploadJobParams job = gp.pickedMedia;
                if (job != null) {
                    String profileId = gp.selectedProfileId;
                    if (profileId != null) {
                        job.profileId = profileId;
                        job.outputId = gp.outputId;
                        // Image files use the page's effect mode; any other file, such as a video,
                        // uses zoom.
                        job.effectName = DalroVoPage.isImageFile(job.filename) ? gp.effectMode : "zoom";
                        String token = gp.eventBus.readSecret("token");
                        UploadJobParams pj = gp.pickedMedia;
                        DalroVoUtil.startSession(gp.activity, token, pj);
                        gp.refreshActivity();
                    }
                }
        }
    }
}
