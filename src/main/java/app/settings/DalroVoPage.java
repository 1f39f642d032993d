/*
 * Builds and drives the boot-animation settings page, where the user picks an image or video,
 * chooses a target system profile, generates an animation on a server and reports how it looked
 * after a reboot. onItemClick rebuilds the whole page from shared fields: deviceInfo (profiles,
 * limits, quota), rootInfo, pickedMedia, the chosen profile and output ids, and recentJobs.
 * fetchDeviceInfo and submitJob hand work to the download thread through callback objects.
 * Generation progress is read from static DalroVoUtil fields and drawn by showProgress and
 * resizePreview. onRefresh and onShow install this page as DalroVoUtil.listener, and onHide
 * removes it.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.MapLaunchHelper;
import app.dalrovo.DalroVoUtil;
import app.dalrovo.UploadJobParams;
import app.launcher.AppUtils;
import app.launcher.ClickDispatcher2;
import app.launcher.MultiTask;
import app.launcher.SwitchClickListener;
import app.net.AppExecutors;
import app.ui.UiStyle;

import cn.elrerex.launcher.SettingsActivity;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「开机动画」设置页：选素材、生成、安装、开机后反馈。
 */
public final class DalroVoPage extends SettingsRowBuilder {

    /**
     * Search entry for this page: title, the page id "dalrovo" that getOptions also returns, and
     * space-separated keywords the title can be found by.
     */
    public static final String[][] ENTRIES = {
            {"开机动画", "dalrovo", "开机画面 开机 动画 系统 画面 效果 生成开机动画 本月额度 bootanimation magisk root 换开机"},
    };

    @Override
    public final String[] getOptions() {
        return new String[]{"dalrovo"};
    }

    /**
     * Server answer for this device, read for "profiles", "limits", "quota" and "auto"; null until
     * the probe has filled it in.
     */
    public JSONObject deviceInfo;
    public String selectedProfileId;
    public String outputId;
    public boolean autoSelected; // 系统按本机自动选的
    public String effectMode; // zoom=缓慢推近 | static=淡入后定格
    public int savedState;  // 进入页面时的生成状态
    public boolean probeStarted, requesting;
    public String errorMessage;
    /**
     * Case-insensitive extension test that accepts only .jpg, .jpeg and .png, with null treated as
     * a non-match. GIF and MP4 names return false, which is what makes pickAnimation force the
     * "zoom" effect for them.
     */
    public static boolean isImageFile(String name) {
        if (name == null) name = "";
        name = name.toLowerCase(Locale.ROOT);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    public UploadJobParams pickedMedia;
    public JSONObject rootInfo;   // root 探测结果
    public JSONArray recentJobs;  // 最近的生成任务

    public DalroVoPage(SettingsHost host) {
        super(host);
    }

    public final void fetchDeviceInfo() {
        // With no token at all, nothing is probed and no error is set, so onItemClick shows its
        // login prompt instead.
        if (!eventBus.hasToken()) return;
        if (!eventBus.isTokenReady()) {
            errorMessage = "登录已失效，请重新登录";
            return;
        }
        // Marking the probe as started before queuing stops onItemClick from starting a second
        // probe on the next redraw while this one is pending.
        probeStarted = true;
        errorMessage = null;
        AppExecutors.runOnDownloadThread(
                new DalroVoProfileCallback(this, 1),
                new DalroVoProfileCallback(this, 2),
                new DalroVoProfileCallback(this, 3));
    }

    /**
     * Finds the selected profile by id and returns its "max_seconds". It falls back to 10 when
     * there is no device info, no matching profile or no such field. For example, a selected
     * profile carrying max_seconds 7.5 yields 7.5.
     */
    public final double getMaxVideoSeconds() {
        JSONArray profiles = deviceInfo != null ? deviceInfo.optJSONArray("profiles") : null;
        if (profiles != null) {
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.optJSONObject(index);
                if (profile != null && profile.optString("id").equals(selectedProfileId)) {
                    return profile.optDouble("max_seconds", 10);
                }
            }
        }
        return 10;
    }

