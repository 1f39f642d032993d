/*
 * Receives the outcomes of backup-page network calls by kind. onError treats every kind the same
 * way: the activity state first gets a chance to handle the failure as an authentication error,
 * and the message is shown only if it declines. In accept, kind 1 passes a fetched shared recipe
 * to the restore confirmation, and every other kind shows a new share code in a dialog with a copy
 * button.
 */
package app.settings;

import android.widget.TextView;

import app.net.ErrorCallback;
import app.net.ResultCallback;
import app.ui.UiStyle;
import cn.elrerex.launcher.SettingsActivity;

import org.json.JSONObject;

/**
 * SettingsRowBuilder 的各种结果回调，用 switch 分派。
 */
public final class ResultHandler implements ErrorCallback, ResultCallback {
    public final int kind;
    public final BackupPage owner;

    public ResultHandler(BackupPage owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onError(String message, Exception e) {
        switch (kind) {
            case 0: {
                SettingsRowBuilder act = owner;
                // When handleAuthError returns true, no message is shown.
                if (act.activityState.handleAuthError(e)) return;
                act.showMessage(message);
                break;
            }
            case 2: {
                SettingsRowBuilder act = owner;
                if (act.activityState.handleAuthError(e)) return;
                act.showMessage(message);
                break;
            }
            default: {
                SettingsRowBuilder act = owner;
                if (act.activityState.handleAuthError(e)) return;
                act.showMessage(message);
                break;
            }
        }
    }

    @Override
    public void accept(Object obj) {
        switch (kind) {
            case 1: {
                BackupPage act = owner;
                JSONObject body = (JSONObject) obj;
                // optString gives an empty string for a missing key and optJSONObject gives null,
                // so showRestoreConfirm receives those values when the fields are absent.
                String recipeName = body.optString("name");
                String ownerName = body.optString("owner");
                JSONObject recipe = body.optJSONObject("data");
                act.showRestoreConfirm(recipeName, ownerName, recipe);
                break;
            }
            default: {
                SettingsRowBuilder act = owner;
                JSONObject t = (JSONObject) obj;
                String code = t.optString("code");
                // optLong returns 0 when expires_at is absent, and 0 is shown as a permanent code.
                long expiresAt = t.optLong("expires_at");

                int highlightColor = UiStyle.highlightColor;
                SettingsActivity activity = act.activity;
                // The code is drawn large and bold in the highlight colour, with wide letter
                // spacing and 16dp top and 8dp bottom padding.
                TextView tv = UiStyle.createBoldTextView(activity, code, 40.0f, highlightColor);
                tv.setGravity(17);
                tv.setLetterSpacing(0.2f);
                tv.setPadding(0, UiStyle.dpToPx(activity, 16.0f), 0, UiStyle.dpToPx(activity, 8.0f));

                act.viewBuilder.createDialog().setTitle("分享码")
                        .setView(tv)
                        .setMessage(expiresAt > 0
                                        ? "有效期到 " + SettingsUiBuilder.formatTime(expiresAt)
                                        + "。对方在 设置 → 账号与云端 → 输入分享码 导入。"
                                        : "永久有效。对方在 设置 → 账号与云端 → 输入分享码 导入。")
                        .setPositiveButton("复制", new DialogClickListener3(2, act, code))
                        .setNegativeButton("关闭", null).show();
                break;
            }
        }
    }
}
