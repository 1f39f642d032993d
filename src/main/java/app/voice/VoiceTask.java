/*
 * Controller callbacks selected by kind, several of them chained. The speech-rate sample passes a
 * kind 3 task as its completion. Kinds 4 and 8 post kind 0 to run checkWakeState again after a
 * pause. Kind 5 posts a SpeakTask explaining why a reply was not spoken. The default kind clears
 * the awaitingReply flag that PeriodicTask sets and reports the connection as lost.
 */
package app.voice;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.launcher.AppUtils;

/**
 * 语音控制器用到的 Runnable，kind 决定做哪件事：
 * 0. 刷新唤醒状态 1. 结束这一句 2. 试念一句听听语速 3. 念完了 4. 停下录音，一秒后再刷新
 * 5. 念不出来时每天提醒一次 6. 续聊：能听就再听一句 7. 续聊结束 8. 亮屏后录音被抢了就重开
 * 其他. 3 秒没回话
 */
public final class VoiceTask implements Runnable {
  public final int kind;
  public final VoiceController owner;

  public VoiceTask(VoiceController owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        owner.checkWakeState();
        return;
      case 1:
        owner.finishUtterance();
        return;
      case 2: {
        VoiceController controller = owner;
        // The sample is skipped in states 2 and 3. In state 1, listening is stopped before
        // speaking.
        if (controller.state != 2 && controller.state != 3) {
          if (controller.state == 1) {
            controller.stopListening();
          }
          // speakingCount is raised here. The kind 3 task passed as the completion calls
          // onSpeechDone.
          controller.speakingCount++;
          controller.speaker.speak("你好，我是野菜，现在的语速是这样的", new VoiceTask(controller, 3), false);
        }
        return;
      }
      case 3:
        owner.onSpeechDone();
        return;
      case 4: {
        VoiceController controller = owner;
        if (controller.state == 1) {
          controller.stopListening();
        } else if (controller.state == 2) {
          controller.service = null;
        }
        // Whichever branch ran, the wake state is checked again 1000 ms later.
        controller.mainHandler.postDelayed(new VoiceTask(controller, 0), 1000);
        return;
      }
      case 5: {
        VoiceController controller = owner;
        if (VoiceController.getSettings().speakOn) {
          // The voice preferences store the last day this notice was given, formatted as yyyyMMdd.
          // The notice is therefore given at most once per calendar day, and only while speech
          // output is on.
          SharedPreferences p = controller.appContext.getSharedPreferences("voice", 0);
          String day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
          if (!day.equals(p.getString("cannotSpeakDay", ""))) {
            p.edit().putString("cannotSpeakDay", day).apply();
            // When the engine is installed and trusted, the reason is picked in this order: no
            // engine or a failed init, then not ready, then no Chinese support. If all of these
            // pass, the reason part is empty.
            TtsSpeaker t = controller.speaker;
            // Engine state is reported only when the elrerex TTS package is installed and signed
            // with the trusted certificate; otherwise the message suggests installing it.
            String msg = (t.isEngineInstalled("cn.elrerex.tts")
                && VoiceManager.isVoiceAppTrusted(t.appContext, "cn.elrerex.tts"))
                ? AppUtils.concat(new StringBuilder("回答没念出来："),
                      (t.engine == null || t.initFailed)
                                ? "播报引擎起不来"
                                : (!t.ready) ? "播报引擎还没起来"
                                        : (!t.langSupported) ? "车机的播报引擎不会说中文" : "",
                      "，可以在「高级功能 → 语音」换一个播报引擎")
                    : "车机没有中文播报，到「车机工具」装「野菜播报」就能念出来";
            // The message is delivered 3500 ms later through SpeakTask kind 0, which speaks or
            // shows it.
            controller.mainHandler.postDelayed(new SpeakTask(controller, msg, 0), 3500L);
          }
        }
        return;
      }
      case 6: {
        VoiceController controller = owner;
        // Follow-up listening starts only in state 0 or 1 and only if checkPermissionError returns
        // null. Otherwise the controller just re-evaluates its wake state.
        if ((controller.state == 0 || controller.state == 1) && controller.checkPermissionError() == null) {
          controller.startListening(-1, 0L, "followup");
        } else {
          controller.checkWakeState();
        }
        return;
      }
      case 7: {
        VoiceController controller = owner;
        // The retry flag is cleared before the check, so checkWakeState is free to schedule again.
        controller.wakeRetryScheduled = false;
        controller.checkWakeState();
        return;
      }
      case 8: {
        VoiceController controller = owner;
        // Acts only while state is 1, before silenceDeadline, and when wakeState.status is 2.
        // Setting silenceHandled then blocks repeats until something clears it.
        if (!controller.silenceHandled && controller.state == 1
            && SystemClock.elapsedRealtime() <= controller.silenceDeadline
            && controller.wakeState.status == 2) {
          controller.silenceHandled = true;
          controller.recordReply("亮屏后录音被别的应用抢了");
          Log.w("YecaiVoice", "亮屏 / 回桌面后唤醒录音被静音（"
              + (controller.wakeState.explainedSilence ? "另有应用在录" : "没看到别的应用")
              + "），重开一次");
          // Listening stops, and the wake state is checked 300 ms later so it can be started
          // again.
          controller.stopListening();
          controller.mainHandler.postDelayed(new VoiceTask(controller, 0), 300);
        }
        return;
      }
      default: {
        VoiceController controller = owner;
        // Acts only if a ping is still outstanding. Bumping requestId makes the number carried by
        // that ping stale before the loss is reported.
        if (controller.awaitingReply) {
          controller.awaitingReply = false;
          controller.requestId++;
          controller.onConnectionLost("3 秒没回话");
        }
        return;
      }
    }
  }
}