    /**
     * Checks a picked file against the server limits in order: extension, then size, then MP4
     * duration. It shows a message and stops at the first failure, and stores the pick only when
     * every check passes.
     */
    public final void pickAnimation(Uri uri) {
        SettingsActivity context = activity;
        String filename = ImagePicker.resolveDisplayName(context, uri);
        if (filename == null) {
            filename = "";
        }
        // Stays -1 when the size can't be read, either because the file is missing or the provider
        // returns no SIZE column value; the size check below then rejects the pick.
        long size = -1;
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (file.isFile()) size = file.length();
        } else {
            try (android.database.Cursor cursor = context.getContentResolver()
                    .query(uri, new String[]{android.provider.OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) size = cursor.getLong(0);
            } catch (RuntimeException ignored) {}
        }

        String extension = filename.contains(".")
                ? filename.substring(filename.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
        JSONObject limits = deviceInfo != null ? deviceInfo.optJSONObject("limits") : null;
        JSONArray allowed = limits != null ? limits.optJSONArray("allowed_ext") : null;
        // The extension, including its dot, is matched as a quoted string inside the JSON text of
        // "allowed_ext". A missing list rejects every file.
        if (allowed == null || !allowed.toString().contains("\"" + extension + "\"")) {
            showMessage("不支持这种文件（" + (extension.isEmpty() ? "没有扩展名" : extension) + "）");
            return;
        }

        // limits is known to be non-null here, because a non-null allowed list could only come
        // from it.
        int maxMb = limits.optInt("max_source_mb", 10);
        // The megabyte limit is widened to long before multiplying. With the default of 10 the cap
        // is 10,485,760 bytes, and a size of exactly that still passes.
        if (size <= 0 || size > maxMb * 1024L * 1024L) {
            showMessage(size <= 0 ? "读不出文件大小，换一个试试" : "文件太大，要在 " + maxMb + " MB 以内");
            return;
        }

        if (".mp4".equals(extension)) {
            double maxSeconds = getMaxVideoSeconds();
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            long durationMs = 0;
            try {
                retriever.setDataSource(context, uri);
                String duration = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) durationMs = Long.parseLong(duration.trim());
            } catch (Exception ignored) {
                // 读不出时长就放行
            } finally {
                try { retriever.release(); } catch (Exception ignored) {}
            }
            // Allows 20 ms of slack over the limit. With max 10 s, a 10,015 ms clip passes and a
            // 10,030 ms clip is rejected; an unreadable duration stays 0 and always passes.
            if (durationMs > maxSeconds * 1000 + 20) {
                showMessage(String.format(Locale.CHINA, "视频有 %.1f 秒，超过了 %s 秒，剪短后再试",
                        durationMs / 1000.0,
                        maxSeconds == Math.rint(maxSeconds) ? String.valueOf((long) maxSeconds) : String.format(Locale.CHINA, "%.1f", maxSeconds)));
                return;
            }
        }

        try {
            // Keeps read access to the URI for later upload. Providers that don't grant
            // persistable permissions throw here, and the pick still goes ahead.
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}

        UploadJobParams media = new UploadJobParams();
        media.uri = uri;
        media.filename = filename;
        media.size = size;
        pickedMedia = media;
        // Non-image sources can only use "zoom". For images, the user's earlier effect choice is
        // kept.
        if (!isImageFile(filename)) effectMode = "zoom";
        refreshActivity();
    }

