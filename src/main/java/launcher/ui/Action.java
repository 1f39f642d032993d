/*
 * Packs two deferred jobs into one Runnable, and the constructor that was used fixes the mode. In
 * mode 0 the wizard's next step is written to SharedPreferences first, and then the target Intent
 * is started from the wizard's activity. If that launch throws, the wizard shows a tip and
 * schedules a recheck. In mode 1 the speaker's active text and queue are cleared, and then speech
 * starts either at once or after a short tone and a 320 ms delay.
 */
package launcher.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ToneGenerator;

import app.dalrovo.DalrovoWorker;
import app.desktop.PermissionWizard;
import app.launcher.HomeActions;
import app.voice.TtsSpeaker;

import cn.elrerex.launcher.HomeActivity;

import java.util.ArrayList;

/** 两种延迟动作：0 权限向导记下步骤后跳系统页；1 朗读，可先响一声提示音再开始。 */
public final class Action implements Runnable {
    public final int mode;
    /**
     * These slots change meaning with mode: host is the wizard or the speaker, payload is the
     * preferences or the item list, step is the saved wizard step or the speech start index, and
     * intent is the target Intent or the completion Runnable.
     */
    public final Object host;
    public final Object payload;
    public final int               step;
    /**
     * In mode 0 this picks startActivityForResult over startActivity; in mode 1 it picks the
     * tone-first path.
     */
    public final boolean useResult;
    public final Object intent;

    public Action(PermissionWizard host, SharedPreferences prefs, int nextStep, boolean useResult, Intent intent) {
        mode = 0;
        this.host = host;
        payload = prefs;
        step = nextStep;
        this.useResult = useResult;
        this.intent = intent;
    }

    public Action(TtsSpeaker speaker, ArrayList items, int start, Runnable done, boolean useResult) {
        mode = 1;
        host = speaker;
        payload = items;
        step = start;
        intent = done;
        this.useResult = useResult;
    }

    @Override public void run() {
        switch (mode) {
            case 0: {
                PermissionWizard wizard = (PermissionWizard) host;
                ((SharedPreferences) payload).edit().putInt("permWizardStep", step).apply();
                Intent target = (Intent) intent;
                // The wizard's ctx must be a HomeActivity; this cast sits outside the try, so any
                // other context fails here.
                Activity activity = (HomeActivity) wizard.ctx;
                try {
                    if (useResult) activity.startActivityForResult(target, 1719);
                    else activity.startActivity(target);
                } catch (Throwable cantOpen) {
                    // 系统页打不开时提示用户手动前往，并重新检查
                    ((HomeActions) wizard.onChange).activity
                            .showTip("\u8fd9\u53f0\u673a\u5668\u6253\u4e0d\u5f00\u8fd9\u4e2a\u7cfb\u7edf\u9875\uff0c\u8bf7\u5230\u7cfb\u7edf\u8bbe\u7f6e\u91cc\u627e\u300c\u5e94\u7528 \u2192 \u91ce\u83dc\u684c\u9762\u300d");
                    wizard.scheduleCheck();
                }
                return;
            }
            default: {
                TtsSpeaker speaker = (TtsSpeaker) host;
                // This is done before branching, so the immediate start and the delayed start both
                // begin with no active text or queue.
                speaker.activeText = null;
                speaker.activeQueue = null;
                ArrayList items = (ArrayList) payload;
                int start = step;
                Runnable done = (Runnable) intent;
                if (!useResult) {
                    speaker.speakSegment(items, 0, start, done);
                } else {
                    // 先响一声提示音，320ms 后再开始念；提示音失败就直接念
                    speaker.statusLabel = "\u5728\u5ff5"; // 在念
                    speaker.statusTime = System.currentTimeMillis();
                    // Current speech is stopped and listeners are told the new status before the
                    // tone plays.
                    speaker.stopSpeaking();
                    speaker.notifyListeners();
                    try {
                        ToneGenerator generator = new ToneGenerator(3,
                                Math.min(100, Math.max(100, Math.min(300, TtsSpeaker.settings().volume)) * 60 / 100));
                        generator.startTone(25, 180);
                        // The generator, the done callback and the delayed task are kept on the
                        // speaker, so they outlive this call.
                        speaker.toneGenerator = generator;
                        speaker.onDone = done;
                        DalrovoWorker task = speaker.pendingStart = new DalrovoWorker(speaker, items, start, done, 8);
                        // The 320 ms delay leaves room for the 180 ms tone to finish before speech
                        // begins.
                        speaker.handler.postDelayed(task, 320L);
                    } catch (Throwable toneFailed) {
                        // When this path is taken, the status label and the stopSpeaking call from
                        // above still stand.
                        speaker.speakSegment(items, 0, start, done);
                    }
                }
                return;
            }
        }
    }
}
