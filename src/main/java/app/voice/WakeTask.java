/*
 * Work done after a wake word, selected by kind. Each kind is tied to the session id captured when
 * the task was created. Kind 0 passes the id to onSilenceDetected. Kind 1 builds the phrase index,
 * adds pick and cancel words when choices are pending, and starts recognition or a session on the
 * voice service. Under the controller lock, it then installs the index and forwards the audio
 * frames buffered in the meantime. The other kind plays a short wake reply unless speech was
 * already detected, and sets ignoreUntil to cover the reply's length.
 */
package app.voice;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import cn.elrerex.launcher.qcom.R;

import java.util.ArrayList;
import java.util.Iterator;

import app.action.GeoPoint;
import app.pet.Listeners;
import voice.ipc.VoiceProxy;
import voice.ipc.VoiceService;

/**
 * 唤醒后要做的事，kind 决定做哪件：
 * 0. 检查这一轮有没有出声 1. 建好指令表，交给野菜语音识别 其他. 还没开口就回一声「我在」
 */
public final class WakeTask implements Runnable {
  public final int kind;
  public final VoiceController owner;
  public final int sessionId;

  public WakeTask(VoiceController owner, int sessionId, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.sessionId = sessionId;
  }

  public WakeTask(VoiceController owner, int sessionId, String label, long startTime, long endTime, int flags) {
    this.kind = 1;
    this.owner = owner;
    this.sessionId = sessionId;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        owner.onSilenceDetected(sessionId);
        return;
      case 1: {
        VoiceController controller = owner;
        int i = sessionId;
        // Stale tasks do nothing: the work runs only while the controller is in state 2 and
        // sessionCount still equals this task's id.
        if (controller.state == 2 && i == controller.sessionCount) {
          SystemClock.elapsedRealtime();
          CommandIndex commandIndex = CommandIndex.buildCommandIndex(VoiceController.listApps(), VoiceController.loadNavCommands());
          if (controller.hasPendingChoices()) {
            ArrayList<String> names = new ArrayList<>();
            Iterator<GeoPoint> it = controller.pendingChoices.iterator();
            while (it.hasNext()) {
              names.add(it.next().name);
            }
            String[][] ordin = {
                new String[] { "第一个", "第一" }, new String[] { "第二个", "第二" }, new String[] { "第三个", "第三" }
            };
            // At most three choices get ordinal words. For example, with five pending places only
            // the first three can be picked by voice, each by its ordinal and also by its trimmed
            // name when that is 2 to 10 characters long.
            for (int i2 = 0; i2 < names.size() && i2 < ordin.length; i2++) {
              // Each pick carries its zero-based index as a string.
              Utterance pick = new Utterance("@navpick", String.valueOf(i2), "", false);
              for (String w : ordin[i2]) {
                commandIndex.add2(w, pick);
              }
              String name = names.get(i2) != null ? names.get(i2).trim() : "";
              if (name.length() >= 2 && name.length() <= 10) {
                commandIndex.add2(name, pick);
              }
            }
            // Every cancel word maps to the same command with the fixed value -3.
            Utterance cancel = new Utterance("@navpick", "-3", "", false);
            for (String w2 : new String[] { "取消", "算了", "不去了" }) {
              commandIndex.add2(w2, cancel);
            }
          }
          SystemClock.elapsedRealtime();
          // connect(null) returns the service only when it is already bound and alive. Otherwise
          // it returns null, recognition is skipped and activeId stays 0.
          VoiceService voiceService = controller.voiceManager.connect(null);
          // A connectionState of 3 or more selects startSession and later sets autoResolve. A
          // lower or unknown (-1) state uses startRecognition.
          boolean session = controller.voiceManager.connectionState >= 3;
          int activeId = 0;
          if (voiceService != null) {
            try {
              // The phrases are sent joined by newlines. Negative results are clamped to 0, so
              // only a positive id counts as started, and a RemoteException also leaves 0.
              activeId = Math.max(0, session
                  ? ((VoiceProxy) voiceService).startSession(String.join("\n", (ArrayList<String>) commandIndex.phrases),
                      controller.recognizerCallback)
                  : ((VoiceProxy) voiceService).startRecognition(String.join("\n", (ArrayList<String>) commandIndex.phrases), false,
                      controller.recognizerCallback));
            } catch (RemoteException e) {
              // 没开起来就当作没有识别会话
            }
          }
          SystemClock.elapsedRealtime();
          // The index swap and the frame flush happen under the lock together with clearing
          // bufferPending. Frames captured while recognition was starting are forwarded in list
          // order only when a positive id came back.
          synchronized (controller.lock) {
            controller.commandIndex = commandIndex;
            controller.bufferPending = false;
            controller.pendingFrames.size();
            if (activeId > 0) {
              controller.service = voiceService;
              controller.sessionId = activeId;
              controller.autoResolve = session;
              Iterator<byte[]> it2 = controller.pendingFrames.iterator();
              while (it2.hasNext()) {
                byte[] frame = it2.next();
                VoiceController.sendVoiceData(voiceService, activeId, frame);
              }
            }
            // The frames are cleared in both cases, so a failed start drops the buffered audio.
            controller.pendingFrames.clear();
          }
          boolean ttsOn = VoiceController.getSettings().speakOn;
          if (ttsOn) {
            // When speech output is on, ensureEngine(null) is called here.
            controller.speaker.ensureEngine(null);
          }
        }
        return;
      }
      default: {
        VoiceController controller = owner;
        int i3 = sessionId;
        // This is the same staleness guard as kind 1.
        if (controller.state == 2 && i3 == controller.sessionCount) {
          boolean heardSpeech = false;
          synchronized (controller.lock) {
            // Speech counts as heard when loudStart is 0 or more. In relaxedExit mode, a start at
            // exactly 0 also needs lastLoudSample above 3.
            LoudnessDetector loudnessDetector = controller.silenceDetector;
            // 响度检测确认已经开口
            if (loudnessDetector != null && loudnessDetector.loudStart >= 0
                && (!loudnessDetector.relaxedExit || loudnessDetector.loudStart != 0
                    || loudnessDetector.lastLoudSample > 3)) {
              heardSpeech = true;
            }
          }
          if (!heardSpeech) {
            TtsSpeaker speaker = controller.speaker;
            // 缓存的「我在」录音对得上且不是空文件时才直接用
            boolean localExists = speaker.cacheKey().equals(speaker.wakeCachedKey) && speaker.wakeCacheFile().length() > 1000;
            // Without a usable cache, onWakeWord is called and this playback uses the bundled
            // wake_reply resource instead.
            if (!localExists)
              speaker.onWakeWord();
            speaker.resetWakeState();
            long durationMs = -1;
            try {
              // The player is prepared synchronously so its duration is known before it starts.
              MediaPlayer player = new MediaPlayer();
              player.setAudioAttributes(new AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_ASSISTANT)
                  .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                  .build());
              int audioSession = speaker.currentAudioSession();
              // The player joins the speaker's current audio session only when that id is
              // non-zero.
              if (audioSession != 0) {
                player.setAudioSessionId(audioSession);
              }
              if (localExists) {
                player.setDataSource(speaker.wakeCacheFile().getPath());
              } else {
                try (AssetFileDescriptor fd = speaker.appContext.getResources().openRawResourceFd(R.raw.wake_reply)) {
                  player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
              }
              player.prepare();
              durationMs = player.getDuration();
              player.setOnCompletionListener(new CompletionTask(speaker, 0));
              TtsSpeaker.applyPlaybackPitch(player);
              player.start();
              // The player is kept in filePlayer, and CompletionTask kind 0 on the speaker handles
              // the end of playback.
              speaker.filePlayer = player;
              // Level data for the playback task is prepared only when card listeners are
              // registered. Amplitudes come from the cached WAV, or are null for the bundled clip.
              // The gains are selected using the syllable counts of the reply text.
              if (!Listeners.listeners.isEmpty()) {
                float[] amplitudes = localExists
                    ? VoiceSearchHelper.loadWavAmplitudes(speaker.wakeCacheFile())
                    : null;
                int[] gains = VoiceSearchHelper.selectVoicedSamples(
                    VoiceSearchHelper.chineseSyllableCounts("我在"), amplitudes);
                speaker.currentPlayer = player;
                speaker.levelCurve = amplitudes;
                speaker.shapeCurve = gains;
                speaker.currentSession = null;
                speaker.handler.removeCallbacks(speaker.playbackTask);
                speaker.handler.post(speaker.playbackTask);
              }
              // A non-positive duration is replaced by 800 ms so the ignore window below is still
              // set.
              if (durationMs <= 0) {
                durationMs = 800;
              }
            } catch (Throwable e) {
              Log.w("YecaiVoice", "「我在」放不了", e);
              // Any failure clears the cached key, so localExists is false on the next wake, and
              // sets -1 so no ignore window is set.
              speaker.wakeCachedKey = null;
              speaker.resetWakeState();
              durationMs = -1;
            }
            long duration = durationMs;
            if (duration > 0) {
              synchronized (controller.lock) {
                // Input is ignored until the clip ends plus 150 ms. For example, an 800 ms clip at
                // elapsedRealtime 20000 gives ignoreUntil 20950.
                controller.ignoreUntil = SystemClock.elapsedRealtime() + duration + 150;
              }
            }
          }
        }
      }
    }
  }
}