    /**
     * Draws the status text, a progress bar while DalroVoUtil is busy, and state-specific buttons.
     * State 1 draws nothing. State 10 is drawn in the danger colour, state 9 in the highlight
     * colour, and any other state in the inactive colour.
     */
    public final void showProgress() {
        int state = DalroVoUtil.state;
        if (state == 1) return;
        addSettingRow("进度", null);
        int statusColor = state == 10 ? UiStyle.dangerColor
                : state == 9 ? UiStyle.highlightColor
                : UiStyle.inactiveTextColor;
        progressView = UiStyle.createTextView(activity, DalroVoUtil.statusText, 15, statusColor);
        container.addView(progressView, viewBuilder.topMarginParams(4));

        // 进度条
        if (DalroVoUtil.isBusy()) {
            FrameLayout bar = new FrameLayout(activity);
            bar.setBackground(UiStyle.createRoundedDrawable(activity, UiStyle.accentColor, 4));
            progressFill = new View(activity);
            progressFill.setBackground(UiStyle.createRoundedDrawable(activity, UiStyle.highlightColor, 4));
            // The fill starts at zero width. resizePreview later sets its width as a percentage of
            // the bar.
            bar.addView(progressFill, new FrameLayout.LayoutParams(0, -1));
            LinearLayout.LayoutParams barLp = viewBuilder.topMarginParams(10);
            barLp.height = UiStyle.dpToPx(activity, 8);
            container.addView(bar, barLp);
            // Posting defers the work until after the bar has been laid out. Before layout the bar
            // width is 0, so any width computed from it would also be 0.
            bar.post(new DelayedActionRunnable(this, 0));
            if (state == 6 || state == 7) {
                showHint("可以先离开这一页，做好了回来这里安装。一般一分钟以内。");
            }
        }

        LinearLayout buttons = viewBuilder.newRow();
        if (state == 0) throw null;
        // Only states 4, 9 and 10 get action buttons: pay or cancel, install or finish, and
        // acknowledge. Every other state shows just the status and bar.
        switch (state) {
            case 4:
                buttons.addView(UiStyle.createButton(activity,
                        "扫码支付 ¥" + SettingsUiBuilder.formatPrice(DalroVoUtil.retryCount), true, new SettingsClickListener4(this, 3)));
                buttons.addView(UiStyle.createButton(activity, "取消", false, new ResetClickListener()), createSpacingParams());
                container.addView(wrapInCard(buttons), viewBuilder.topMarginParams(12));
                break;
            case 9:
                buttons.addView(UiStyle.createButton(activity, "安装", true, new SettingsClickListener4(this, 1)));
                buttons.addView(UiStyle.createButton(activity, "完成", false, new SettingsClickListener4(this, 2)), createSpacingParams());
                container.addView(wrapInCard(buttons), viewBuilder.topMarginParams(12));
                showHint("calibration".equals(DalroVoUtil.defaultKind)
                        ? "点「安装」装校准动画，装好后重启车机，开机时看箭头指向哪边，再回到这一页点一下。"
                        : "点「安装」会打开安装器；装好后重启车机才能看到。想换回原厂动画，在安装器里点「恢复系统开机动画」。");
                break;
            case 10:
                buttons.addView(UiStyle.createButton(activity, "知道了", false, new SettingsClickListener4(this, 4)));
                container.addView(wrapInCard(buttons), viewBuilder.topMarginParams(12));
                break;
        }
    }

    /**
     * Queues a generation request with the file id and calibration kind on the download thread.
     * While requesting is true, further calls are dropped, so double taps don't submit twice.
     */
    public final void submitJob(String fileId, String calibrationKind) {
        if (requesting) return;
        requesting = true;
        AppExecutors.runOnDownloadThread(
                new MultiTask((Object) this, (Object) fileId, (Object) calibrationKind, 9),
                new CalibrationJob(this, calibrationKind),
                new DalroVoProfileCallback(this, 6));
    }

