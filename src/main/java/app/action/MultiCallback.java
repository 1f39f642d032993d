/*
 * Serves as one callback object for three unrelated async results, with owner and extra cast to
 * different types per method: a captured bitmap handed to a CardEngine background task, a
 * downloaded lyric rule set saved and loaded when newer, and a failed voice request turned into a
 * reply note. kind matters only in onError, where 1 handles recognition failures and any other
 * value handles chat failures.
 */
package app.action;

import android.graphics.Bitmap;

import app.engine.CardEngine;
import app.engine.SnapshotCallback;
import app.launcher.BackgroundTask2;
import app.net.ApiException;
import app.net.ErrorCallback;
import app.net.ResultCallback;
import app.voice.Utterance;
import app.voice.VoiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MultiCallback implements ResultCallback, ErrorCallback, SnapshotCallback {
    public final int kind;
    public final Object extra;
    public final Object owner;

    public MultiCallback(int kind2, Object owner2, Object extra2) {
        this.kind = kind2;
        this.owner = owner2;
        this.extra = extra2;
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        CardEngine c = (CardEngine) this.owner;
        // A null bitmap is dropped silently; otherwise extra is the key string passed along with
        // it.
        if (bitmap != null) {
            c.executor.execute(new BackgroundTask2(c, (String) this.extra, bitmap, 15));
        }
    }

    @Override
    public void accept(Object obj) {
        JSONObject j = (JSONObject) obj;
        LyricRuleStore owner2 = (LyricRuleStore) this.owner;
        // A reply without a version field reads as 0, so it never counts as newer than a stored
        // version of 0 or more.
        if (j.optInt("version") <= owner2.version) {
            ((ChangeListener) this.extra).onChanged("已是最新（第 " + owner2.version + " 版）", true);
            return;
        }
        // The file is written before loading, and any write failure reports an error and returns,
        // leaving the in-memory rules unchanged.
        try {
            FileOutputStream out = new FileOutputStream(new File(owner2.context.getFilesDir(), "lyric_rules.json"));
            try {
                out.write(j.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            } catch (Throwable th) {
                try {
                    out.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Exception e) {
            ((ChangeListener) this.extra).onChanged("保存规则失败：" + e.getMessage(), false);
            return;
        }
        owner2.load(j);
        ((ChangeListener) this.extra).onChanged("已更新到第 " + owner2.version + " 版", true);
    }

    @Override
    public void onError(String note, Exception e) {
        switch (this.kind) {
            case 1:
                VoiceController owner2 = (VoiceController) this.owner;
                Utterance utterance = (Utterance) this.extra;
                // With a fallback utterance the command is run locally and the reply ends with no
                // note.
                if (utterance != null) {
                    owner2.executeCommand(utterance);
                    owner2.finishReply(null);
                    return;
                }
                String reason;
                // Any failure that is not an ApiException counts as a network failure; a null
                // error code becomes empty, which then gets the service-unavailable message, as do
                // codes such as http_500 or bad_response.
                if (e instanceof ApiException) {
                    reason = ((ApiException) e).errorCode;
                } else {
                    reason = "network";
                }
                if (reason == null) {
                    reason = "";
                }
                if ("network".equals(reason)) {
                    note = "没联网，只能认常用的说法";
                } else if (reason.isEmpty() || reason.startsWith("http_") || "bad_response".equals(reason)) {
                    note = "在线识别暂时用不了，常用的说法照样能认";
                } else if (note == null || note.isEmpty()) {
                    note = "没听清，再说一次";
                }
                owner2.finishReply(note);
                return;
            default:
                VoiceController owner3 = (VoiceController) this.owner;
                String reason2;
                if (e instanceof ApiException) {
                    reason2 = ((ApiException) e).errorCode;
                } else {
                    reason2 = "network";
                }
                if (reason2 == null) {
                    reason2 = "";
                }
                if ("chat_off".equals(reason2)) {
                    // Here extra is the asked text, appended to the did-not-understand prefix;
                    // too_many and member_required keep the incoming note even when it is null.
                    note = "没听懂：".concat((String) this.extra);
                } else if ("too_many".equals(reason2) || "member_required".equals(reason2)) {
                    // the given note is shown as it is
                } else if ("network".equals(reason2)) {
                    note = "没联网，只能认常用的说法";
                } else {
                    note = "没想出来，再问一次";
                }
                owner3.finishReply(note);
                return;
        }
    }
}
