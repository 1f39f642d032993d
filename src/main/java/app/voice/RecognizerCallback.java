/*
 * Receives recognizer service callbacks on the binder side and hands the work to the
 * VoiceController main handler. Mode 0 tracks a session's codes, playback events and pause
 * segments. Other modes report wake results and forwarded error texts. Shared PauseTimingReport
 * fields are written under owner.lock and only for the controller's current sessionId, so
 * callbacks from an older session do not change them.
 */
package app.voice;

import android.os.SystemClock;

import app.launcher.ActionTask;
import app.launcher.ActionTask2;

import voice.ipc.VoiceCallbackStub;

/** 语音服务回调，mode 0 与其他 mode 各走一套处理，结果投递到 VoiceController 的主线程。 */
public final class RecognizerCallback extends VoiceCallbackStub {
  public final int mode;
  public final VoiceController owner;

  public RecognizerCallback(VoiceController owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public void onCodeChanged(int sessionId, int code) {
    switch (mode) {
      case 0:
        if (code != 0) {
          // Code 0 is dropped, so only a nonzero code can become the session's recorded value.
          owner.mainHandler.post(new ResultTask(this, sessionId, code, 0));
        }
        return;
      default:
        {
          // The frame sequence and the time are read when the callback arrives, not when the main
          // thread runs the task, so the wake handling sees the moment of detection.
          int binderSeq = owner.frameSeq;
          long atMs = SystemClock.elapsedRealtime();
          owner.mainHandler.post(new WakeResultTask(this, sessionId, code, atMs, binderSeq));
        }
    }
  }

  @Override
  public void onEvent(int sessionId, int code, int position, int size) {
    switch (mode) {
      case 0:
        if (code == 0) return;
        synchronized (owner.lock) {
          if (sessionId == owner.sessionId) {
            PauseTimingReport report = owner.pauseTiming;
            // Only the first event with a non-negative position sets the cursor. targetMs is at
            // least that position: position 300 with size 200 gives 300.
            if (report.cursorMs < 0 && position >= 0) {
              report.cursorMs = position;
              report.targetMs = Math.max(position, size);
            }
          }
        }
        owner.mainHandler.post(new ResultTask(this, sessionId, code, 1));
        return;
      default:
        return;
    }
  }

  @Override
  public void onStatusChanged(int sessionId, int segIndex, int beginMs) {
    switch (mode) {
      case 0:
        {
          synchronized (owner.lock) {
            if (sessionId == owner.sessionId) {
              PauseTimingReport report = owner.pauseTiming;
              // Any status callback for the current session marks the report finished, even one
              // with a negative segIndex that adds no segment.
              report.finished = true;

              if (segIndex >= 0) {
                report.hasStart = true;
                // A negative beginMs marks segIndex as an open segment. A non-negative one clears
                // the open mark and records the pair {segIndex, beginMs}.
                if (beginMs < 0) {
                  report.openSegmentStart = segIndex;
                } else {
                  report.openSegmentStart = -1;
                  report.segments.add(new int[]{segIndex, beginMs});
                }
              }
            }
          }
          return;
        }
      default:
        return;
    }
  }

  @Override
  public void onResult(String text, int endMs) {
    switch (mode) {
      case 0:
        owner.mainHandler.post(new ActionTask(this, endMs, 11));
        return;
      default:
        // In other modes, only texts starting with "error" are forwarded; null and other texts are
        // dropped.
        if (text == null || !text.startsWith("error")) return;
        owner.mainHandler.post(new ActionTask2(this, endMs, text, 16));
    }
  }

  private void reportEvent(int sessionType, int duration, int what, int arg) {}

  private void reportStatus(int status, int param, int value) {}
}