    @Override
    public final void onItemClick(String itemId) {
        // Builds without the system uid get only an explanation row, since the animation has to be
        // written into the system partition.
        if (MapLaunchHelper.isNotSystemUid()) {
            addSettingRow("开机动画", "开机动画要装进系统分区，普通版做不到。能用这个功能的是公签版（要刷过类原生系统的车机）。");
            return;
        }

        addSettingRow("开机动画", "把一张图片或一段视频做成这台车机的开机动画。生成在服务器上完成，装进系统用「野菜开机动画安装器」，需要 root（Magisk、KernelSU 或 APatch）。PRO 会员每月有免费次数，其余按次付费，见下面的「本月额度」。");
        progressView = null;
        progressFill = null;
        // Remembers the generation state at the moment the page was built.
        savedState = DalroVoUtil.state;
        if (!eventBus.hasToken()) {
            showHint("登录后才能用。");
            container.addView(UiStyle.createButton(activity, "去登录", true, new SettingsClickListener4(this, 0)),
                    wrapContentParams(8));
            return;
        }

        // Starts at most one probe: not when one is already running, and not after it failed.
        // After a failure, only the retry button leads back here.
        if (deviceInfo == null && !probeStarted && errorMessage == null) {
            fetchDeviceInfo();
        }
        if (deviceInfo == null) {
            showHint(errorMessage != null ? errorMessage : "正在查这台机器能不能做…");
            if (errorMessage != null) {
                container.addView(UiStyle.createButton(activity, "重试", false, new SettingsClickListener4(this, 5)),
                        viewBuilder.topMarginParams(8));
            }
            return;
        }

        // 这台车机
        LinkedHashMap<String, String> deviceProps = DalroVoUtil.collectDeviceInfo(activity);
        int magiskCode = 0;
        // A missing or non-numeric "magisk" value leaves the code at 0.
        try { magiskCode = Integer.parseInt(deviceProps.get("magisk")); } catch (Exception ignored) {}
        // Root counts as present if the device property gives a positive code, or if the probe
        // reported a root "kind" other than "none". A probe without a "root" object is treated as
        // "none".
        boolean hasRoot = magiskCode > 0 || (rootInfo != null && !"none".equals(
                rootInfo.optJSONObject("root") != null ? rootInfo.optJSONObject("root").optString("kind", "none") : "none"));
        boolean existsAnimationApp = false;
        try {
            // Installer presence is decided by whether the package manager knows the package;
            // NameNotFoundException means it is absent.
            activity.getPackageManager().getPackageInfo("cn.elrerex.dalrovo", 0);
            existsAnimationApp = true;
        } catch (PackageManager.NameNotFoundException ignored) {}
        JSONObject quota = deviceInfo.optJSONObject("quota");
        JSONObject limits = deviceInfo.optJSONObject("limits");
        JSONArray profiles = deviceInfo.optJSONArray("profiles");
        addKeyValueRow("这台机器", deviceProps.get("ro.product.model")
                + (deviceProps.get("ro.lineage.version").isEmpty() ? "" : " · LineageOS " + deviceProps.get("ro.lineage.version")));
        String rootText = "没检测到——没有 root 装不了开机动画";
        // The probe result takes priority over the device property. A "kind" outside the three
        // known ones, including "none", keeps the default not-detected text.
        if (rootInfo != null) {
            JSONObject rootResult = rootInfo.optJSONObject("root");
            if (rootResult == null) {
                rootText = "没检测到";
            } else {
                switch (rootResult.optString("kind")) {
                    case "magisk": rootText = "Magisk（版本号 " + rootResult.optInt("magisk") + "）"; break;
                    case "ksu": rootText = "KernelSU"; break;
                    case "apatch": rootText = "APatch"; break;
                }
            }
        } else if (magiskCode > 0) {
            rootText = AppUtils.concatIntBetween(magiskCode, "Magisk（版本号 ", "）");
        }
        addKeyValueRow("root", rootText);
        addKeyValueRow("安装器", existsAnimationApp ? "已安装" : "未安装");

        // 本月额度
        String quotaText = "-";
        // Priority order is a free PRO use first, then bought credits, then the per-use price. A
        // missing "price_fen" defaults to 100, and missing free counts default to 1.
        if (quota != null) {
            String price = "¥" + SettingsUiBuilder.formatPrice(quota.optInt("price_fen", 100)) + " 一次";
            int freePerMonth = quota.optInt("free_per_month", 1);
            if (quota.optBoolean("free_available")) quotaText = "PRO 本月还能免费生成 " + quota.optInt("free_left", 1) + " 次";
            else if (quota.optInt("credits") > 0) quotaText = "已买 " + quota.optInt("credits") + " 次（" + price + "）";
            else quotaText = price + (quota.optBoolean("pro") ? "（本月免费的 " + freePerMonth + " 次已用完）" : "（PRO 会员每月免费 " + freePerMonth + " 次）");
        }
        addKeyValueRow("本月额度", quotaText);
        if (!existsAnimationApp) {
            showHint("先去「系统与工具 → 车机工具」装「开机动画安装器」，装好回来就能生成。");
            container.addView(UiStyle.createButton(activity, "去车机工具", true, new SettingsClickListener4(this, 6)), wrapContentParams(8));
        }

        String[] pendingJob = DalroVoUtil.getPendingJob(activity);
        // With no pending report, the reboot reminder shows only while a job is stored and the
        // boot count still equals the one saved as "pending_boot", meaning the device hasn't
        // rebooted since.
        if (pendingJob == null) {
            SharedPreferences shared = activity.getSharedPreferences("dalrovo", Context.MODE_PRIVATE);
            if (!shared.getString("pending_job", "").isEmpty()
                    && DalroVoUtil.getBootCount(activity) == shared.getLong("pending_boot", 0)) {
                showHint("装好后重启一次车机，再回到这一页告诉我们开机时看到了什么。");
            }
        } else {
            // 最近装过新动画，等用户回来报告：校准模式用四方向单选（它不是"画面对不对"）
            boolean calibrationPending = "calibration".equals(pendingJob[1]);
            addSettingRow(calibrationPending ? "刚才开机，箭头指向哪边？" : "新开机动画显示正常吗？", null);
            String[][] options = calibrationPending
                    ? new String[][]{{"↑ 上", "up"}, {"→ 右", "right"}, {"↓ 下", "down"}, {"← 左", "left"}}
                    : new String[][]{{"正常", "ok"}, {"方向不对", "wrong_dir"}, {"没显示（还是原来的）", "not_shown"}, {"卡在开机 / 黑屏", "stuck"}};
            LinearLayout row = viewBuilder.newRow();
            for (int index = 0; index < options.length; index++) {
                String label = options[index][0];
                String code = options[index][1];
                // In normal mode only the first option ("ok") is drawn as primary; calibration
                // directions are all drawn alike. Every button after the first gets spacing
                // params.
                TextView button = UiStyle.createButton(activity, label, !calibrationPending && index == 0,
                        new SwitchClickListener(this, pendingJob, code, 2));
                if (index == 0) row.addView(button);
                else row.addView(button, createSpacingParams());
            }
            container.addView(wrapInCard(row), viewBuilder.topMarginParams(10));

            row = viewBuilder.newRow();
            if (calibrationPending) {
                row.addView(UiStyle.createButton(activity, "没看到箭头（还是原来的动画）", false,
                        new ChoiceListener(this, pendingJob, 0)));
            }
            TextView skip = UiStyle.createButton(activity, "没装 / 先不答", false, new ChoiceListener(this, pendingJob, 1));
            // The skip button gets left spacing only when the calibration "no arrow" button sits
            // before it in the same row.
            if (calibrationPending) {
                row.addView(skip, createSpacingParams());
            } else row.addView(skip);
            container.addView(wrapInCard(row), viewBuilder.topMarginParams(8));
            showHint(calibrationPending
                    ? "按你平时坐在车里看屏幕的方向选。点完就能做正式的开机动画。"
                    : "你的回答会帮同型号、同系统版本的车友直接用上自动适配。");
        }

        // 系统
        if (profiles == null || profiles.length() == 0) {
            // With no profiles, the page ends after the reason hint, progress and recent jobs, so
            // no file picker or generate button is drawn.
            JSONObject autoInfo = deviceInfo.optJSONObject("auto");
            String why = autoInfo != null ? autoInfo.optString("why") : "";
            showHint(why.isEmpty() ? "这台机器还没适配开机动画。" : "这台机器没法自动适配开机动画：" + why);
            showProgress();
            showRecentJobs();
            return;
        }
        String[] profileNames = new String[profiles.length()];
        // Stays -1 unless the remembered selectedProfileId is still in the list.
        int profileIndex = -1;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject entry = profiles.optJSONObject(i);
            profileNames[i] = entry.optString("display_name");
            if (entry.optString("id").equals(selectedProfileId)) profileIndex = i;
        }

