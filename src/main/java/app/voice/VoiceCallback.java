/*
 * Turns an online recognition result into a reply request. Blank text ends the turn with a retry
 * prompt. Otherwise the words are logged by length, shown as a tip, and sent as an AppTask on the
 * download thread with recent history, a time and noise context, an entry catalog and the stored
 * token, with ResultHandler2 and MultiCallback as its handlers.
 */
package app.voice;

import app.action.MapLaunchHelper;
import app.action.MultiCallback;
import app.net.AppExecutors;
import app.net.ResultCallback;
import app.settings.AppTask;
import app.settings.ImagePicker;
import app.settings.ResultHandler2;
import app.sysinfo.SystemReport;

import cn.elrerex.launcher.YecaiApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 在线识别的结果：认出的话交给野菜对话，回答由 ResultHandler2 去做、去念。
 */
public final class VoiceCallback implements ResultCallback {
    public final VoiceController voice;

    public VoiceCallback(VoiceController voice) {
        this.voice = voice;
    }

    @Override
    public void accept(Object result) {
        VoiceController vc = voice;
        // The result must be a JSONObject. optString gives an empty string when "text" is missing,
        // so that case also takes the blank branch.
        String text = ((JSONObject) result).optString("text").trim();
        if (text.isEmpty()) {
            vc.onNotUnderstood();
            vc.finishReply("没听清，再说一次");
            return;
        }
        vc.logger.appendStep("在线认出 " + text.length() + " 个字");
        vc.showTip("「" + text + "」");
        // Earlier questions and answers go along as context for 3 minutes after the last one.
        ArrayList<String[]> history = System.currentTimeMillis() - vc.lastQueryAt < 180000L
                ? new ArrayList<>(vc.recentHistory) : new ArrayList<>();
        // Key and value pairs: at 14:05 with noise this is {"time","14:05","driving","1"} followed
        // by four empty strings.
        String[] ctx = {"time", new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()),
                "driving", vc.isNoisy() ? "1" : "", "", "", "", ""};
        ArrayList catalog = VoiceSearchHelper.collectEntries(ImagePicker.collectSettingPairs(),
                SystemReport.getHelpText(vc.appContext), MapLaunchHelper.isNotSystemUid(),
                MapLaunchHelper.isSystemPrivileged(), new app.settings.MultiCallback(12));
        String token = YecaiApp.instance.broadcastHub.readSecret("token");
        AppExecutors.runOnDownloadThread(new AppTask(text, history, ctx, catalog, token, 0),
                new ResultHandler2(2, vc, text, false), new MultiCallback(0, vc, text));
    }
}
