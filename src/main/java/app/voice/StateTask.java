/*
 * Applies a change of the voice on/off switch to a VoiceController. Kind 0 takes the controller
 * directly and records the flag as listening. When switching on, it also dismisses the floating
 * bubble, resets the retry counters, arms the silence checks and asks the manager to connect.
 * Other kinds reach the controller through an EventReceiver's target and only reset the counter
 * and re-arm the checks. Both paths end with checkWakeState, so the controller re-evaluates with
 * the new values.
 */
package app.voice;

import app.launcher.EventReceiver;

/**
 * 语音开关相关的 Runnable，kind 决定做哪件事：
 * 0. 记下开关状态，打开时收起气泡、清掉计数并尝试连上野菜语音 其他. 需要时清掉重试计数，再刷新状态
 */
public final class StateTask implements Runnable {
  public final int kind;
  public final Object target;
  public final boolean flag;

  public StateTask(Object target, boolean flag, int kind) {
    this.kind = kind;
    this.target = target;
    this.flag = flag;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        VoiceController controller = (VoiceController) target;
        controller.listening = flag;
        if (flag) {
          VoiceBubble.mainHandler.removeCallbacks(VoiceBubble.hideTask);
          VoiceBubble.currentText = null;
          if (VoiceBubble.bubbleView != null) {
            // Errors from removeView are swallowed and the reference is cleared anyway, so a
            // bubble that is already detached does not block the switch.
            try {
              VoiceBubble.windowManager.removeView(VoiceBubble.bubbleView);
            } catch (Throwable ignored) {
            }
            VoiceBubble.bubbleView = null;
          }
        }
        // This runs whether the switch goes on or off. Any pending wake-task retry is cancelled
        // and its scheduled flag cleared, so a stale retry cannot fire after the switch.
        controller.wakeRestartCount = 0;
        controller.mainHandler.removeCallbacks(controller.wakeTask);
        controller.wakeRetryScheduled = false;
        if (flag) {
          controller.wakeRetryCount = 0;
          controller.mainHandler.removeCallbacks(controller.startTask);
          controller.armSilenceChecks();
        }
        // A connection is attempted only when switching on and only if checkPermissionError
        // returns null. Passing null to connect queues no callback.
        if (flag && controller.checkPermissionError() == null) {
          controller.voiceManager.connect(null);
        }
        controller.checkWakeState();
        return;
      }
      default: {
        VoiceController controller = (VoiceController) ((EventReceiver) target).target;
        // On this path wakeRetryCount is reset and the silence checks are re-armed only when the
        // flag is true. The restart counter and the wake task are left untouched.
        if (flag) {
          controller.wakeRetryCount = 0;
          controller.armSilenceChecks();
        }
        controller.checkWakeState();
      }
    }
  }
}