        // 目标系统：只在没选过或选的已经不在列表里时自动选。
        if (profiles.length() == 1 && profileIndex < 0) {
            selectedProfileId = profiles.optJSONObject(0).optString("id");
            profileIndex = 0;
        } else if (profileIndex < 0) {
            String lineageVersion = deviceProps.get("ro.lineage.version");
            boolean prefersLineage = !lineageVersion.isEmpty();
            int match = -1;
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject p = profiles.optJSONObject(i);
                if (p == null) continue;
                String haystack = (p.optString("id") + " " + p.optString("display_name")).toLowerCase(Locale.ROOT);
                if (haystack.contains("lineage") == prefersLineage) {
                    if (match >= 0) { match = -1; break; } // 不唯一就别替人选
                    match = i;
                }
            }
            if (match >= 0) {
                selectedProfileId = profiles.optJSONObject(match).optString("id");
                profileIndex = match;
                autoSelected = true;
            }
        }
        addToggleRow("系统", profileNames, profileIndex, new ItemSelectListener(this, profiles, 0));
        // autoSelected is never cleared in this method, so the auto-pick hint keeps showing on
        // later redraws.
        if (autoSelected && profiles.length() > 1) {
            showHint("已按本机系统自动选好，不对再改。");
        } else if (profiles.length() > 1) {
            showHint("选这台机器现在刷的系统。选错了装上去可能不显示，卸掉再装一次就好。");
        }

        JSONObject curProfile = profileIndex >= 0 ? profiles.optJSONObject(profileIndex) : null;
        // "usable" defaults to true, so only an explicit false shows the server's warning.
        if (curProfile != null && !curProfile.optBoolean("usable", true)) {
            showHint("⚠️ " + curProfile.optString("why"));
        }
        if (curProfile != null && curProfile.optBoolean("auto")) {
            // 自动适配；需要校准时先装一个大箭头动画定哪边上，再做正式的
            boolean verified = "verified".equals(curProfile.optString("status"));
            addKeyValueRow("适配方式", (verified ? "自动适配（已验证）" : "自动适配（实验）") + " · 写入 " + curProfile.optString("where"));
            if (!verified) showHint("这台机器的系统还没人工适配过，按探测到的规格自动生成。装上以后如果开机卡住、连着 3 次没开完，模块会自己停用，系统恢复原来的开机动画。");
            // For auto profiles that need calibration and are usable, the page stops after the
            // calibration button, so the file picker and generate button stay hidden until
            // calibration is done. The button is enabled only with root, the installer present,
            // DalroVoUtil not busy and no pending report.
            if (curProfile.optBoolean("needs_calibration") && curProfile.optBoolean("usable", true)) {
                boolean readyForCal = hasRoot && existsAnimationApp;
                addSettingRow("第一步：校准方向", null);
                showHint("这台机器第一次做开机动画：先装一个校准动画（一个大箭头，免费、不占额度），重启车机，开机时看箭头指向哪边，再回到这一页点一下。系统记下方向以后就能做正式的开机动画了。");
                TextView calibrateButton = UiStyle.createButton(activity, "生成校准动画（免费）", true,
                        new ClickDispatcher2(6, this, curProfile));
                calibrateButton.setEnabled(readyForCal && !DalroVoUtil.isBusy() && DalroVoUtil.getPendingJob(activity) == null);
                calibrateButton.setAlpha(calibrateButton.isEnabled() ? 1f : 0.4f);
                container.addView(calibrateButton, wrapContentParams(12));
                if (!readyForCal) showHint("要先装安装器，并且这台机器有 root。");
                showProgress();
                showRecentJobs();
                return;
            }
        }

        // 画面规格（同一个系统开了多种尺寸时才出现）
        JSONArray outputs = curProfile != null ? curProfile.optJSONArray("outputs") : null;
        if (outputs != null && outputs.length() > 1) {
            String[] labels = new String[outputs.length()];
            int defaultIndex = 0;
            for (int i = 0; i < outputs.length(); i++) {
                JSONObject o = outputs.optJSONObject(i);
                labels[i] = o.optInt("width") + "×" + o.optInt("height") + " " + o.optInt("fps") + "帧";
                // Before any choice, the output flagged "default" is used; later the remembered
                // outputId is matched. If nothing matches, index 0 is used, and if several match,
                // the last one wins. outputId is then overwritten with the resolved id.
                if (outputId == null ? o.optBoolean("default") : o.optString("id").equals(outputId)) defaultIndex = i;
            }
            outputId = outputs.optJSONObject(defaultIndex).optString("id");
            addToggleRow("画面", labels, defaultIndex, new ItemSelectListener(this, outputs, 1));
        } else if (outputs != null && outputs.length() == 1) {
            outputId = outputs.optJSONObject(0).optString("id");
        }

        // 选文件
        LinearLayout fileRow = viewBuilder.newRow();
        fileRow.setGravity(Gravity.CENTER_VERTICAL);
        fileRow.addView(UiStyle.createButton(activity, pickedMedia == null ? "选择图片或视频" : "换一个",
                pickedMedia == null, new SettingsClickListener4(this, 7)));
        if (pickedMedia != null) {
            fileRow.addView(UiStyle.createTextView(activity, pickedMedia.filename + " · "
                    + String.format(Locale.CHINA, "%.1f MB", pickedMedia.size / 1048576.0), 14, UiStyle.inactiveTextColor),
                    viewBuilder.leftMarginParams(12));
        }
        container.addView(wrapInCard(fileRow), viewBuilder.topMarginParams(12));

        // 规格提示
        int maxSourceMb = limits != null ? limits.optInt("max_source_mb", 10) : 10;
        // Video support is inferred from ".mp4" appearing in the allowed-extension JSON text.
        boolean mp4Allowed = limits != null && limits.optJSONArray("allowed_ext") != null
                && limits.optJSONArray("allowed_ext").toString().contains(".mp4");
        StringBuilder formatHint = new StringBuilder();
        formatHint.append("JPG、PNG 图片");
        if (mp4Allowed) {
            double maxSeconds = getMaxVideoSeconds();
            formatHint.append("，或 MP4、GIF 视频（");
            formatHint.append(maxSeconds == Math.rint(maxSeconds) ? String.valueOf((long) maxSeconds) : String.format(Locale.CHINA, "%.1f", maxSeconds));
            formatHint.append(" 秒以内）");
        }
        formatHint.append("，").append(maxSourceMb).append(" MB 以内。横屏车机建议用横图。");
        showHint(formatHint.toString());
        if (pickedMedia != null && isImageFile(pickedMedia.filename)) {
            String[] effectLabels = {"缓慢推近", "淡入后定格"};
            // Index 1 is shown only when effectMode is exactly "static"; null and "zoom" both show
            // index 0.
            addToggleRow("效果", effectLabels, "static".equals(effectMode) ? 1 : 0,
                    new SettingsIntListener(this, 0));
        }

        // 生成按钮
        boolean canGenerate = existsAnimationApp && hasRoot
                && curProfile != null && curProfile.optBoolean("usable", true) && pickedMedia != null && !DalroVoUtil.isBusy();
        StringBuilder buttonText = new StringBuilder("生成开机动画");
        if (quota != null) {
            if (quota.optBoolean("free_available")) {
                buttonText.append("（本月免费）");
            } else if (quota.optInt("credits") > 0) {
                buttonText.append("（用 1 次）");
            } else {
                buttonText.append("（¥").append(SettingsUiBuilder.formatPrice(quota.optInt("price_fen", 100))).append("）");
            }
        }
        TextView generateButton = UiStyle.createButton(activity, buttonText.toString(), true, new SettingsClickListener4(this, 8));
        generateButton.setEnabled(canGenerate);
        generateButton.setAlpha(canGenerate ? 1f : 0.4f);
        container.addView(generateButton, wrapContentParams(16));
        if (!canGenerate && !DalroVoUtil.isBusy()) {
            // Shows the first unmet requirement in the order installer, root, profile, file. When
            // only usability or busyness blocks generation, the hint is empty and nothing is
            // added.
            String hint = existsAnimationApp
                    ? (!hasRoot ? "这台机器没有 root（Magisk、KernelSU 或 APatch）"
                    : (curProfile == null ? "先选系统" : (pickedMedia == null ? "先选一张图片或一段视频" : "")))
                    : "要先装安装器";
            if (!hint.isEmpty()) showHint(hint);
        }

        showProgress();
        showRecentJobs();
    }

    /** 最近的生成任务 */
    public final void showRecentJobs() {
        // Shows at most five entries from recentJobs, with a status line for each, and a download
        // or cancel action where one applies.
        if (recentJobs == null || recentJobs.length() == 0) return;
        addSettingRow("最近生成", null);
        int shown = 0;
        // 计数按条目走，空条目也占一个名额
        for (int idx = 0; idx < recentJobs.length() && shown < 5; idx++, shown++) {
            JSONObject row = recentJobs.optJSONObject(idx);
            if (row == null) continue;
            String jid = row.optString("id");
            String st = row.optString("status");
            ViewGroup box = createCardLayout();
            LinearLayout text = new LinearLayout(activity);
            text.setOrientation(LinearLayout.VERTICAL);
            text.addView(UiStyle.createTextView(activity, row.optString("source_name"), 15, UiStyle.inactiveTextColor));
            String desc;
            // Statuses outside the listed ones, such as "created", fall to the default text.
            switch (st) {
                case "done":
                    desc = row.optBoolean("downloadable") ? "做好了" : "已过期";
                    break;
                case "failed":
                    desc = "失败：" + row.optString("error") + (row.optBoolean("refunded") ? "（额度已退）" : "");
                    break;
                case "cancelled":
                    desc = "已取消" + (row.optBoolean("refunded") ? "（额度已退）" : "");
                    break;
                case "expired":
                    desc = "已过期（成品只保留 7 天）";
                    break;
                case "running":
                    desc = "生成中";
                    break;
                case "queued":
                    desc = "排队中";
                    break;
                default:
                    desc = "等素材";
                    break;
            }
            text.addView(UiStyle.createTextView(activity, SettingsUiBuilder.formatTime(row.optLong("created_at")) + " · " + desc, 12, UiStyle.hintColor));
            box.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
            // Download is offered only for finished, still downloadable jobs while nothing is
            // busy. Cancel is offered for created or queued jobs unless the job id equals
            // DalroVoUtil.errorText.
            if ("done".equals(st) && row.optBoolean("downloadable") && !DalroVoUtil.isBusy()) {
                box.addView(viewBuilder.addButton("下载并安装", new DalroVoClickListener(this, jid, 1)),
                        viewBuilder.leftMarginParams(10));
            } else if (("created".equals(st) || "queued".equals(st)) && !jid.equals(DalroVoUtil.errorText)) {
                // 刚创建或排队中的任务可以取消
                box.addView(viewBuilder.addButton("取消", new DalroVoClickListener(this, jid, 0)),
                        viewBuilder.leftMarginParams(10));
            }
            container.addView(box, viewBuilder.topMarginParams(8));
        }
    }

    /** 缓存给进度条重新布局用 */
    public View progressFill;
    public TextView progressView;

    /**
     * Sets the fill width as a percentage of its parent bar. States 6 and 7 use a fixed 35 and
     * states 2 and 3 use 5; every other state uses DalroVoUtil.progress with a floor of 3. For
     * example, a 600 px bar at progress 50 gives 300 px, and at progress 0 it gives 18 px.
     */
    public final void resizePreview() {
        // Returns quietly when there is no bar on screen, so it is harmless to call after the page
        // has been rebuilt without one.
        if (progressFill == null || !(progressFill.getParent() instanceof View)) return;
        View bar = (View) progressFill.getParent();
        int pct;
        switch (DalroVoUtil.state) {
            case 6:
            case 7:
                pct = 35;
                break;
            case 2:
            case 3:
                pct = 5;
                break;
            default:
                pct = Math.max(3, DalroVoUtil.progress);
                break;
        }
        int width = bar.getWidth() * pct / 100;
        ViewGroup.LayoutParams lp = progressFill.getLayoutParams();
        lp.width = width;
        progressFill.setLayoutParams(lp);
    }

    @Override
    public final void onRefresh() {
        // DalroVoUtil holds a single static listener, so whichever page registered last receives
        // updates.
        DalroVoUtil.listener = new DalroVoProfileCallback(this, 0);
    }

    /** Shown again after another section: listens again, as on resume. */
    @Override
    public final void onShow() {
        onRefresh();
    }

    @Override
    public final void onHide() {
        // Clearing the listener stops updates from reaching this page while it is hidden; onShow
        // registers it again.
        DalroVoUtil.listener = null;
    }
}
