/*
 * Voice service callback that reacts only to onResult, posting the result with its caller context
 * to the VoiceController main handler. All other callbacks are no-ops.
 */
package app.voice;

import app.launcher.ActionRunnable3;
import app.launcher.TaskCallback;
import app.launcher.TaskRunnable;

import voice.ipc.VoiceCallbackStub;

/** 只处理 onResult 的回调：把结果连同上下文投递到主线程。 */
public final class SpeechCallback extends VoiceCallbackStub {
  public final VoiceController owner;
  /**
   * A one-element array shared with the poster, passed on unchanged so the posted task can read or
   * mark completion.
   */
  public final boolean[] done;
  public final ActionRunnable3 listener;
  public final TaskCallback callback;
  public final String tag;

  public SpeechCallback(VoiceController owner, boolean[] done, ActionRunnable3 listener, TaskCallback callback, String tag) {
    this.owner = owner;
    this.done = done;
    this.listener = listener;
    this.callback = callback;
    this.tag = tag;
  }

  @Override
  public void onResult(String result, int code) {
    // The int code is not passed on; only the result string and the stored context reach
    // TaskRunnable kind 3.
    owner.mainHandler.post(new TaskRunnable(3, result, this, done, listener, callback, tag));
  }

  @Override
  public void onStatusChanged(int sessionId, int status, int param) {}

  @Override
  public void onEvent(int sessionId, int position, int duration, int what) {}

  @Override
  public void onCodeChanged(int sessionId, int code) {}
}
