/*
 * Builds the "about" settings page as rows added to the inherited container: version, an update
 * button with a status hint built from stored update-check preferences, channel and auto-check
 * toggles, contact links, a crash-report toggle, policy buttons and, when diagnostics is set, a
 * diagnostics section. onItemClick rebuilds everything from the fields checking, updateInfo and
 * pendingMessage. startCheck and setBetaChannel change those fields, call refreshActivity, and
 * hand the update check to the download thread with callbacks that hold this page. The diagnostics
 * section posts refreshTask after 1.5 seconds, and onShow and onHide both cancel it.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.ChoiceState;
import app.action.MapLaunchHelper;
import app.dalrovo.StringConcatUtil;
import app.launcher.AppUtils;
import app.launcher.ClickDispatcher2;
import app.launcher.CrashReporter;
import app.launcher.LoadCallback;
import app.launcher.ScheduledTask;
import app.launcher.SwitchClickListener2;
import app.launcher.UpdateChecker;
import app.net.AppExecutors;
import app.net.LicenseToken;
import app.sysinfo.SystemReport;
import app.ui.UiStyle;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.YecaiApp;
import dropbox.report.ReportLine;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public final class AboutSettingsPage extends SettingsRowBuilder {
    /**
     * Search index rows: a title, the page key "about" (the same key getOptions returns), a
     * space-separated keyword string and, in three of the five rows, a one-line description.
     */
    public static final String[][] SEARCH_ENTRIES = new String[][]{new String[]{"\u91ce\u83dc\u684c\u9762", "about", "\u7248\u672c \u5173\u4e8e \u4f5c\u8005 \u68c0\u67e5\u66f4\u65b0 \u5347\u7ea7 \u81ea\u66f4\u65b0 \u65b0\u7248\u672c \u5efa\u8bae\u4e0e\u53cd\u9988 \u53cd\u9988 \u5efa\u8bae bug \u95ee\u9898 QQ\u7fa4 \u4ea4\u6d41\u7fa4 \u8f66\u53cb\u7fa4 \u4f7f\u7528\u5e2e\u52a9"}, new String[]{"更新通道", "about", "更新通道 测试版 正式版 beta 内测 尝鲜 抢先体验", "测试版会先收到新版本，可能有还没发现的问题。"}, new String[]{"自动检查更新", "about", "自动检查更新 自动更新 更新提醒 更新弹窗 不弹窗 关闭更新 跳过这一版", "关了有新版本不再弹窗，必须更新的版本除外。"}, new String[]{"帮助我们改进", "about", "自动发送崩溃报告 崩溃 上报 闪退 隐私", "桌面崩溃后自动把技术信息发给我们；可以关。"}, new String[]{"协议与政策", "about", "用户协议 隐私政策 会员服务协议 协议 隐私"}};
    /**
     * True while an update check is running; it guards startCheck against a second check and greys
     * out the update button.
     */
    public boolean checking;
    public boolean diagnostics;
    /**
     * Result of the last manual check. Null means no check has finished since the page was created
     * or the channel was changed.
     */
    public ChoiceState updateInfo;
    /**
     * Hint shown under the update buttons in place of the stored auto-check status; cleared at the
     * start of each check.
     */
    public String pendingMessage;
    /**
     * Kept so later refreshes can update the lyric-detection text after the view is built.
     */
    public TextView diagText;
    public int tickCount;
    public long lastTime;
    public final ScheduledTask refreshTask = new ScheduledTask(this, 3);

    public AboutSettingsPage(SettingsActivity settingsActivity) {
        super(settingsActivity);
    }

    @Override
    public final String[] getOptions() {
        return new String[]{"about"};
    }

    /**
     * A second call while a check is in flight returns at once, so at most one check runs from
     * this page.
     */
    public final void startCheck() {
        if (checking) {
            return;
        }
        checking = true;
        pendingMessage = null;
        // Redraws with checking set, so the update button shows the waiting label and cannot be
        // clicked.
        refreshActivity();
        boolean useBeta = UpdateChecker.isBetaChannel(activity);
        // The channel is read once here and passed to the loader, so changing it mid-check does
        // not affect the running check; the two UpdateCallback instances are told apart by 0 and
        // 1.
        AppExecutors.runOnDownloadThread(new LoadCallback(this, useBeta, 1), new UpdateCallback(this, 0), new UpdateCallback(this, 1));
    }

    public final void openInBrowser(final String page) {
        // Appends the page name and ".html" to the site root; a page name "x" opens the root's
        // x.html.
        String url = AppUtils.concat("https://launcher.example/", page, ".html");
        // When no app can open the URL, a message naming the site is shown instead.
        if (!MapLaunchHelper.openUrl(activity, url)) {
            showMessage("本机没有浏览器，请在手机上打开 launcher.example");
        }
    }

    /**
     * Beta is stored as the value "beta"; the stable channel removes the key instead of storing a
     * second value.
     */
    public final void setBetaChannel(final boolean useBeta) {
        final android.content.SharedPreferences.Editor editor = UpdateChecker.prefs(activity).edit();
        if (useBeta) {
            editor.putString("upd.channel", "beta");
        } else {
            editor.remove("upd.channel");
        }
        // Zeroing lastCheck, lastCode and lastMin makes the status hint fall back to its
        // never-checked text, so it does not report a version found on the other channel.
        editor.putLong("upd.lastCheck", 0L).putLong("upd.lastCode", 0L).putLong("upd.lastMin", 0L).putBoolean("upd.lastBeta", false).apply();
        UpdateChecker.deferredUpdate = null;
        updateInfo = null;
        pendingMessage = null;
        refreshActivity();
        // Runs a fresh check on the new channel; if one is already running, startCheck ignores
        // this call.
        startCheck();
    }

    @Override
    public final void onItemClick(final String category) {
        SettingsUiBuilder uiBuilder2 = viewBuilder;
        LinearLayout richer = uiBuilder2.newRow();
        richer.addView(UiStyle.createButton(activity, "使用帮助：各功能怎么用、设置在哪", true, new SettingsClickListener5(this, 0)));
        container.addView(wrapInCard(richer), uiBuilder2.topMarginParams(4));
        addSettingRow("\u91ce\u83dc\u684c\u9762", null);
        richer = uiBuilder2.newRow();
        richer.setBackground(UiStyle.createRippleBackground(activity, 0, 8.0f));
        richer.addView(UiStyle.createTextView(activity, "\u7248\u672c", 15.0f, UiStyle.disabledColor), uiBuilder2.labelParams());
        final StringBuilder stringBuilder3 = new StringBuilder("2.1.7");
        // A missing value reads as 0, which the test below treats as "not a test build".
        final long stableCode = UpdateChecker.prefs(activity).getLong("upd.stableCode", 0L);
        // This build (code 130) is ahead of the published stable release, so it is a test build
        final boolean isTestBuild = stableCode > 0L && 130L > stableCode;
        richer.addView(UiStyle.createTextView(activity, AppUtils.concat(stringBuilder3, isTestBuild ? " \u6d4b\u8bd5\u7248" : "", " \u00b7 \u9ad8\u901a\u7248"), 15.0f, UiStyle.inactiveTextColor), new LinearLayout.LayoutParams(0, -2, 1.0f));
        richer.setPadding(0, UiStyle.dpToPx(activity, 8.0f), 0, UiStyle.dpToPx(activity, 8.0f));
        richer.setOnClickListener(new SettingsClickListener5(this, 7));
        container.addView(richer, uiBuilder2.topMarginParams(2));
        // The Android 9 hint appears only when SDK 28 is reported and the UID check passes.
        if (MapLaunchHelper.isNotSystemUid() && MapLaunchHelper.sdkInt() == 28) {
            showHint("安卓 9 属于测试支持，遇到问题请在「建议与反馈」里告诉我们。");
        }
        richer = uiBuilder2.newRow();
        boolean enabled = !checking;
        String label;
        if (checking) {
            label = "请稍候…";
        } else {
            // Three labels: a new version gives "update to", prefixed "beta" when isBeta is set; a
            // finished check with nothing new gives "already latest"; no result yet gives "check
            // for updates".
            label = updateInfo != null && updateInfo.hasUpdate()
                    ? new StringBuilder("更新到").append(updateInfo.isBeta ? "测试版 " : " ").append(updateInfo.versionName).toString()
                    : (updateInfo != null ? "已是最新" : "检查更新");
        }
        // After a check that found nothing, the button stays disabled even though checking is
        // false.
        if (updateInfo != null && !updateInfo.hasUpdate()) {
            enabled = false;
        }
        final boolean hasUpdate = updateInfo != null && updateInfo.hasUpdate();
        final View updateButton = UiStyle.createButton(activity, label, hasUpdate, new SwitchClickListener2(this, hasUpdate, 1));
        // Removing the listener as well as setting clickable false keeps a disabled button inert;
        // the 0.45 alpha shows it greyed out.
        if (!enabled) {
            updateButton.setOnClickListener(null);
            updateButton.setClickable(false);
            updateButton.setAlpha(0.45f);
        }
        richer.addView(updateButton);
        richer.addView(UiStyle.createButton(activity, "建议与反馈", false, new SettingsClickListener5(this, 4)), createSpacingParams());
        container.addView(wrapInCard(richer), uiBuilder2.topMarginParams(4));
        // A message from the last check takes priority over the stored auto-check status.
        String string = pendingMessage;
        if (string != null) {
            showHint(string);
        } else {
            SharedPreferences shellPrefs = activity.getSharedPreferences("shell", 0);
            String string2;
            if (!activity.getSharedPreferences("shell", 0).getBoolean("upd.auto", true)) {
                string2 = "自动检查更新已关闭：有新版本不再弹窗提醒，必须更新的版本除外。想更新时点上面的「检查更新」。";
            } else {
                final long lastCheck = shellPrefs.getLong("upd.lastCheck", 0L);
                final String lastError = shellPrefs.getString("upd.lastErr", "");
                // lastCheck of 0 means no automatic check has succeeded yet, or the record was
                // reset by setBetaChannel. Any stored error is shown with a half-hour retry note.
                if (lastCheck <= 0L) {
                    string2 = lastError.isEmpty()
                            ? "桌面打开 20 秒后会自动查一次更新，之后每天查一次。"
                            : AppUtils.concat("自动查更新没成：", lastError, "。半小时后再试。");
                } else {
                    final DateFormat format = new SimpleDateFormat("M\u6708d\u65e5 HH:mm", Locale.CHINA);
                    final String prefix = "上次自动查更新：" + format.format(new Date(lastCheck)) + "，";
                    final long lastCode = shellPrefs.getLong("upd.lastCode", 0L);
                    String lastVersion;
                    // Only a stored code above this build's 130 counts as a newer version. A
                    // stored 128 leaves lastVersion null and the hint says "already latest".
                    if (lastCode > 130L) {
                        lastVersion = shellPrefs.getString("upd.lastVer", "");
                    } else {
                        lastVersion = null;
                    }
                    String status;
                    if (lastVersion == null) {
                        status = StringConcatUtil.concat(prefix, "已是最新。");
                    } else {
                        status = new StringBuilder().append(prefix).append(shellPrefs.getBoolean("upd.lastBeta", false) ? "有测试版 " : "有新版 ").append(lastVersion).append("。").toString();
                        final long snoozeUntil = shellPrefs.getLong("upd.snoozeUntil", 0L);
                        // Skip wins over snooze. It applies only while the skipped code is still
                        // the latest and that release's minimum code, lastMin, is at most 130, so
                        // this build can still run.
                        if (shellPrefs.getLong("upd.skipCode", 0L) == lastCode && shellPrefs.getLong("upd.lastMin", 0L) <= 130L) {
                            status = StringConcatUtil.concat(status, "这一版已跳过，出了新版本再提醒。");
                        } else if (shellPrefs.getLong("upd.snoozeCode", 0L) == lastCode && System.currentTimeMillis() < snoozeUntil) {
                            status = AppUtils.newBuilderWith(status, "点过「稍后」，").append(format.format(new Date(snoozeUntil))).append(" 前不再弹。").toString();
                        }
                    }
                    // A failed recent check is appended to the status instead of replacing it, so
                    // the last good result stays visible.
                    string2 = !lastError.isEmpty() ? status + " 最近一次没查成：" + lastError : status;
                }
            }
            showHint(string2);
        }
        if (updateInfo != null && updateInfo.hasUpdate()) {
            // Release notes appear only when a newer version is available; an empty changelog
            // shows a fixed placeholder in the hint colour.
            container.addView(UiStyle.createBoldTextView(activity, AppUtils.concat(new StringBuilder().append(updateInfo.isBeta ? "测试版 " : ""), updateInfo.versionName, " 更新内容"), 15.0f, UiStyle.inactiveTextColor), uiBuilder2.topMarginParams(12));
            final TextView notesView = UiStyle.createTextView(activity, updateInfo.changelog.isEmpty() ? "这一版没有写更新说明。" : updateInfo.changelog, 14.0f, updateInfo.changelog.isEmpty() ? UiStyle.hintColor : UiStyle.disabledColor);
            notesView.setLineSpacing(0.0f, 1.4f);
            container.addView(notesView, uiBuilder2.topMarginParams(6));
        }
        // Index 1 marks the beta channel as selected.
        addToggleRow("\u66f4\u65b0\u901a\u9053", new String[]{"\u6b63\u5f0f\u7248", "\u6d4b\u8bd5\u7248"}, UpdateChecker.isBetaChannel(activity) ? 1 : 0, new ToggleListener(this, 0));
        // Auto-check defaults to on (index 0) when the key is missing.
        addToggleRow("\u81ea\u52a8\u68c0\u67e5\u66f4\u65b0", new String[]{"\u5f00\u542f", "\u5173\u95ed"}, UpdateChecker.prefs(activity).getBoolean("upd.auto", true) ? 0 : 1, new ToggleListener(this, 1));
        addKeyValueRow("\u4f5c\u8005", "\u793a\u4f8b\u4f5c\u8005");
        addKeyValueRow("\u6296\u97f3", "\u793a\u4f8b\u4f5c\u8005");
        richer = uiBuilder2.newRow();
        richer.addView(UiStyle.createTextView(activity, "网站", 15.0f, UiStyle.disabledColor), uiBuilder2.labelParams());
        TextView linkView = UiStyle.createTextView(activity, "launcher.example", 15.0f, UiStyle.highlightColor);
        // 8 = underline
        linkView.setPaintFlags(linkView.getPaintFlags() | 8);
        linkView.setPadding(0, UiStyle.dpToPx(activity, 6.0f), UiStyle.dpToPx(activity, 12.0f), UiStyle.dpToPx(activity, 6.0f));
        linkView.setOnClickListener(new SettingsClickListener5(this, 8));
        richer.addView(linkView);
        container.addView(richer, uiBuilder2.topMarginParams(4));
        richer = uiBuilder2.newRow();
        richer.addView(UiStyle.createTextView(activity, "QQ \u7fa4", 15.0f, UiStyle.disabledColor), uiBuilder2.labelParams());
        linkView = UiStyle.createTextView(activity, "123456789（点一下复制）", 15.0f, UiStyle.highlightColor);
        linkView.setPadding(0, UiStyle.dpToPx(activity, 6.0f), UiStyle.dpToPx(activity, 12.0f), UiStyle.dpToPx(activity, 6.0f));
        linkView.setOnClickListener(new SettingsClickListener5(this, 9));
        richer.addView(linkView);
        container.addView(richer, uiBuilder2.topMarginParams(4));
        addSettingRow("\u5e2e\u52a9\u6211\u4eec\u6539\u8fdb", null);
        final String[] choices = new String[]{"开启", "关闭"};
        final Set liveActivities = CrashReporter.liveActivities;
        int crashReportsOn;
        try {
            Context appContext = activity.getApplicationContext();
            // Reads the crash flag through a device-protected storage context when one can be
            // created, and keeps the app context if the call throws.
            try {
                appContext = appContext.createDeviceProtectedStorageContext();
            } catch (Throwable ignored) {
                // keep the regular context
            }
            crashReportsOn = appContext.getSharedPreferences("crash", 0).getBoolean("on", true) ? 1 : 0;
        } catch (Throwable ignored) {
            // Any failure reading the flag counts as enabled, matching the default of true.
            crashReportsOn = 1;
        }
        // XOR with 1 turns the stored flag into a choice index: on (1) selects index 0, "on", and
        // off (0) selects index 1.
        addToggleRow("自动发送崩溃报告", choices, crashReportsOn ^ 1, new ToggleListener(this, 2));
        addSettingRow("\u534f\u8bae\u4e0e\u653f\u7b56", null);
        richer = uiBuilder2.newRow();
        richer.addView(UiStyle.createButton(activity, "用户协议", false, new SettingsClickListener5(this, 1)));
        richer.addView(UiStyle.createButton(activity, "隐私政策", false, new SettingsClickListener5(this, 2)), createSpacingParams());
        richer.addView(UiStyle.createButton(activity, "会员服务协议", false, new SettingsClickListener5(this, 3)), createSpacingParams());
        container.addView(wrapInCard(richer), uiBuilder2.topMarginParams(4));
        // The diagnostics section is built only while diagnostics is set.
        if (diagnostics) {
            addSettingRow("\u8bca\u65ad", null);
            addKeyValueRow("窗口后端", YecaiApp.instance.floatManager.factory.name());
            final LicenseToken licenseToken = eventBus.getTicket();
            // With no ticket, the status row shows "ok"; otherwise it shows the ticket's reason.
            addKeyValueRow("会员状态", licenseToken != null ? licenseToken.reason : "ok");
            container.addView(UiStyle.createButton(activity, "复制安装包指纹（查会员问题用）", false, new SettingsClickListener5(this, 5)), uiBuilder2.topMarginParams(8));
            container.addView(UiStyle.createTextView(activity, "体检报告", 15.0f, UiStyle.inactiveTextColor), uiBuilder2.topMarginParams(16));
            final ArrayList reportLines = SystemReport.collectEntries(activity);
            final LinearLayout reportCard = AppUtils.createLayout(1, activity);
            // The card outline width is 0 in dark theme and 1 otherwise.
            reportCard.setBackground(UiStyle.createStrokedDrawable(activity, UiStyle.strokeColor, 16.0f, UiStyle.trackColor, UiStyle.themeConfig.isDark ? 0.0f : 1.0f));
            reportCard.setPadding(UiStyle.dpToPx(activity, 16.0f), UiStyle.dpToPx(activity, 8.0f), UiStyle.dpToPx(activity, 16.0f), UiStyle.dpToPx(activity, 8.0f));
            for (ReportLine reportLine : (ArrayList<ReportLine>) reportLines) {
                final LinearLayout lineRow = uiBuilder2.newRow();
                lineRow.setPadding(0, UiStyle.dpToPx(activity, 10.0f), 0, UiStyle.dpToPx(activity, 10.0f));
                // 48 is Gravity.TOP, so the dot lines up with the first line of a wrapped report
                // line.
                lineRow.setGravity(48);
                final View view3 = new View(activity);
                final int level = reportLine.timestamp;
                // The line's timestamp field picks the dot colour: 0 highlight, 1 icon tint, 2
                // danger, any other value hint.
                view3.setBackground(UiStyle.createRoundedDrawable(activity, level == 0 ? UiStyle.highlightColor : (level == 1 ? UiStyle.iconTint : (level == 2 ? UiStyle.dangerColor : UiStyle.hintColor)), 4.0f));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 8.0f), UiStyle.dpToPx(activity, 8.0f));
                layoutParams.topMargin = UiStyle.dpToPx(activity, 6.0f);
                lineRow.addView(view3, layoutParams);
                final TextView view6 = UiStyle.createTextView(activity, reportLine.tag, 14.0f, UiStyle.disabledColor);
                // Fixed-width tag column, 96 dp in compact mode and 130 dp otherwise, so the
                // values of all lines start in the same column.
                layoutParams = new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, compact ? 96.0f : 130.0f), -2);
                layoutParams.leftMargin = UiStyle.dpToPx(activity, 12.0f);
                lineRow.addView(view6, layoutParams);
                lineRow.addView(UiStyle.createTextView(activity, reportLine.text, 14.0f, UiStyle.inactiveTextColor), new LinearLayout.LayoutParams(0, -2, 1.0f));
                reportCard.addView(lineRow);
            }
            container.addView(reportCard, uiBuilder2.topMarginParams(8));
            // The copy button gets the same list that was drawn, so the copied report matches the
            // screen.
            container.addView(UiStyle.createButton(activity, "复制体检报告", false, new ClickDispatcher2(2, this, reportLines)), wrapContentParams(10));
            container.addView(UiStyle.createTextView(activity, "歌词侦测", 15.0f, UiStyle.inactiveTextColor), uiBuilder2.topMarginParams(24));
            showHint("放一首歌，读不到歌词时把这段复制发给我们。");
            final HorizontalScrollView scrollView = new HorizontalScrollView(activity);
            scrollView.setBackground(UiStyle.createStrokedDrawable(activity, UiStyle.strokeColor, 12.0f, UiStyle.trackColor, 1.0f));
            diagText = UiStyle.createTextView(activity, "", 12.0f, UiStyle.inactiveTextColor);
            diagText.setTypeface(Typeface.MONOSPACE);
            diagText.setLineSpacing(0.0f, 1.3f);
            final int listWidth = UiStyle.dpToPx(activity, 14.0f);
            diagText.setPadding(listWidth, listWidth, listWidth, listWidth);
            diagText.setText(colorScheme.describe(activity, targetKey));
            scrollView.addView(diagText);
            container.addView(scrollView, uiBuilder2.topMarginParams(8));
            container.addView(UiStyle.createButton(activity, "复制侦测结果", false, new SettingsClickListener5(this, 6)), uiBuilder2.topMarginParams(10));
            // Schedules the refresh only after the diagnostics views exist; onShow and onHide
            // remove it again.
            uiHandler.postDelayed(refreshTask, 1500L);
        }
    }

    @Override
    public final void onShow() {
        uiHandler.removeCallbacks(refreshTask);
    }

    @Override
    public final void onHide() {
        uiHandler.removeCallbacks(refreshTask);
    }
}
