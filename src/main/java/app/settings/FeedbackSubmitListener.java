/*
 * Send handler for the feedback dialog. It checks the message, optionally gathers a diagnostics
 * text from many report sources, then locks the send button and hands everything to a ServerTask
 * on the download thread. The two TaskCallbacks passed alongside carry the dialog and the button,
 * so the upload's outcome can act on them after the background work.
 */
package app.settings;

import app.action.KeyLogStore;
import app.action.MapLaunchHelper;
import app.action.NavLog;
import app.action.StallWatchdog;
import app.desktop.RecipeStore;
import app.engine.DesktopLog;
import app.engine.DisplayLog;
import app.launcher.TaskCallback;
import app.net.AppExecutors;
import app.sysinfo.SystemReport;
import input.MiscUtils;

import cn.elrerex.launcher.SettingsActivity;

/** 发送钮：取文案和联系方式；勾了诊断就把系统快照、布局等诊断信息一并凑进去；后台上传。 */
public final class FeedbackSubmitListener implements android.view.View.OnClickListener {
    public final android.widget.CheckBox diagnosticsCheckBox;
    public final android.widget.EditText contactInput;
    public final android.app.AlertDialog dialog;
    public final android.widget.Button sendButton;
    public final android.widget.EditText messageInput;
    public final AboutSettingsPage owner;

    public FeedbackSubmitListener(AboutSettingsPage owner, android.widget.EditText message, android.widget.EditText contact,
                  android.widget.CheckBox withDiag, android.widget.Button send,
                  android.app.AlertDialog dialog) {
        this.owner = owner;
        this.messageInput = message;
        this.contactInput = contact;
        this.diagnosticsCheckBox = withDiag;
        this.sendButton = send;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(android.view.View view) {
        AboutSettingsPage owner = this.owner;
        String text = messageInput.getText().toString().trim();
        // The message is trimmed first, so blank or whitespace-only input only shows a prompt and
        // nothing is sent.
        if (text.isEmpty()) {
            owner.showMessage("写点内容再发");
            return;
        }
        String contacts = contactInput.getText().toString().trim();
        boolean attach = diagnosticsCheckBox.isChecked();
        // Stays empty when the checkbox is off; the task still receives it.
        String diag = "";
        if (attach) {
            RecipeStore sc = owner.pendingGroup;
            SettingsActivity ctx = owner.activity;
            // Any failure while collecting, of any Throwable kind, replaces the whole report with
            // an error line, so the feedback is still sent.
            try {
                StringBuilder diagBuilder = new StringBuilder();
                diagBuilder.append(SystemReport.buildReport(ctx, SystemReport.collectEntries(ctx)));
                diagBuilder.append("会员状态：");
                app.net.LicenseToken token = owner.eventBus.getTicket();
                // A null ticket is reported as "ok"; otherwise the ticket's reason is written.
                diagBuilder.append(token != null ? token.reason : "ok");
                diagBuilder.append('\n').append("布局：").append(sc.getRecipe().layoutLabel(false)).append('\n');
                diagBuilder.append(DesktopLog.dump());
                diagBuilder.append(DisplayLog.dump(ctx));
                diagBuilder.append(NavLog.dump());
                diagBuilder.append(MiscUtils.describeWindows());
                diagBuilder.append(MapLaunchHelper.buildDiagReport(ctx));
                diagBuilder.append(KeyLogStore.buildStatusReport(ctx, sc.getRecipe()));
                diagBuilder.append(StallWatchdog.buildLastBootReport());
                diag = diagBuilder.toString();
            } catch (Throwable err) {
                diag = "诊断信息读取失败：" + err;
            }
        }
        String payload = text;
        String contact = contacts;
        boolean withDiag = attach;
        android.widget.Button send = this.sendButton;
        // Disabled before the upload starts, so further taps cannot launch another send while this
        // one runs.
        send.setEnabled(false);
        send.setText("发送中…");
        // The callbacks are built with codes 9 and 10; one receives the dialog and the other the
        // send button.
        AppExecutors.runOnDownloadThread(new ServerTask(owner, withDiag, diag, payload, contact),
                new TaskCallback(9, owner, dialog),
                new TaskCallback(10, owner, send));
    }
}
