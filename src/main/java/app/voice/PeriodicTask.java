/*
 * Timer callbacks for VoiceController, selected by kind and posted on the controller's main
 * handler. Kind 0 reposts itself every 3 s while recognition runs. Kind 1 clears the wake-check
 * flag and re-evaluates the wake state. Any other kind pings the bound service from a background
 * thread, guarded by awaitingReply and a 3 s reply timeout.
 */
package app.voice;

import cn.elrerex.launcher.system.BallService;

import app.launcher.ActionTask2;
import voice.ipc.VoiceService;

/**
 * 语音控制器用到的 Runnable，kind 决定做哪件事：
 * 0. 识别中每 3 秒刷新一次提示 1. 不再等回话 其他. 听的时候 ping 一下野菜语音，3 秒没回话就算断了
 */
public final class PeriodicTask implements Runnable {
  public final int kind;
  public final VoiceController owner;

  public PeriodicTask(VoiceController owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        // The repost happens only inside this branch, so the loop ends on the first run after
        // state leaves 2.
        if (owner.state == 2) {
          if (!owner.listening) {
            // When the listening flag is off, the tip is shown only if the ball service is
            // running.
            if (BallService.isRunning(owner.appContext)) {
              owner.showTip(owner.listenLabel);
            }
          } else {
            owner.showTip(owner.listenLabel);
          }
          owner.mainHandler.postDelayed(this, 3000L);
        }
        return;
      case 1:
        owner.wakeCheckPosted = false;
        owner.checkWakeState();
        return;
      default:
        VoiceController controller = owner;
        // awaitingReply blocks a second ping while one is outstanding. It is set before the thread
        // starts.
        if (controller.state == 1 && !controller.awaitingReply) {
          VoiceService vs = controller.service;
          if (vs != null) {
            controller.awaitingReply = true;
            // requestId is bumped for every ping, and the number handed to the thread identifies
            // this attempt.
            int n = ++controller.requestId;
            // The timeout is posted before the thread starts, so it fires after 3000 ms even if
            // the thread never reports back.
            controller.mainHandler.postDelayed(controller.replyTimeout, 3000L);
            new Thread(new ActionTask2(this, vs, n, 15), "voice-ping").start();
          }
        }
        return;
    }
  }
}
